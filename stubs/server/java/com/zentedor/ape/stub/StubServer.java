/*
 * Stand-in for the SDK's servers (the campaign/content server, the geofence server and the log
 * receiver), for the tests and the example. Those servers cannot be had here, so this is a small
 * HTTPS server on 127.0.0.1 (JDK com.sun.net.httpserver only) that serves the very paths
 * APBackEndUtil and APLogRunnable build, from what a test or the example put into it; nothing is
 * canned. Its certificate is in stubs/server/stub-server.p12, which the caller trusts through the
 * javax.net.ssl.trustStore system properties; the SDK's own checks stay as they are.
 */
package com.zentedor.ape.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Paths are given and recorded relative to {@link #url()}, without a leading "/", e.g.
 * "sdk/app/counter/42" or "PnRetLogs/receiver.php".
 */
public final class StubServer {

    /** Password of the keystore and of its key. */
    public static final String KEYSTORE_PASSWORD = "stubserver";
    /** System property naming the keystore file; by default stubs/server/stub-server.p12 under the working directory. */
    public static final String KEYSTORE_PROPERTY = "com.zentedor.ape.stub.keystore";
    private static final String DEFAULT_KEYSTORE = "stubs/server/stub-server.p12";

    private static final Pattern NUMBER = Pattern.compile("-?[0-9.]+(?:[eE][-+]?[0-9]+)?");

    private final HttpsServer server;
    private final ExecutorService executor;

    private final Map<String, byte[]> campaigns = new HashMap<>();        // "cid/token" -> body as served
    private final Map<Long, byte[]> images = new HashMap<>();             // image id -> bytes
    private final Map<String, byte[]> files = new HashMap<>();            // any other path -> bytes
    private final Map<Integer, Geofence> geofences = new LinkedHashMap<>(); // gid -> geofence
    private final Map<Integer, Set<Integer>> campaignGeofences = new HashMap<>(); // cid -> gids
    private final List<String> requests = new ArrayList<>();
    private final List<String[]> bodies = new ArrayList<>();              // {path, body}
    private final Map<String, List<String>> logLines = new HashMap<>();   // receiver -> lines
    private int failingLogPosts = 0;

    private static final class Geofence {
        int gid;
        double lat;
        double lon;
        float radius;
        int dwell;
        int category;
        int[] tags;
    }

    private StubServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static StubServer start() throws IOException {
        SSLContext ssl;
        try (InputStream in = new FileInputStream(System.getProperty(KEYSTORE_PROPERTY, DEFAULT_KEYSTORE))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("stub server keystore", e);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer stub = new StubServer(https, executor);
        https.createContext("/", stub::handle);
        https.setExecutor(executor);
        https.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Base URL, ending with "/": the setup's serverUrl and logUrl. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A new AES-128 key in the form CryptoUtils reads (Base64, URL_SAFE). */
    public static String newKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return Base64.getUrlEncoder().encodeToString(key);
    }

    /**
     * Campaign content served at sdk/campaigns/{any product id}/{cid}/{token} (POST as fetched, GET
     * as downloaded): encrypted with AES and the key when the key is not null, plain otherwise.
     */
    public synchronized void putCampaign(int cid, String token, String key, String content) {
        byte[] body = content.getBytes(StandardCharsets.UTF_8);
        if (key != null) {
            try {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getUrlDecoder().decode(key), "AES"));
                body = cipher.doFinal(body);
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException("bad AES key: " + key, e);
            }
        }
        campaigns.put(cid + "/" + token, body);
    }

    /** Image served at sdk/images/{any product id}/{any campaign id}/{imageId}/{any}. */
    public synchronized void putImage(long imageId, byte[] bytes) {
        images.put(imageId, bytes);
    }

    /** Image (or any file) served at the given path; returns its full URL, for URL image ids. */
    public synchronized String putImage(String path, byte[] bytes) {
        files.put(path, bytes);
        return url() + path;
    }

    /** Stores a geofence of a campaign; one gid may be stored for several campaigns. */
    public synchronized void putGeofence(int cid, int gid, double lat, double lon, float radius,
                                         int dwell, int category, int... tags) {
        Geofence g = new Geofence();
        g.gid = gid;
        g.lat = lat;
        g.lon = lon;
        g.radius = radius;
        g.dwell = dwell;
        g.category = category;
        g.tags = tags.clone();
        geofences.put(gid, g);
        campaignGeofences.computeIfAbsent(cid, k -> new LinkedHashSet<>()).add(gid);
    }

    /** The next count posts to a log receiver answer 500 and their lines are not recorded. */
    public synchronized void failLogPosts(int count) {
        failingLogPosts = count;
    }

    /** Every request so far, in order, as "METHOD path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Raw bodies posted to the path, in order. */
    public synchronized List<String> bodies(String path) {
        List<String> result = new ArrayList<>();
        for (String[] b : bodies) {
            if (b[0].equals(path)) {
                result.add(b[1]);
            }
        }
        return result;
    }

    /** Form bodies posted to the path, decoded, in order. */
    public synchronized List<Map<String, String>> forms(String path) {
        List<Map<String, String>> result = new ArrayList<>();
        for (String body : bodies(path)) {
            result.add(parseForm(body));
        }
        return result;
    }

    /** Log lines received by "receiver.php" or "creceiver.php", in order. */
    public synchronized List<String> logLines(String receiver) {
        List<String> lines = logLines.get(receiver);
        return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 404;
            byte[] answer = new byte[0];
            synchronized (this) {
                requests.add(method + " " + path);
                if (method.equals("POST")) {
                    bodies.add(new String[]{path, body});
                }
                String[] seg = path.split("/", -1);
                String last = seg[seg.length - 1];
                if (seg.length == 5 && seg[0].equals("sdk") && seg[1].equals("campaigns")) {
                    byte[] content = campaigns.get(seg[3] + "/" + seg[4]);
                    if (content != null) {
                        status = 200;
                        answer = content;
                    }
                } else if (seg.length == 6 && seg[0].equals("sdk") && seg[1].equals("images")
                        && method.equals("GET")) {
                    byte[] image = images.get(parseLong(seg[4]));
                    if (image != null) {
                        status = 200;
                        answer = image;
                    }
                } else if (seg.length == 4 && path.startsWith("sdk/geofence/getPoints/")
                        && method.equals("POST")) {
                    status = 200;
                    answer = subset(body).getBytes(StandardCharsets.UTF_8);
                } else if ((last.equals("receiver.php") || last.equals("creceiver.php"))
                        && method.equals("POST")) {
                    if (failingLogPosts > 0) {
                        failingLogPosts--;
                        status = 500;
                    } else {
                        String log = parseForm(body).get(last.equals("receiver.php") ? "log" : "clog");
                        List<String> lines = logLines.computeIfAbsent(last, k -> new ArrayList<>());
                        if (log != null) {
                            for (String line : log.split("\r\n")) {
                                if (!line.isEmpty()) {
                                    lines.add(line);
                                }
                            }
                        }
                        status = 200;
                    }
                } else if (path.startsWith("sdk/app/counter/") && method.equals("POST")) {
                    status = 200;
                } else if (files.containsKey(path) && method.equals("GET")) {
                    status = 200;
                    answer = files.get(path);
                } else if ((path.isEmpty() || path.endsWith("/")) && method.equals("GET")) {
                    status = 200; // probe of a base URL
                }
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Builds the subset for {"longitude":..,"latitude":..,"cids":[..],"gf-max-number":..}: the
     * stored geofences of the asked campaigns, nearest first, at most gf-max-number; "gf-bc" is a
     * circle around the asked position reaching the far edge of the farthest one (5000 m if none).
     */
    private String subset(String request) {
        final double lat = parseDouble(field(request, "latitude"));
        final double lon = parseDouble(field(request, "longitude"));
        String max = field(request, "gf-max-number");
        int maxNumber = max == null ? Integer.MAX_VALUE : (int) parseDouble(max);
        List<Integer> cids = new ArrayList<>();
        Matcher m = Pattern.compile("\"cids\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(request);
        if (m.find()) {
            for (String id : m.group(1).split(",")) {
                if (!id.trim().isEmpty()) {
                    cids.add(Integer.parseInt(id.trim()));
                }
            }
        }

        Set<Integer> asked = new LinkedHashSet<>();
        for (int cid : cids) {
            Set<Integer> gids = campaignGeofences.get(cid);
            if (gids != null) {
                asked.addAll(gids);
            }
        }
        List<Geofence> chosen = new ArrayList<>();
        for (int gid : asked) {
            chosen.add(geofences.get(gid));
        }
        chosen.sort(Comparator.comparingDouble(g -> distance(lat, lon, g.lat, g.lon)));
        if (chosen.size() > maxNumber) {
            chosen = new ArrayList<>(chosen.subList(0, maxNumber));
        }
        Set<Integer> chosenIds = new LinkedHashSet<>();
        double reach = 0;
        StringBuilder gfArray = new StringBuilder();
        for (Geofence g : chosen) {
            chosenIds.add(g.gid);
            reach = Math.max(reach, distance(lat, lon, g.lat, g.lon) + g.radius);
            if (gfArray.length() > 0) {
                gfArray.append(",");
            }
            gfArray.append("{\"gid\":").append(g.gid)
                    .append(",\"lat\":").append(g.lat)
                    .append(",\"lon\":").append(g.lon)
                    .append(",\"radius\":").append(g.radius)
                    .append(",\"dwell\":").append(g.dwell)
                    .append(",\"cat\":").append(g.category)
                    .append(",\"tags\":").append(intArray(g.tags)).append("}");
        }
        StringBuilder cpArray = new StringBuilder();
        for (int cid : cids) {
            List<Integer> gids = new ArrayList<>();
            for (int gid : campaignGeofences.getOrDefault(cid, Collections.emptySet())) {
                if (chosenIds.contains(gid)) {
                    gids.add(gid);
                }
            }
            if (!gids.isEmpty()) {
                if (cpArray.length() > 0) {
                    cpArray.append(",");
                }
                int[] ids = new int[gids.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = gids.get(i);
                }
                cpArray.append("{\"cid\":").append(cid).append(",\"gids\":").append(intArray(ids)).append("}");
            }
        }
        double radius = chosen.isEmpty() ? 5000 : Math.ceil(reach);
        return "{\"gf-bc\":{\"latitude\":" + lat + ",\"longitude\":" + lon + ",\"radius\":" + radius + "},"
                + "\"gf-array\":[" + gfArray + "],\"cp-array\":[" + cpArray + "]}";
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(" + NUMBER.pattern() + ")").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static double parseDouble(String s) {
        return s == null ? 0.0 : Double.parseDouble(s);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    private static String intArray(int[] values) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? "," : "").append(values[i]);
        }
        return sb.append("]").toString();
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }
}

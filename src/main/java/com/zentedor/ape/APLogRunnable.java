package com.zentedor.ape;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.zentedor.ape.utils.HttpUtils;
import com.zentedor.ape.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runnable that is called to send logs over a secure https connection.
 */

class APLogRunnable implements Runnable {

    // Saves the state of the internet connection. We try to avoid broadcast of logs when we are
    // sure that we have lost connection.
    static boolean lastSendSucceeded = true;

    private APLogDB logDb;

    private URL baseUrl = null;
    private URL receiverUrl = null;

    private String paramName;
    private String productId;

    // Constants.
    static final String RECEIVER_PATH = "receiver.php";
    static final String CUSTOM_RECEIVER_PATH = "creceiver.php";
    static final String LOG_PARAM = "log";
    static final String CUSTOM_LOG_PARAM = "clog";
    static final String PRODUCT_ID_PARAM = "product-id";
    static final String LINE_SEPARATOR = "\r\n";

    static final boolean IS_DEBUG_MODE = false;
    static final boolean IS_VERBOSE = false;

    APLogRunnable(APLogDB db, String uri, boolean isLog, String productId) {
        logDb = db;
        paramName = isLog ? LOG_PARAM : CUSTOM_LOG_PARAM;
        this.productId = productId;

        // Url
        String path = isLog ? RECEIVER_PATH : CUSTOM_RECEIVER_PATH;
        // Only https URIs are used; any other leaves both URLs null, so the probe and the post
        // fail. The path is joined as plain text, so uri must end with '/' for the path to become
        // its own segment.
        if (URLUtil.isHttpsUrl(uri)) {
            try {
                // Note that baseUrl is set as well because we also use it for checking the internet
                // connection, which only requires the base Uri.
                baseUrl = new URL(uri);
                receiverUrl = new URL(uri + path);
            } catch (MalformedURLException e) {
            }
        }
    }

    @Override
    public void run() {
        // Don't process the thread if the last time it was known that we lost connection to the
        // server. We check if we didn't lose connection every time this method called until we are
        // sure we can send the reports.
        Map<Integer, String> postLogs;
        // The flag is static and shared by every runnable. After a failed post, each run first
        // probes baseUrl and posts only when the probe gets a success code.
        if (lastSendSucceeded || isReachable(baseUrl)) {
            int hashBefore;
            int hashAfter;
            // Send reports.
            do {
                // Read the report list.
                postLogs = readPendingLogs();

                // Exit if there is nothing to send.
                if (postLogs.isEmpty()) {
                    return;
                }

                // Build the post request.
                Collection<String> logs = postLogs.values();
                // keySet and values are views of one HashMap, so they describe the same logs. The
                // post order is the map's order, not newest first.
                Set<Integer> ids = postLogs.keySet();
                // The hash is taken before posting and again after it. A difference means logs
                // changed meanwhile, so the loop runs again. Only the ids that were sent are
                // removed.
                hashBefore = logDb.hashCode();
                String query = buildQuery(logs, productId);

                // Send the post request to the server.
                lastSendSucceeded = postLogs(receiverUrl, query);
                if (!lastSendSucceeded) {
                    return;
                }

                // Remove the sent logs; repeat if new logs were added while posting.
                hashAfter = logDb.hashCode();
                logDb.removeAll(ids);
            } while (hashBefore != hashAfter);
        }
    }

    @NonNull
    private Map<Integer, String> readPendingLogs() {
        Map<Integer, String> ret = new HashMap<Integer, String>();
        Collection<Integer> ids = logDb.getIds();
        for (Integer id : ids) {
            String log = logDb.getLog(id);
            // Null or empty logs are skipped, so this runnable never removes them.
            if (StringUtils.isNullOrEmpty(log)) {
                continue;
            }
            ret.put(id, log);
        }
        return ret;
    }

    private String buildQuery(Iterable<String> logs, String productId) {
        StringBuilder buffer = new StringBuilder();
        for (String log : logs) {
            // Each log is followed by CRLF: logs a and b give a\r\nb\r\n before encoding.
            buffer.append(log).append(LINE_SEPARATOR);
        }
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter(paramName, buffer.toString());

        if(!StringUtils.isNullOrBlank(productId)) {
            builder.appendQueryParameter(PRODUCT_ID_PARAM, productId);
        }

        // The encoded query is the POST body; product-id is added only when not blank.
        return builder.build().getEncodedQuery();
    }

    private boolean isReachable(URL url) {
        boolean reachable = false;
        try {
            // Uses a 3000 ms connect timeout. Any exception, including a null url, counts as
            // unreachable.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // This timeout (expressed in ms) is set for establishing a connection to the server.
            connection.setConnectTimeout(3000);
            connection.connect();
            reachable = HttpUtils.isSuccesHttpResponse(connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            // We mark the connection as unreachable.
        }
        return reachable;
    }

    // Posts all logs to the server by setting them as the POST parameter.
    private static boolean postLogs(URL receiverUrl, String content) {
        // Any exception, including a null receiverUrl, or a non-success response code gives false.
        boolean success = false;
        HttpsURLConnection conn = null;
        try {

            // https request.
            conn = (HttpsURLConnection)receiverUrl.openConnection();
            conn.setConnectTimeout(10000); // 10 seconds to establish connection.
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // Write query.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            writer.write(content);
            writer.flush();
            writer.close();

            // Response.
            int responseCode = conn.getResponseCode();

            // Test the response.
            success = HttpUtils.isSuccesHttpResponse(responseCode);
        }
        catch (Exception e) {
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Return.
        return success;
    }
}

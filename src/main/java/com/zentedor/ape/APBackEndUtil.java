/*
 * Builds back-end URLs for campaigns, images, the open counter and geofences from a base URI and a
 * product id, and performs the HTTP requests against them. Request bodies are form-encoded
 * parameters taken from APProperties, except for the geofence request, which sends hand-built
 * JSON. Campaign payloads are decrypted with the key and algorithm carried by the APCampaign.
 * Geofence results fall back to a synthesized JSON circle on failure. All methods are static; the
 * only shared state is the last open counter sent, written under sendSessionInfo's class lock.
 */
package com.zentedor.ape;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zentedor.ape.debug.APDebug;
import com.zentedor.ape.io.APIOUtils;
import com.zentedor.ape.utils.CryptoUtils;
import com.zentedor.ape.utils.HttpUtils;
import com.zentedor.ape.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

class APBackEndUtil {
    private static final String TAG = "APBackEndUtil";
    /**
     * Each path is appended directly to the base URI, so the base URI must end with a slash; for
     * example, base B plus product P gives Bsdk/app/counter/P.
     */
    private static final String CAMPAIGNS_PATH = "sdk/campaigns/";
    private static final String IMAGES_PATH = "sdk/images/";
    private static final String COUNTER_PATH = "sdk/app/counter/";
    private static final String GEOFENCE_PATH = "sdk/geofence/getPoints/";

    /**
     * The open counter value most recently handled by sendSessionInfo, null until its first call.
     * It is static, so it lasts for the process and is shared by all callers.
     */
    static String lastOpenCounter = null;

    /**
     * POSTs device and app properties as a form-encoded body to the campaign URL and returns the
     * response decrypted with the campaign's key and algorithm. It returns null when properties
     * are missing, the URL cannot be built, the status is not 200, or the request throws an
     * IOException.
     */
    static String fetchCampaign(String baseURI, int campaignID, APCampaign campaign,
                                APProperties properties) {
        if (properties == null) {
            return null;
        }

        // The product id is used as a path segment here and sent again as a body parameter below;
        // a null product id becomes the text "null" in the path.
        URL url = campaignUrl(baseURI, campaignID, campaign.token, properties.getPropertyValue("com.zentedor.ape.product-id"));
        if (url == null) {
            return null;
        }

        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) url.openConnection();

            // The read timeout is 10 s and the connect timeout 15 s, the same values the other
            // POST requests in this class use.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Uri.Builder is used only to percent-encode the pairs; addParam skips empty values,
            // so absent properties are omitted from the body instead of being sent empty.
            Uri.Builder builder = new Uri.Builder();
            addParam(builder, "app-version",
                    properties.getPropertyValue("com.zentedor.ape.app-version"));
            addParam(builder, "sdk-version",
                    properties.getPropertyValue("com.zentedor.ape.sdk-version"));
            addParam(builder, "os-version",
                    properties.getPropertyValue("com.zentedor.ape.os-version"));
            addParam(builder, "os-locale",
                    properties.getPropertyValue("com.zentedor.ape.os-locale"));
            addParam(builder, "os-language",
                    properties.getPropertyValue("com.zentedor.ape.os-language"));
            addParam(builder, "os-country",
                    properties.getPropertyValue("com.zentedor.ape.os-country"));
            addParam(builder, "os-name",
                    properties.getPropertyValue("com.zentedor.ape.os-name"));
            addParam(builder, "sim-operator",
                    properties.getPropertyValue("com.zentedor.ape.sim-operator-code"));
            addParam(builder, "sim-country",
                    properties.getPropertyValue("com.zentedor.ape.sim-country"));
            addParam(builder, "device-brand",
                    properties.getPropertyValue("com.zentedor.ape.device-brand"));
            addParam(builder, "device-model",
                    properties.getPropertyValue("com.zentedor.ape.device-model"));
            addParam(builder, "device-type",
                    properties.getPropertyValue("com.zentedor.ape.device-type"));
            addParam(builder, "product-id",
                    properties.getPropertyValue("com.zentedor.ape.product-id"));

            // The pairs keep the order of the addParam calls; for app-version 1.2 and os-name
            // Android the body is app-version=1.2&os-name=Android.
            String query = builder.build().getEncodedQuery();

            // The body must be fully written and the writer closed before getResponseCode, which
            // waits for the server's reply.
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();

            String campaignJSON = null;
            // Only status 200 counts as success; any other code, including other 2xx codes, leaves
            // the result null.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                // The response is not plain text: it is decrypted straight from the stream with
                // the per-campaign key and algorithm.
                campaignJSON = CryptoUtils.decrypt2String(new BufferedInputStream(
                        conn.getInputStream()), campaign.key, campaign.algo);
                APDebug.Log.i("Fetch Campaigns HTTP_OK: \n" +
                        "Query : " + query + "\n" +
                        "URI : " + url.toString());
            } else {
                APDebug.Log.i("Fetch Campaigns HTTP_NOT_OK: \n" +
                        "Query : " + query + "\n" +
                        "URI : " + url.toString());
            }

            conn.disconnect();
            return campaignJSON;
        } catch (IOException | ClassCastException e) {
            // A plain http base URI gives no HttpsURLConnection, and ends here as null.
            if (conn != null) conn.disconnect();
            return null;
        }
    }

    /**
     * Fetches a complete URI with a plain GET through URL.openStream and decrypts the body with
     * the campaign's key and algorithm. Unlike fetchCampaign, it sends no properties and builds no
     * path. It returns null for a malformed URI or an IOException.
     */
    static String downloadCampaign(String uri, APCampaign campaign) {
        URL url = toUrl(uri);

        if (url != null) {
            try {
                return CryptoUtils.decrypt2String(url.openStream(), campaign.key, campaign.algo);
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds the image URL from the base URI, product id, campaign id, image id and token, then
     * decodes the body. A null base URI gives a null URL, which decodeBitmap turns into a null
     * result.
     */
    static Bitmap loadImage(String baseURI, int campaignID, long imageId, String token,
                            String productId) {
        return decodeBitmap
                (imageUrl(baseURI, campaignID, imageId, token, productId));
    }

    /**
     * Decodes an image from an absolute URL; a malformed string becomes a null URL and so a null
     * bitmap.
     */
    static Bitmap loadImageUrl(String baseURI) {
        return decodeBitmap(toUrl(baseURI));
    }

    /**
     * POSTs session and device properties to the counter URL at most once for each distinct
     * open-app-counter value. The method is synchronized on the class, so checking and updating
     * lastOpenCounter happen as one step across threads. Only the status is logged; the response
     * body is never read.
     */
    static synchronized void sendSessionInfo(String baseURI, APProperties properties) {
        if (properties == null) {
            return;
        }
        URL url =
                counterUrl(baseURI, properties.getPropertyValue("com.zentedor.ape.product-id"));

        if (url == null) {
            return;
        }

        // This same value is sent below as open-app-counter; it is also the key for skipping a
        // repeat send.
        String openCounter = properties.getPropertyValue("com.zentedor.ape.open-app-counter");

        // Send the session info only once per open counter value
        if (lastOpenCounter != null && lastOpenCounter.equals(openCounter)) {
            return;
        }

        // The counter is recorded before any request is made, so a later call with the same
        // counter returns early even if this send fails.
        lastOpenCounter = openCounter;

        URLConnection c = null;
        try {
            c = url.openConnection();

            // For a non-HTTPS URL nothing is sent, yet the counter above has already been
            // recorded.
            if (c instanceof HttpsURLConnection) {
                HttpsURLConnection conn = (HttpsURLConnection) c;

                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder();
                addParam(builder, "reg-id",
                        properties.getPropertyValue("com.zentedor.ape.reg-id"));
                addParam(builder, "first-open-date",
                        properties.getPropertyValue("com.zentedor.ape.first-open-date"));
                addParam(builder, "open-app-counter",
                        properties.getPropertyValue("com.zentedor.ape.open-app-counter"));
                addParam(builder, "unique-id",
                        properties.getPropertyValue("com.zentedor.ape.unique-id"));
                addParam(builder, "app-version",
                        properties.getPropertyValue("com.zentedor.ape.app-version"));
                addParam(builder, "sdk-version",
                        properties.getPropertyValue("com.zentedor.ape.sdk-version"));
                addParam(builder, "latitude",
                        properties.getPropertyValue("com.zentedor.ape.latitude"));
                addParam(builder, "longitude",
                        properties.getPropertyValue("com.zentedor.ape.longitude"));
                addParam(builder, "city-name",
                        properties.getPropertyValue("com.zentedor.ape.city-name"));
                addParam(builder, "country-name",
                        properties.getPropertyValue("com.zentedor.ape.country-name"));
                addParam(builder, "postal-code",
                        properties.getPropertyValue("com.zentedor.ape.postal-code"));
                addParam(builder, "os-name",
                        properties.getPropertyValue("com.zentedor.ape.os-name"));
                addParam(builder, "os-version",
                        properties.getPropertyValue("com.zentedor.ape.os-version"));
                addParam(builder, "os-language",
                        properties.getPropertyValue("com.zentedor.ape.os-language"));
                addParam(builder, "os-country",
                        properties.getPropertyValue("com.zentedor.ape.os-country"));
                addParam(builder, "sim-country",
                        properties.getPropertyValue("com.zentedor.ape.sim-country"));
                addParam(builder, "sim-operator-name",
                        properties.getPropertyValue("com.zentedor.ape.sim-operator-name"));
                addParam(builder, "device-brand",
                        properties.getPropertyValue("com.zentedor.ape.device-brand"));
                addParam(builder, "device-model",
                        properties.getPropertyValue("com.zentedor.ape.device-model"));
                addParam(builder, "device-type",
                        properties.getPropertyValue("com.zentedor.ape.device-type"));
                addParam(builder, "product-id",
                        properties.getPropertyValue("com.zentedor.ape.product-id"));

                String query = builder.build().getEncodedQuery();

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();

                // The status only decides which message is logged; it changes neither the caller's
                // outcome nor lastOpenCounter.
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    APDebug.Log.i("sendSessionInfo HTTP_OK: \n" +
                            "Query : " + query + "\n" +
                            "URI : " + url.toString());
                } else {
                    APDebug.Log.i("sendSessionInfo HTTP_NOT_OK: \n" +
                            "Query : " + query + "\n" +
                            "URI : " + url.toString());
                }

                conn.disconnect();
            }
        } catch (IOException ignored) {
            // disconnect exists only on the HTTP connection types, hence the type check before the
            // cast.
            if (c instanceof HttpsURLConnection) ((HttpsURLConnection) c).disconnect();
        }
    }

    /**
     * POSTs the position and optional campaign ids as JSON and returns the server's JSON as it
     * comes. When properties or the URL are missing, the status is not 200, or the request throws,
     * it returns the default circle around the position instead.
     */
    static String fetchGeofences(String baseURI, double latitude, double longitude,
                                 List<Integer> ids, APProperties properties) {
        if (properties == null) {
            return buildDefaultGeofenceJson(latitude, longitude);
        }
        URL url =
                geofenceUrl(baseURI, properties.getPropertyValue("com.zentedor.ape.product-id"));

        if (url == null) {
            return buildDefaultGeofenceJson(latitude, longitude);
        }

        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) url.openConnection();

            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            // Headers must be set before getOutputStream, which opens the connection.
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // For latitude 48.1, longitude 11.5 and ids [3, 7] the body reads
            // {"longitude":11.5,"latitude":48.1,"cids":[3,7],"gf-max-number":19}.
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"longitude\":");
            sb.append(longitude);
            sb.append(",");
            sb.append("\"latitude\":");
            sb.append(latitude);
            sb.append(",");

            // With an empty list the cids key is left out rather than sent as an empty array. ids
            // must not be null, because the NullPointerException from a null list is not one of
            // the caught types.
            if (ids.size() > 0) {
                sb.append("\"cids\":[");
                sb.append(ids.get(0));
                for (int i = 1; i < ids.size(); i++) {
                    sb.append(",");
                    sb.append(ids.get(i));
                }
                sb.append("],");
            }

            sb.append("\"gf-max-number\":");
            sb.append(19);
            sb.append("}");

            String query = sb.toString();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();

            String jsonReturned;
            // A 200 response body is returned unparsed; any other status substitutes the default
            // circle.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                jsonReturned =
                        APIOUtils.toString(new BufferedInputStream(conn.getInputStream()));

                APDebug.Log.i("Fetch Campaigns HTTP_OK: \n" +
                        "Query : " + sb.toString() + "\n" +
                        "URI : " + url.toString());
            } else {
                jsonReturned = buildDefaultGeofenceJson(latitude, longitude);
                APDebug.Log.i("Fetch Campaigns HTTP_NOT_OK: \n" +
                        "Query : " + sb.toString() + "\n" +
                        "URI : " + url.toString());
            }

            conn.disconnect();
            return jsonReturned;
        } catch (IOException | ClassCastException e) {
            // A plain http base URI gives no HttpsURLConnection, and ends here with the fallback.
            if (conn != null) conn.disconnect();
            return buildDefaultGeofenceJson(latitude, longitude);
        }
    }

    /**
     * Appends key=value only when StringUtils.isNullOrBlank rejects neither null nor blank, that
     * is, when the value is usable; otherwise the key is left out of the query altogether.
     */
    private static void addParam(Uri.Builder builder, String key, String value) {
        if (!StringUtils.isNullOrBlank(value)) {
            builder.appendQueryParameter(key, value);
        }
    }

    // Fallback geofence: a 5000 m circle around the given position
    private static String buildDefaultGeofenceJson(double latitude,
                                                   double longitude) {
        // For latitude 48.1 and longitude 11.5 this gives
        // {"gf-bc":{"longitude":11.5,"latitude":48.1,"radius":5000}}.
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("\"gf-bc\":");

        sb.append("{");

        sb.append("\"longitude\":");
        sb.append(longitude);
        sb.append(",");

        sb.append("\"latitude\":");
        sb.append(latitude);
        sb.append(",");

        sb.append("\"radius\":");
        sb.append(5000);

        sb.append("}");
        sb.append("}");

        return sb.toString();
    }

    /**
     * Opens the URL with the connection type that matches its scheme and decodes the stream with
     * BitmapFactory. Any exception gives null, including a null URL or a scheme that is neither
     * http nor https, which fails the cast. A stream BitmapFactory cannot decode also gives null.
     */
    private static Bitmap decodeBitmap(URL url) {
        try {
            InputStream stream;

            if (url.getProtocol().equalsIgnoreCase("https")) {
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                stream = connection.getInputStream();
            } else {
                stream = ((HttpURLConnection) url.openConnection()).getInputStream();
            }

            // The finally block closes the 8192-byte buffered stream, and with it the connection
            // stream, even if decoding throws.
            BufferedInputStream bufferedStream = new BufferedInputStream(stream, 8192);
            try {
                return BitmapFactory.decodeStream(bufferedStream);
            } finally {
                bufferedStream.close();
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Gives base + sdk/campaigns/P/12/T for product P, campaign 12 and token T. A null base URI
     * returns null instead of a URL that starts with the text "null".
     */
    private static URL campaignUrl(String baseURI, int campaignID, String token,
                                   String productId) {
        if (baseURI != null) {
            return toUrl(baseURI + CAMPAIGNS_PATH + productId + "/" + campaignID + "/" + token);
        } else {
            return null;
        }
    }

    /**
     * Gives base + sdk/images/P/12/5/T for product P, campaign 12, image 5 and token T; a null
     * base URI returns null.
     */
    private static URL imageUrl(String baseURI, int campaignID, long imageId, String token,
                                String productId) {
        if (baseURI != null) {
            return toUrl(baseURI + IMAGES_PATH + productId + "/" + campaignID +
                    "/" + imageId + "/" + token);
        } else {
            return null;
        }
    }

    /**
     * Gives base + sdk/app/counter/P, or null when the base URI is null.
     */
    private static URL counterUrl(String baseURI, String productId) {
        if (baseURI != null) {
            return toUrl(baseURI + COUNTER_PATH + productId);
        } else {
            return null;
        }
    }

    /**
     * Gives base + sdk/geofence/getPoints/P, or null when the base URI is null.
     */
    private static URL geofenceUrl(String baseURI, String productId) {
        if (baseURI != null) {
            return toUrl(baseURI + GEOFENCE_PATH + productId);
        } else {
            return null;
        }
    }

    private static void disableCertificateChecks(HttpsURLConnection conn) {
        TrustManager[] trustManagers =
                new TrustManager[]{new HttpUtils.TrustEverythingTrustManager()};
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            conn.setHostnameVerifier(new HttpUtils.VerifyEverythingHostnameVerifier());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
        }
    }

    /**
     * Returns null instead of throwing for a malformed string; every URL builder here, and
     * downloadCampaign, use this null to mean failure.
     */
    private static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}

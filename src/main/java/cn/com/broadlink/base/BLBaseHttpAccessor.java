/*
 * Both public calls go through open() and disconnect in finally, so no connection outlives a call
 * and no state is shared. post returns the whole reply as text only for HTTP 200 and folds every
 * other code and every exception into null; download keeps the code, writes the reply to a file
 * only for 200, and returns -1 for an exception.
 */
package cn.com.broadlink.base;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Plain HTTP(S) calls to the cloud.
 */
public final class BLBaseHttpAccessor {

    /**
     * POSTs body with the headers whose values are not null.
     * @return the reply text on HTTP 200, else null
     */
    public static String post(String url, Map<String, String> headers, byte[] body, int timeout,
                              TrustManager[] trustManagers) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, headers, body, timeout, trustManagers);
            // Any code but 200, including other 2xx codes, gives the same null as a thrown
            // exception.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                BLCommonTools.error("post " + url + " answered " + conn.getResponseCode());
                return null;
            }
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * GETs url, or POSTs body when it is not null, and on HTTP 200 writes the reply to filepath.
     * @return the HTTP code, or -1 when the request fails
     */
    public static int download(String url, Map<String, String> headers, byte[] body, String filepath,
                               Object unused, int timeout, TrustManager[] trustManagers) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, headers, body, timeout, trustManagers);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // The file is opened, and an existing one truncated, before the reply is read, so
                // a read failure leaves it empty and returns -1; for any code but 200 the file is
                // not touched.
                try (OutputStream out = new FileOutputStream(filepath)) {
                    out.write(readAll(conn.getInputStream()));
                }
            }
            return code;
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url, Map<String, String> headers, byte[] body, int timeout,
                                          TrustManager[] trustManagers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Only https connections get the context built on trustManagers; plain http ignores them,
        // and a null array makes SSLContext use its default trust managers.
        if (conn instanceof HttpsURLConnection) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, null);
            ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
        }
        // One value in milliseconds serves as both the connect and the read timeout; 0 means wait
        // without limit.
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getValue() != null) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }
        // A null body keeps the default GET; an empty array still sends a POST with no content.
        if (body != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Writing the body opens the connection, so the socket factory, timeouts and headers
            // must all be set before this point.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        return conn;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}

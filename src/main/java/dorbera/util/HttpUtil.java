/*
 * Reads a URL with a plain GET: getBytes buffers the whole body in memory in 8 KB reads and lets
 * any error escape, while get decodes those bytes as UTF-8 and turns any failure into null.
 */
package dorbera.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    // Plain GET; the body as the server sent it, or null when the request fails.
    public static String get(String url) {
        try {
            return new String(getBytes(url), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] getBytes(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // For 4xx and 5xx statuses this throws, so error bodies are never returned.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // Runs even when reading throws, so the connection is released on every path.
            connection.disconnect();
        }
    }
}

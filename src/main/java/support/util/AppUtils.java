package support.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The preferences file of the remote config, the app's server settings and plain HTTP requests.
 */
public final class AppUtils {

    /** The one preferences file that the remote config is stored in and read from. */
    public static String getPreferenceName(String packageName) {
        // Writer and reader must both use this name, or the config is read from a different file.
        return packageName + ".config";
    }

    /**
     * A server address: the default preferences' value under key (e.g. "api-url", "config-url")
     * when one is set, else the string resource of the real service.
     */
    public static String getSetting(Context context, String key, int defaultRes) {
        // A saved empty value is returned as is; only a missing key falls back to the resource.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, context.getString(defaultRes));
    }

    /** GET of url with the app's package name as the "package" parameter; the response body. */
    public static String requestUrl(String url, String packageName) throws IOException {
        // Joins with & when url already carries a query.
        return read(url + (url.contains("?") ? "&" : "?") + "package=" + URLEncoder.encode(packageName, "UTF-8"));
    }

    /** The body of a GET; an IOException when the status is not 200. */
    public static String read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds to connect and twenty per read; a server that never answers ends in a
        // SocketTimeoutException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                // Any other status, 204 included, is an error, never an empty body.
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs also when the status check throws, so the connection is always released.
            connection.disconnect();
        }
    }
}

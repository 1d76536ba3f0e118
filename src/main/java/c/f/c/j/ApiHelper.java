package c.f.c.j;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Locale;

import me.bellara.free.R;
import support.util.AppUtils;

/**
 * Requests and addresses of the file API, and small view helpers of the lists.
 */
public final class ApiHelper {

    /** Base address of the file API: the "api-url" setting, else the real service. */
    public static String apiUrl(Context context) {
        return AppUtils.getSetting(context, "api-url", R.string.api_url);
    }

    /** One page of 20 results from offset as the API's JSON, or "" when the request fails. */
    public static String search(Context context, String query, int offset) {
        try {
            // query is encoded as UTF-8; offset counts results, not pages, so the next page starts
            // at offset + 20.
            return AppUtils.read(apiUrl(context) + "search?query=" + URLEncoder.encode(query, "UTF-8") + "&offset=" + offset + "&limit=20");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The token step: the page, when a sign-in token is at hand and the page holds results; else "". */
    public static String searchWithToken(String json, String token) {
        try {
            if (null == token || token.isEmpty()) {
                return "";
            }
            // Parsed only to check that an "items" array is there; bad JSON or a page without one
            // gives "".
            new JSONObject(json).getJSONArray("items");
            return json;
        } catch (Exception e) {
            return "";
        }
    }

    /** The (unsigned) stream and download address of a file id. */
    public static String buildDownloadUrl(Context context, String id) {
        // The id is percent-encoded, so a slash in it stays inside one path segment.
        return apiUrl(context) + "download/" + Uri.encode(id);
    }

    public static View findView(View view, int id) {
        return view.findViewById(id);
    }

    /** A duration in milliseconds as "m:ss", e.g. 185000 gives "3:05". */
    public static String formatDuration(int millis) {
        // Minutes are not capped at 60, e.g. 3725000 gives "62:05".
        return String.format(Locale.US, "%d:%02d", millis / 60000, millis / 1000 % 60);
    }
}

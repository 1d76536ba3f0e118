package app.config.media;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import c.f.c.j.ApiHelper;

/**
 * Sign-in to the file API and the addresses signed with its token, which is kept as "oauth_token"
 * in the default preferences.
 */
public class MediaUtils {

    public final Context context;

    public MediaUtils(Context context) {
        this.context = context;
    }

    public static MediaUtils getInstance(Context context) {
        // Keeps the application context, so an instance does not hold an activity alive.
        return new MediaUtils(context.getApplicationContext());
    }

    public String buildRequestUrl(String url) {
        return signUrl(url, this.context);
    }

    /**
     * Loads the API's sign-in page into the (hidden) web view; the redirect that carries
     * oauth_token stores the token.
     */
    public static void getGoogleOAuth(final Context context, WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // getQueryParameter throws on opaque URIs such as mailto:, hence the hierarchical
                // check first.
                String token = uri.isHierarchical() ? uri.getQueryParameter("oauth_token") : null;
                if (null != token && !token.isEmpty()) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("oauth_token", token).apply();
                }
                // false lets the web view go on loading every page, the redirect included.
                return false;
            }
        });
        webView.loadUrl(ApiHelper.apiUrl(context) + "oauth");
    }

    public static String getToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("oauth_token", "");
    }

    public static String signUrl(String url, Context context) {
        // Joins with & when url already has a query, e.g. "x?q=1" with token "t k" gives
        // "x?q=1&oauth_token=t%20k".
        return url + (url.contains("?") ? "&" : "?") + "oauth_token=" + Uri.encode(getToken(context));
    }

    public static String resolvePlaybackUrl(String url, Context context) {
        return signUrl(url, context);
    }
}

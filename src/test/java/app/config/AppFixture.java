package app.config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import me.bellara.free.AppStartTest;
import me.bellara.free.MainActivity;
import me.bellara.free.R;
import server.FileApiServer;

/** The app started against the stand-in file API, and the waits its threads need. */
public final class AppFixture {

    /**
     * A file of exactly size bytes with unspecified contents; only its name and length are used.
     */
    public static File file(File folder, String name, long size) throws Exception {
        File file = new File(folder, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    /** Points the app's settings at the server, then starts it from its launcher. */
    public static MainActivity start(FileApiServer server) {
        // commit writes at once, so both addresses are in place before the app starts and reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("api-url", server.url()).putString("config-url", server.url()).commit();
        return AppStartTest.start();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds and then fails the assertion.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            // Idling the looper runs what background threads posted; the sleep gives those threads
            // time to work.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Follows the sign-in page's redirect as the web view would and hands it to its client. */
    public static void signIn(MainActivity main) throws Exception {
        WebView webView = main.findViewById(R.id.operator_webview);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Not following the redirect keeps its Location, which carries the token the client
        // stores.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        // Hands the redirect to the client the app installed, as a loading web view would.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
    }

    /** Types the word into the toolbar's search field and presses the keyboard's search action. */
    public static void search(MainActivity main, String word) {
        EditText field = main.findViewById(R.id.search_text);
        field.setText(word);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    public static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // null when no fragment of that type is attached.
        return null;
    }
}

package app.config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import me.bellara.free.MainActivity;
import me.bellara.free.R;
import server.FileApiServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();
    public FileApiServer server;
    public MainActivity main;

    @Before
    public void setUp() throws Exception {
        // 1572864 bytes is 1.5 × 1048576, shown below as "1.5 MB"; 524288 is half of that, "0.5
        // MB". Red.mp3 is there so that a search for "blue" has a name to leave out.
        AppFixture.file(music.getRoot(), "Blue Song.mp3", 1572864);
        AppFixture.file(music.getRoot(), "blue moon.m4a", 524288);
        AppFixture.file(music.getRoot(), "Red.mp3", 1000);
        server = new FileApiServer(0, music.getRoot(), null);
        main = AppFixture.start(server);
    }

    @After
    public void tearDown() {
        // Each test builds its own server in setUp, so each one is stopped here.
        server.stop();
    }

    public SearchFragment results() {
        return AppFixture.fragment(main, SearchFragment.class);
    }

    public String row(int position, int view) {
        ListView list = results().searchResultList;
        // getChildAt counts only from the first visible row, so the list position is shifted by
        // getFirstVisiblePosition; a row scrolled out of view has no child.
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(view)).getText().toString();
    }

    @Test
    public void withoutTokenSearchFailsAndSignsInThenTheSameSearchListsMatches() throws Exception {
        // Loading a blank page first means the later check on the last loaded URL can only pass
        // through a load that the failed search caused.
        main.operatorWebView.loadUrl("about:blank");
        AppFixture.search(main, "blue");
        AppFixture.waitFor(() -> server.url().concat("oauth").equals(shadowOf(main.operatorWebView).getLastLoadedUrl()));
        assertEquals(main.getString(R.string.message_search_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(results().results.isEmpty());

        AppFixture.signIn(main);
        AppFixture.search(main, "blue");
        // Both "Blue Song" and "blue moon" match "blue" regardless of case, and Red does not, so
        // exactly two rows are expected.
        AppFixture.waitFor(() -> results().searchResultList.getChildCount() == 2);
        assertEquals("Blue Song", row(0, R.id.media_name));
        assertEquals("1.5 MB", row(0, R.id.media_size));
        assertEquals("blue moon", row(1, R.id.media_name));
        assertEquals("0.5 MB", row(1, R.id.media_size));
        assertEquals(0, main.viewPager.getCurrentItem());
    }

    @Test
    public void theSearchRequestIsMadeOffTheMainThread() throws Exception {
        AppFixture.signIn(main);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        server.http.removeContext("/search");
        // This replaces the search handler with one that holds every answer until the latch is
        // released.
        server.http.createContext("/search", exchange -> {
            try {
                // The timeout keeps the server thread from hanging for good if the latch is never
                // released.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Only the first page carries an item and every later page is empty, so the list
            // settles at one result.
            String first = exchange.getRequestURI().getQuery().contains("offset=0&") ? "{\"id\":\"61\",\"name\":\"a.mp3\",\"size\":1}" : "";
            byte[] body = ("{\"items\":[" + first + "]}").getBytes();
            answered.set(true);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        AppFixture.search(main, "a");
        // If the search ran on the main thread, search() would only return after the handler
        // answered, and this flag would already be set.
        assertFalse("the main thread waited for the answer", answered.get());
        release.countDown();
        AppFixture.waitFor(() -> results().results.size() == 1);
    }

    @Test
    public void emptyFieldStartsNoSearch() {
        // A field holding only spaces counts as empty.
        AppFixture.search(main, "   ");
        shadowOf(getMainLooper()).idle();
        assertTrue(results().isFirstSearch);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void scrollingNearTheEndAppendsTheNextPage() throws Exception {
        // The 23 extra names plus Blue Song and blue moon give 25 matches: a first page of 20,
        // then 5 more.
        for (int i = 0; i < 23; i++) {
            AppFixture.file(music.getRoot(), String.format("blue %02d.mp3", i), 100);
        }
        AppFixture.signIn(main);
        AppFixture.search(main, "blue");
        AppFixture.waitFor(() -> results().results.size() == 20);
        // Selecting row 19, the last row of the first page, is what asks for the next page.
        results().searchResultList.setSelection(19);
        AppFixture.waitFor(() -> results().results.size() == 25);
        ArrayList<String> names = new ArrayList<>();
        results().results.forEach(item -> names.add(item.name));
        // 25 distinct names show that no row was loaded twice across the two pages.
        assertEquals(25, new java.util.HashSet<>(names).size());
    }

    @Test
    public void voiceResultIsSearchedAndNoRecogniserGivesAToast() throws Exception {
        AppFixture.signIn(main);
        main.findViewById(R.id.fab_menu).performClick();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // The recogniser gives two guesses, and the first, "moon", is expected in the search
        // field.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("moon", "noon")));
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, heard);
        AppFixture.waitFor(() -> results().results.size() == 1);
        assertEquals("moon", ((TextView) main.findViewById(R.id.search_text)).getText().toString());

        // With activity checking on, starting an activity that nothing resolves fails, which
        // stands for a device without a recogniser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.fab_menu).performClick();
        assertEquals(main.getString(R.string.message_speech_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAResultPlaysItsSignedStreamTheTitlePausesAndClosingStopsItsTimer() throws Exception {
        // 185000 ms is 185 s, which the duration view shows as "3:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(185000, 0));
        AppFixture.signIn(main);
        AppFixture.search(main, "blue moon");
        AppFixture.waitFor(() -> results().searchResultList.getChildCount() == 1);
        ListView list = results().searchResultList;
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(main.getString(R.string.message_loading_media), ShadowToast.getTextOfLatestToast());
        String token = PreferenceManager.getDefaultSharedPreferences(main).getString("oauth_token", "");
        String signed = server.url() + "download/" + FileApiServer.id("blue moon.m4a") + "?oauth_token=" + token;
        assertEquals(DataSource.toDataSource(signed), shadowOf(main.mediaPlayer).getDataSource());

        // Running the queued main-thread work lets the player's prepared step fill the duration
        // and title and start playback.
        shadowOf(getMainLooper()).idle();
        assertEquals("3:05", main.durationView.getText().toString());
        assertEquals("blue moon", main.titleView.getText().toString());
        assertTrue(main.mediaPlayer.isPlaying());
        main.titleView.performClick();
        assertFalse(main.mediaPlayer.isPlaying());
        main.titleView.performClick();
        // The executor is taken before onDestroy so that it can still be checked after the
        // activity is torn down.
        ScheduledExecutorService timer = main.executor;
        main.onDestroy();
        assertTrue(timer.isShutdown());
    }
}

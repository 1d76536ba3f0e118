package me.bellara.free;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.config.AppFixture;
import app.config.StarManager;
import server.FileApiServer;
import support.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndAdsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public File config;
    public FileApiServer server;
    public MainActivity main;

    @Before
    public void setUp() throws Exception {
        config = folder.newFile("config.json");
        // The idle time arrives as the string "3600" but is read back as an int. The JSON keys use
        // underscores, while the stored preference keys use dashes.
        Files.write(config.toPath(), "{\"response\": {\"config_idle\": \"3600\", \"banner_front\": \"facebook:UNIT+small\"}}".getBytes());
        server = new FileApiServer(0, folder.newFolder("music"), config);
        main = AppFixture.start(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The app keeps its config in a preference file named from the package, not in the default
     * preferences.
     */
    public SharedPreferences config() {
        return main.getSharedPreferences(AppUtils.getPreferenceName(main.getPackageName()), Context.MODE_PRIVATE);
    }

    public int contentMargin() {
        return ((RelativeLayout.LayoutParams) main.findViewById(R.id.layout_content).getLayoutParams()).bottomMargin;
    }

    @Test
    public void configIsFetchedOnResumeAndAgainOnlyAfterItsIdleTime() throws Exception {
        // The first fetch comes from the activity's resume during start, not from a direct call.
        AppFixture.waitFor(() -> config().getInt("config-idle", 0) == 3600);
        assertEquals("facebook:UNIT+small", config().getString("banner-front", null));
        assertTrue(config().contains("install-date"));

        // The changed file must be ignored because the 3600 s idle time has not yet passed.
        Files.write(config.toPath(), "{\"response\": {\"banner_front\": \"admob:OTHER\"}}".getBytes());
        new StarManager().checkConfig(main);
        // The fetch would run in the background, so this pause gives it time to run before the old
        // value is checked.
        Thread.sleep(500);
        assertEquals("facebook:UNIT+small", config().getString("banner-front", null));

        // A config date far in the past makes the idle time count as elapsed, so the next call
        // fetches again.
        config().edit().putString("config-date", "2000-01-01 00:00:00").commit();
        new StarManager().checkConfig(main);
        AppFixture.waitFor(() -> "admob:OTHER".equals(config().getString("banner-front", null)));
    }

    @Test
    public void aFirstFetchThatFailsIsTriedAgainOnTheNextCall() throws Exception {
        AppFixture.waitFor(() -> config().getInt("config-idle", 0) == 3600);
        // Clearing the preferences makes the next call a first fetch, and deleting the file makes
        // that fetch fail.
        config().edit().clear().commit();
        Files.delete(config.toPath());
        new StarManager().checkConfig(main);
        Thread.sleep(500);
        assertTrue(config().contains("install-date"));

        // The fetch that failed left no config date behind, so this call fetches again.
        Files.write(config.toPath(), "{\"response\": {\"config_idle\": \"60\"}}".getBytes());
        new StarManager().checkConfig(main);
        AppFixture.waitFor(() -> config().getInt("config-idle", 0) == 60);
    }

    @Test
    public void loadedBannerIsShownOnceAtTheBottomAndHiddenOnStopOrFailure() throws Exception {
        // Adview stubs report loaded through a main-thread post, so the looper has to run first.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, main.bannerContainer.getVisibility());
        assertEquals(1, main.bannerContainer.getChildCount());
        assertSame(main.bannerView, main.bannerContainer.getChildAt(0));
        // The bottom margin leaves room for the banner under the content.
        assertTrue(contentMargin() > 0);

        main.onStop();
        assertEquals(View.INVISIBLE, main.bannerContainer.getVisibility());
        assertEquals(0, contentMargin());

        main.onResume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the banner loads again there is still one child, so resuming never adds a second
        // banner.
        assertEquals(1, main.bannerContainer.getChildCount());
        assertTrue(contentMargin() > 0);

        // An ad network the app does not know makes the load fail.
        config().edit().putString("banner-front", "nowhere:UNIT").commit();
        main.loadBanner(main);
        assertEquals(View.INVISIBLE, main.bannerContainer.getVisibility());
        assertEquals(0, main.bannerContainer.getChildCount());
        assertEquals(0, contentMargin());
    }

    @Test
    public void interstitialShowsAtMostOncePerMinuteAndReloadsWhenClosed() {
        shadowOf(getMainLooper()).idle();
        assertTrue(main.interstitialLoaded);
        Object first = main.interstitialAd;
        assertTrue(first instanceof com.google.android.gms.ads.InterstitialAd);

        // A last-shown time of 0 puts the last show more than a minute back.
        main.lastInterstitialTime = 0;
        main.showInterstitial(main);
        shadowOf(getMainLooper()).idle();
        Object second = main.interstitialAd;
        // The stub reports closed right after show, and a new ad is loaded in its place.
        assertNotSame(first, second);
        assertTrue(main.interstitialLoaded);

        // A second call within the minute shows nothing, so the ad object stays the same.
        main.showInterstitial(main);
        shadowOf(getMainLooper()).idle();
        assertSame(second, main.interstitialAd);
    }
}

package app.config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashSet;

import app.config.media.FavoriteItem;
import me.bellara.free.MainActivity;
import me.bellara.free.R;
import server.FileApiServer;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();
    public FileApiServer server;
    public MainActivity main;

    @Before
    public void setUp() throws Exception {
        // 1572864 bytes is 1.5 MB and 524288 is 0.5 MB, as the list shows them.
        AppFixture.file(music.getRoot(), "Blue Song.mp3", 1572864);
        AppFixture.file(music.getRoot(), "blue moon.m4a", 524288);
        server = new FileApiServer(0, music.getRoot(), null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    public StarFragment favourites() {
        return AppFixture.fragment(main, StarFragment.class);
    }

    public void openFavourites() {
        ((TabLayout) main.findViewById(R.id.controll_tabs)).getTabAt(1).select();
    }

    /** Stars both search results, first "Blue Song", then "blue moon". */
    public void starBothResults() throws Exception {
        main = AppFixture.start(server);
        AppFixture.signIn(main);
        AppFixture.search(main, "blue");
        SearchFragment search = AppFixture.fragment(main, SearchFragment.class);
        // Both files match "blue", so two rows are expected.
        AppFixture.waitFor(() -> search.searchResultList.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            search.searchResultList.getChildAt(i).findViewById(R.id.media_star).performClick();
            // Every star click must show the adding toast.
            assertEquals(main.getString(R.string.message_adding), ShadowToast.getTextOfLatestToast());
        }
    }

    public long rows() {
        // "cube" names both the database and its table of favourites.
        SQLiteDatabase db = main.openOrCreateDatabase("cube", 0, null);
        long rows = DatabaseUtils.queryNumEntries(db, "cube");
        db.close();
        return rows;
    }

    @Test
    public void starredResultsAreListedNewestFirstOnceTheTabIsSelected() throws Exception {
        starBothResults();
        // Starring alone does not fill the favourites list; it loads when its tab is selected.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, favourites().feeds.size());
        openFavourites();
        AppFixture.waitFor(() -> favourites().listView.getChildCount() == 2);
        ListView list = favourites().listView;
        // Newest first: blue moon was starred last and is on top.
        assertEquals("blue moon", ((TextView) list.getChildAt(0).findViewById(R.id.media_name)).getText().toString());
        assertEquals("0.5 MB", ((TextView) list.getChildAt(0).findViewById(R.id.media_size)).getText().toString());
        assertEquals("Blue Song", ((TextView) list.getChildAt(1).findViewById(R.id.media_name)).getText().toString());
        assertEquals("1.5 MB", ((TextView) list.getChildAt(1).findViewById(R.id.media_size)).getText().toString());

        // Clearing the list, then leaving and reselecting the tab, shows an unchanged table is not
        // read again.
        favourites().feeds.clear();
        ((TabLayout) main.findViewById(R.id.controll_tabs)).getTabAt(0).select();
        openFavourites();
        shadowOf(getMainLooper()).idle();
        assertEquals("unchanged favourites are not reloaded", 0, favourites().feeds.size());
    }

    @Test
    public void pagesOfTwentyLoadOnScrollWithoutRepeats() throws Exception {
        main = AppFixture.start(server);
        SQLiteDatabase db = main.openOrCreateDatabase("cube", 0, null);
        for (int i = 1; i <= 25; i++) {
            ContentValues row = new ContentValues();
            // Only name is set; the last insert is expected on top with star 25.
            row.put("name", "song " + i);
            db.insert("cube", null, row);
        }
        db.close();
        // The rows were written past the app, so the flag is set for the tab to read them.
        main.setFavoriteStatus(true);
        openFavourites();
        // The first page holds 20 of the 25 rows.
        AppFixture.waitFor(() -> favourites().feeds.size() == 20);
        assertEquals(25, favourites().feeds.get(0).star);
        // Selecting row 19 brings the end of the list into view, which asks for the next page.
        favourites().listView.setSelection(19);
        AppFixture.waitFor(() -> favourites().feeds.size() >= 25);
        // One more second lets any repeated request add rows before the counts are checked.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        HashSet<Integer> stars = new HashSet<>();
        for (FavoriteItem feed : favourites().feeds) {
            stars.add(feed.star);
        }
        assertEquals(25, favourites().feeds.size());
        // 25 distinct stars: no row came twice.
        assertEquals(25, stars.size());
    }

    @Test
    public void undoRemovesTheRowFromListAndTable() throws Exception {
        starBothResults();
        openFavourites();
        AppFixture.waitFor(() -> favourites().listView.getChildCount() == 2);
        // The star of the top row, blue moon, removes that favourite.
        favourites().listView.getChildAt(0).findViewById(R.id.media_star).performClick();
        assertEquals(main.getString(R.string.message_deleting), ShadowToast.getTextOfLatestToast());
        assertEquals(1, favourites().feeds.size());
        assertEquals("Blue Song", favourites().feeds.get(0).name);
        // The table row goes too, not only the list entry.
        assertEquals(1, rows());
    }

    @Test
    public void tappingAStarredResultPlaysTheSignedStreamOfThatFile() throws Exception {
        // A 60000 ms source that prepares with no delay, so the player can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        starBothResults();
        openFavourites();
        AppFixture.waitFor(() -> favourites().listView.getChildCount() == 2);
        ListView list = favourites().listView;
        // Row 1 is Blue Song, the older favourite.
        list.performItemClick(list.getChildAt(1), 1, 1);
        String token = PreferenceManager.getDefaultSharedPreferences(main).getString("oauth_token", "");
        // The file's download address with the stored token appended, as signUrl builds it.
        String signed = server.url() + "download/" + FileApiServer.id("Blue Song.mp3") + "?oauth_token=" + token;
        assertEquals(DataSource.toDataSource(signed), shadowOf(main.mediaPlayer).getDataSource());
        assertEquals("Blue Song", main.titleView.getText().toString());
    }
}

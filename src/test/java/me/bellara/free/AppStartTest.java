package me.bellara.free;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import app.config.SearchFragment;
import app.config.StarFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Builds the launcher, lets it hand over and builds the main screen it started. */
    public static MainActivity start() {
        ActivityController<MonoActivity> mono = Robolectric.buildActivity(MonoActivity.class).setup();
        // The launcher hands over through posted work, so the looper must run before a started
        // activity can be read.
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(mono.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher is expected to finish itself after it starts the main screen.
        assertTrue(mono.get().isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    @Test
    public void launcherReachesMainScreenWithTabsSearchFieldPlayerAndTable() {
        MainActivity main = start();

        TabLayout tabs = main.findViewById(R.id.controll_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Search", tabs.getTabAt(0).getText().toString());
        assertEquals("Favourites", tabs.getTabAt(1).getText().toString());
        assertNotNull(tabs.getTabAt(0).getIcon());
        assertNotNull(tabs.getTabAt(1).getIcon());
        List<Class<?>> pages = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            pages.add(fragment.getClass());
        }
        assertTrue(pages.contains(SearchFragment.class) && pages.contains(StarFragment.class));

        View search = main.findViewById(R.id.search_text);
        ViewParent parent = search.getParent();
        // This walks up the parents until it reaches the toolbar. Reaching the root gives null,
        // which means the field lies outside the toolbar.
        while (parent != null && parent != main.findViewById(R.id.controll_toolbar)) {
            parent = parent.getParent();
        }
        assertNotNull("search field in the toolbar", parent);
        assertEquals(View.VISIBLE, main.findViewById(R.id.control_layout).getVisibility());
        assertNotNull(main.findViewById(R.id.control_seekbar));

        // openOrCreateDatabase creates an empty file if none exists, so the check below is on the
        // table, not on the file.
        SQLiteDatabase db = main.openOrCreateDatabase("cube", 0, null);
        Cursor table = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {"cube"});
        assertEquals(1, table.getCount());
        table.close();
        db.close();
    }

    @Test
    public void firstBackPressShowsThePressAgainHint() {
        MainActivity main = start();
        // A single press is expected to give only the hint toast.
        main.onBackPressed();
        assertEquals(main.getString(R.string.message_quitback), ShadowToast.getTextOfLatestToast());
    }
}

package me.bellara.free;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric, its host here: the host's part only. Run with
 * mvn -q test -Dtest=AppLauncher [-Dapi.url=http://127.0.0.1:PORT/]
 * It prints what the main screen holds and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void run() throws Exception {
        String apiUrl = System.getProperty("api.url");
        // The property is optional; without it the app keeps the endpoints it already has.
        // commit() writes at once, before the activity reads them.
        if (null != apiUrl) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api-url", apiUrl).putString("config-url", apiUrl).commit();
        }
        MonoActivity mono = Robolectric.buildActivity(MonoActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(mono).getNextStartedActivity();
        // MainActivity is built from the launcher's own intent so that it sees whatever the
        // launcher put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // Two seconds of main-thread time let delayed posts run before the screen is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        TabLayout tabs = main.findViewById(R.id.controll_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        TextView search = main.findViewById(R.id.search_text);
        System.out.println("search field: shown=" + search.isShown() + " hint=\"" + search.getHint() + "\"");
        System.out.println("player bar: title=\"" + ((TextView) main.findViewById(R.id.mediacube_title)).getText()
            + "\" position=" + ((TextView) main.findViewById(R.id.mediacube_position)).getText()
            + " duration=" + ((TextView) main.findViewById(R.id.mediacube_duration)).getText());

        View screen = main.getWindow().getDecorView();
        // The qualifiers give 360×640 dp at xhdpi, so the bitmap is 720×1280 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs in NATIVE graphics mode.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the module directory under mvn.
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main screen saved to " + png);
    }
}

/*
 * Runnable that switches from the given MonoActivity to MainActivity: it starts MainActivity with
 * an explicit intent, then finishes the launching activity.
 */
package app.config;

import android.content.Intent;

import me.bellara.free.MainActivity;
import me.bellara.free.MonoActivity;

public class LaunchMainRunnable implements Runnable {

    public final MonoActivity activity;

    public LaunchMainRunnable(MonoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Intent intent = new Intent(this.activity, MainActivity.class);
        this.activity.startActivity(intent);
        this.activity.finish();
    }

}

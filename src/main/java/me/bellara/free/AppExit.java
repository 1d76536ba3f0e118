package me.bellara.free;

import android.os.Process;

/**
 * Ends the app.
 */
public final class AppExit {

    public static void exit() {
        // Ends the process at once; no lifecycle callbacks run after this.
        Process.killProcess(Process.myPid());
    }
}

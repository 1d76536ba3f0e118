package me.bellara.free;

import android.os.Process;

/**
 * Ends the app.
 */
public final class f {

    public static void a() {
        Process.killProcess(Process.myPid());
    }
}

package app.config;

import android.util.Log;

import app.support.util.log.Logger;

/**
 * Debug logging is on when the log tag is loggable at DEBUG, e.g. after
 * "adb shell setprop log.tag.bellara DEBUG".
 */
public final class DebugMode {

    /**
     * DebugLog, Tracer and Logger all gate their lines on this one check.
     */
    public static boolean isEnabled() {
        return Log.isLoggable(Logger.TAG, Log.DEBUG);
    }
}

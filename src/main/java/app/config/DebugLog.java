package app.config;

import android.util.Log;

import app.support.util.log.Logger;

/**
 * Debug log lines: a message, or without one the method that called.
 */
public final class DebugLog {

    /**
     * Without a message, logs the method that called log(); caller() is two frames up from here,
     * so that is the frame it names.
     */
    public static void log() {
        if (DebugMode.isEnabled()) {
            log(caller());
        }
    }

    public static void log(String message) {
        if (DebugMode.isEnabled()) {
            Log.d(Logger.TAG, message);
        }
    }

    /** The method two frames up: the one that called the method that calls this. */
    static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // A stack of fewer than three frames gives an empty message.
        return stack.length > 2 ? stack[2].toString() : "";
    }
}

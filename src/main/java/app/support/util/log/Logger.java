package app.support.util.log;

import android.util.Log;

import app.config.DebugMode;

/**
 * Debug logging of a message and the class that writes it; logCall, log and debug are the names
 * the callers use for the same call, begin starts a message to be built by the caller.
 */
public final class Logger {

    public static final String TAG = "bellara";

    public static void logCall(String message, Class<?> cls) {
        debug(message, cls);
    }

    public static void log(String message, Class<?> cls) {
        debug(message, cls);
    }

    public static void debug(String message, Class<?> cls) {
        if (DebugMode.isEnabled()) {
            // The class name follows message with no separator, so callers end message with their
            // own.
            Log.d(TAG, message + cls.getName());
        }
    }

    /**
     * Only wraps message; nothing is logged until the caller passes the built text on.
     */
    public static StringBuilder begin(String message) {
        return new StringBuilder(message);
    }
}

package app.config;

/**
 * Logs the method that calls trace() when debug logging is on.
 */
public final class Tracer {

    /**
     * Called from here, caller() lands on the method that called trace().
     */
    public static void trace() {
        if (DebugMode.isEnabled()) {
            DebugLog.log(DebugLog.caller());
        }
    }
}

package app.config.media;

/**
 * The state of a list row: 0 as loaded, 1 highlighted, 2 normal again.
 */
public final class MediaState {
    public static final int IDLE = 0;
    /**
     * NORMAL shares IDLE's value, so the two cannot be told apart.
     */
    public static final int NORMAL = IDLE;
}

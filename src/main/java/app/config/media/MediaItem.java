package app.config.media;

/**
 * What the player bar plays: the title it shows and the stream address.
 */
public class MediaItem {
    public String title;
    public String caption;
    public String label;
    /**
     * Null until set; the bar shows title and plays url.
     */
    public String url;
}

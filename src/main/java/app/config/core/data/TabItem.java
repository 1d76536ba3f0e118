package app.config.core.data;

/**
 * A tab of the main screen.
 */
public class TabItem {
    /**
     * Null until set; nothing here gives a default.
     */
    public String title;
}

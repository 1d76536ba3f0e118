package d.a.a.k;

/**
 * One search result as the file API gives it (read by Gson): file id, name, size in bytes.
 */
public class SearchItem {
    public String id;
    public String name;
    public long size;
    public int state;

    /** Fills what the page left out, so that the row always has a name to show and to save. */
    public void resolve() {
        // Only name is filled; id stays null when the page leaves it out.
        if (null == name) {
            name = "";
        }
    }
}

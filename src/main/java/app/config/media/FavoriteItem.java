package app.config.media;

/**
 * A favourite: one row of the cube table, or a search result to be saved as one.
 */
public class FavoriteItem {
    /**
     * The favourites list shows the highest star first; the row added last comes on top.
     */
    public int star;
    public int guno;
    public String guid;
    public String name;
    public String link;
    public String text;
    public String title;
    public String author;
    public String thumbUrl;
    public String size;
    public String duration;
    public String type;
    public int state;
}

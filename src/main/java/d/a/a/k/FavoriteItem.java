package d.a.a.k;

/**
 * A search result to be saved as a row of the cube table.
 */
public class FavoriteItem {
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
}

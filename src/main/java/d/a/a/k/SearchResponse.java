package d.a.a.k;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of search results (read by Gson).
 */
public class SearchResponse {
    /**
     * Stays empty, not null, when the page leaves items out.
     */
    public List<SearchItem> items = new ArrayList<>();
}

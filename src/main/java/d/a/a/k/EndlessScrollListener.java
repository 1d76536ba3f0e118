package d.a.a.k;

import android.widget.AbsListView;

/**
 * Asks for the next page once the rows not yet seen fall to five; while a page is awaited the
 * list must grow past previousTotal before it asks again.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    public int visibleThreshold = 5;
    public int currentPage = 0;
    public int previousTotal = 0;
    /**
     * Starts true, so nothing is asked for until the first rows arrive.
     */
    public boolean loading = true;
    public int firstVisible = 0;

    public abstract void onLoadMore();

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstVisible = firstVisibleItem;
        // A list that grew means the awaited page arrived: count it and allow the next request.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }
        // E.g. 20 rows with 8 visible: the next page is asked for once the first visible row
        // reaches 7.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            loading = true;
            onLoadMore();
        }
    }
}

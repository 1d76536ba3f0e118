/*
 * Shows a paged list of search results for the activity's current search word, and lets the user
 * play, star or download each one. loadQueryFeed reads the query and calls searchSongs, which
 * either starts over or asks for the next page. A BackgroundTask fetches and post-processes the
 * response, and onPostExecute parses it with Gson into the results list. The inner adapter renders
 * that same list, so results, adapter and scrollListener must be set up in onViewCreated before
 * any search runs. Starring writes a row to the local "cube" database, and downloading hands a
 * DownloadItem to a service.
 */
package app.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.core.download.BackgroundTask;
import app.config.media.DownloadItem;
import app.config.media.FavoriteItem;
import app.config.media.MediaItem;
import app.config.media.MediaState;
import app.config.media.MediaUtils;
import app.support.util.log.Logger;
import c.f.c.j.ApiHelper;

import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.google.gson.Gson;

import d.a.a.k.EndlessScrollListener;
import d.a.a.k.SearchItem;
import d.a.a.k.SearchResponse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import me.bellara.free.MainActivity;
import me.bellara.free.common.SharedApi;

public class SearchFragment extends Fragment {
    /**
     * Backing list shared by reference with the adapter; it is cleared on each fresh search and
     * grown by each page, and the adapter is notified after each change.
     */
    public List<SearchItem> results = new ArrayList<>();
    public SearchResultAdapter adapter;
    public SwipeRefreshLayout swipeRefresh;
    public EndlessScrollListener scrollListener;
    public WebView webView;
    public ListView searchResultList;
    /**
     * Query of the current result set, reused by swipe refresh and by each next-page load. While
     * it is empty, a refresh only stops its spinner.
     */
    public String lastQuery = "";
    /**
     * Offset sent with the next request, in steps of 20: a fresh search sends 0, and later pages
     * send 20, 40 and so on.
     */
    public int resultOffset;
    /**
     * Cleared by the first fresh search, so the interstitial is skipped for that search and shown
     * before each later fresh search.
     */
    public boolean isFirstSearch = true;

    public SearchFragment() {
    }

    @Override
    @SuppressLint({"InflateParams"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no container layout parameters are applied to the root;
        // the lint warning for that is suppressed above.
        return inflater.inflate(me.bellara.free.R.layout.fragment_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Requires the host to be MainActivity; the web view is kept for the OAuth step taken
        // after failed searches.
        this.webView = ((MainActivity) this.getActivity()).getOperatorWebView();
        this.swipeRefresh = view.findViewById(me.bellara.free.R.id.list_layout);
        // A pull to refresh reruns the last query as a fresh search, which resets paging to offset
        // 0.
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (lastQuery.isEmpty()) {
                    swipeRefresh.setRefreshing(false);
                    return;
                }

                searchSongs(lastQuery, false);
            }
        });
        this.searchResultList = view.findViewById(me.bellara.free.R.id.list_view);
        // Nested scrolling exists only from API 21, so the call is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            searchResultList.setNestedScrollingEnabled(true);
        }

        // The adapter holds the same results list, so changes made by searchSongs appear once
        // notifyDataSetChanged runs; its constructor also stores the list view back into
        // searchResultList.
        this.adapter = new SearchResultAdapter((MainActivity) this.getActivity(), me.bellara.free.R.layout.recycler_media, results, this.searchResultList);
        this.searchResultList.setAdapter(adapter);
        this.searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Tracer.trace();
                adapter.playMedia(position);
            }
        });
        // Reaching the end of the list requests the next page of the same query.
        this.scrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                searchSongs(lastQuery, true);
            }
        };
        this.searchResultList.setOnScrollListener(this.scrollListener);
        Tracer.trace();
        // Runs the first search straight away if the activity already has a search word.
        this.loadQueryFeed();
    }

    public final void initFeed() {
        Logger.log("initFeed () @", SearchFragment.class);
    }

    /**
     * Refreshes with the activity's current search word; initFeed only logs, and a failure there
     * does not stop the reload.
     */
    public void reloadFeed() {
        Tracer.trace();
        Tracer.trace();

        try {
            this.initFeed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.loadQueryFeed();
    }

    /**
     * Picks up the activity's search word. If it can't be read, the query stays empty and nothing
     * is searched, but lastQuery is still overwritten with the empty string.
     */
    public final void loadQueryFeed() {
        Logger.log("glanceFeed () @", SearchFragment.class);

        try {
            Tracer.trace();
            String query = "";

            try {
                query = ((MainActivity) this.getActivity()).getSearchWord();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            this.lastQuery = query;

            if (!this.lastQuery.isEmpty()) {
                // Starts a fresh search, then asks the activity to show its indicator.
                this.searchSongs(this.lastQuery, false);
                ((MainActivity) this.getActivity()).showIndicator();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs one search request. With isNextPageRequest false it starts over: offset 0, an empty
     * list and reset scroll-listener counters. With true it keeps the list and moves the offset on
     * by 20. Trace: a fresh search sends 0, and two scroll loads after it send 20 and then 40.
     */
    public final void searchSongs(String query, boolean isNextPageRequest) {
        Tracer.trace();

        try {
            searchResultList.requestFocus();
            // Added before the branch, so a fresh search overwrites it with 0 below; only page
            // loads keep the increase.
            resultOffset += 20;

            if (!isNextPageRequest) {
                // Only fresh searches after the first show an interstitial; page loads never do.
                if (!isFirstSearch) {
                    showInterstitial(this.getActivity().getApplicationContext());
                }

                isFirstSearch = false;
                resultOffset = 0;
                results.clear();
                // The scroll listener's counters go back to their start values to match the
                // emptied list.
                scrollListener.previousTotal = 0;
                scrollListener.currentPage = 0;
                scrollListener.loading = true;
                scrollListener.firstVisible = 0;
                // Notifying now clears the visible rows before the new results arrive.
                adapter.notifyDataSetChanged();
            }

            // The offset is taken now, so a later search does not change this request's page.
            final int offset = resultOffset;

            new BackgroundTask() {
                @Override
                public Object doInBackground() {
                    String result = null;
                    // The search request runs here, off the main thread, then the token step.
                    String rawResponse = ApiHelper.search(getActivity().getApplicationContext(), query, offset);

                    // An empty response leaves result null, which onPostExecute treats as a failed
                    // search.
                    if ("".equals(rawResponse)) {
                        Toast.makeText(getActivity().getApplicationContext(), getString(me.bellara.free.R.string.message_search_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        Context context = getActivity().getApplicationContext();
                        String jsonResponse = rawResponse;
                        // The second step runs only when an "oauth_token" preference is stored;
                        // without it, result stays null and the search is handled as failed.
                        String oAuthToken = PreferenceManager.getDefaultSharedPreferences(context).getString("oauth_token", "");

                        if (!oAuthToken.isEmpty()) {
                            try {
                                // Only a non-empty response from this step becomes the result; an
                                // empty one or an exception leaves it null.
                                String responseWithToken = ApiHelper.searchWithToken(jsonResponse, MediaUtils.getToken(context));

                                if (!responseWithToken.isEmpty()) {
                                    result = responseWithToken;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    return result;
                }

                @Override
                public void onPostExecute(Object result) {
                    // Null means the request or the token step failed; otherwise the string is the
                    // JSON to parse.
                    String tokenizedResponse = (String) result;

                    try {
                        if (tokenizedResponse != null) {
                            Gson gson = new Gson();
                            List<SearchItem> newResults = new ArrayList<>();
                            // The JSON must map onto SearchResponse; a parse error falls to the
                            // outer catch, which takes the same failure path as a null result.
                            SearchResponse searchResponse = gson.fromJson(tokenizedResponse, SearchResponse.class);

                            // Each item is added to the page before its per-item work, so an
                            // exception in that work is only logged and the item still appears.
                            for (SearchItem item : searchResponse.items) {
                                newResults.add(item);

                                try {
                                    item.resolve();
                                    Context context = getActivity().getApplicationContext();
                                    String imageId = item.id;
                                    String imageUrl = context.getString(me.bellara.free.R.string.fourshared_api_img_url) + imageId;
                                    String oAuthSignedImageUrl = MediaUtils.signUrl(imageUrl, context);
                                    throw null;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // An empty page changes nothing, so the list keeps its earlier pages.
                            if (!newResults.isEmpty()) {
                                results.addAll(newResults);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            try {
                                // On failure, the activity's web view is passed to the Google
                                // OAuth step and then the failure toast is shown; if either call
                                // throws, the method returns and the refresh spinner is left as it
                                // is.
                                MediaUtils.getGoogleOAuth(getActivity().getApplicationContext(), webView);
                                Toast.makeText(getActivity().getApplicationContext(), getString(me.bellara.free.R.string.message_search_failed), Toast.LENGTH_SHORT).show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        try {
                            ex.printStackTrace();
                            MediaUtils.getGoogleOAuth(getActivity().getApplicationContext(), webView);
                            Toast.makeText(getActivity().getApplicationContext(), getString(me.bellara.free.R.string.message_search_failed), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }

                    try {
                        // Stops the pull-to-refresh spinner once a response has been handled,
                        // whether it succeeded or not, unless an earlier catch returned.
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }

                        // The failure toast is also shown when a search succeeded but the list is
                        // still empty; a failed search has shown it above.
                        if (tokenizedResponse != null && results.size() == 0) {
                            Toast.makeText(getActivity().getApplicationContext(), getString(me.bellara.free.R.string.message_search_failed), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to MainActivity; any failure, including a host of another type, is only logged.
     */
    public final void showInterstitial(Context context) {
        Logger.log("showInterstitial () @", SearchFragment.class);

        try {
            ((MainActivity) this.getActivity()).showInterstitial(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores a search result as a favorite. Trailing extensions from the listed set are stripped,
     * so "song.mp3" becomes "song". The byte size becomes megabytes with at most two decimals:
     * 5242880 gives "5 MB" and 3670016 gives "3.5 MB".
     */
    public void saveSearchResult(SearchItem item) {
        Logger.log("prepareSave () @", SearchFragment.class);

        try {
            String name = item.name.replaceAll("(\\.mp.$)", "").replaceAll("(\\.mp..$)", "").replaceAll("(\\.m.a$)", "").replaceAll("(\\.avi$)", "").replaceAll("(\\.wav$)", "").replaceAll("(\\.wma$)", "").replaceAll("(\\.ogg$)", "").replaceAll("(\\.flac$)", "");
            DecimalFormat df = new DecimalFormat("#.##");
            String mnSize = df.format(item.size / 1048576.0D) + " MB";

            FavoriteItem favorite = new FavoriteItem();
            // guno is always 0 here, and guid and link both hold the result's id; fields with no
            // data are stored as empty strings.
            favorite.guno = 0;
            favorite.guid = item.id;
            favorite.name = name;
            favorite.link = item.id;
            favorite.text = "";
            favorite.title = "";
            favorite.author = "";
            favorite.thumbUrl = "";
            favorite.size = mnSize;
            favorite.duration = "";

            saveToDatabase(favorite);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts one favorite row, then tells MainActivity the item is starred. That last call runs
     * only when the insert succeeded, since a failure jumps to the outer catch; the adding toast
     * is shown either way.
     */
    public final void saveToDatabase(FavoriteItem favorite) {
        Logger.log("saveStar () @", SearchFragment.class);

        try {
            Toast.makeText(this.getActivity().getApplicationContext(), this.getString(me.bellara.free.R.string.message_adding), Toast.LENGTH_SHORT).show();
            // Values are bound as parameters, so names with quotes are stored as they are; the
            // table must already exist in the "cube" database. It is closed even when the insert
            // throws.
            SQLiteDatabase cube = this.getActivity().openOrCreateDatabase("cube", Context.MODE_PRIVATE, null);
            try {
                cube.execSQL("INSERT INTO cube (guno, guid, name, link, text, title, author, thumbUrl, size, duration) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);", new Object[]{favorite.guno, favorite.guid, favorite.name, favorite.link, favorite.text, favorite.title, favorite.author, favorite.thumbUrl, favorite.size, favorite.duration});
            } finally {
                cube.close();
            }
            ((MainActivity) this.getActivity()).setFavoriteStatus(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adapter over the fragment's results list. Rows are recycled and rebound in getView, and
     * playMedia finds a row's view only while it is on screen.
     */
    public class SearchResultAdapter extends ArrayAdapter<SearchItem> {
        public Context context;
        public int layoutRes;
        public List<SearchItem> items;

        public SearchResultAdapter(Context context, int layoutRes, List<SearchItem> items, ListView listView) {
            super(context, layoutRes, items);
            Logger.log("SearchResultAdapter () @", SearchResultAdapter.class);

            try {
                this.context = context;
                this.layoutRes = layoutRes;
                this.items = items;
                // Sets the outer fragment's list view, the same view getVisibleItemView measures
                // positions against.
                SearchFragment.this.searchResultList = listView;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Plays the result at a list position: it shows the interstitial, flashes the row, builds
         * a signed download URL and hands a MediaItem to MainActivity.prepareMedia. It returns
         * false only when the row is off screen, and an item without an id does nothing further;
         * all other outcomes, failures included, return true.
         */
        public boolean playMedia(int position) {
            Logger.log("clickMedia () @", SearchResultAdapter.class);

            try {
                showInterstitial(SearchFragment.this.getActivity().getApplicationContext());
                SearchItem item = items.get(position);
                View convertView = this.getVisibleItemView(position);
                if (convertView == null) {
                    return false;
                }

                if (item.id == null) {
                    return true;
                }

                ((MainActivity) SearchFragment.this.getActivity()).showIndicator();
                Toast.makeText(SearchFragment.this.getActivity().getApplicationContext(), me.bellara.free.R.string.message_loading_media, Toast.LENGTH_SHORT).show();

                try {
                    // The row is highlighted and set back to the normal background 1200 ms later,
                    // through a Handler bound to the calling thread's looper.
                    convertView.setBackgroundColor(getResources().getColor(me.bellara.free.R.color.media_list_highlight));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            convertView.setBackgroundColor(getResources().getColor(me.bellara.free.R.color.media_list_background));
                        }
                    }, 1200L);

                    String url = ApiHelper.buildDownloadUrl(context, item.id);
                    // The download URL goes through MediaUtils.signUrl before it reaches the
                    // player.
                    url = MediaUtils.signUrl(url, context);
                    String name = item.name.replaceAll("(\\.mp.$)", "").replaceAll("(\\.mp..$)", "").replaceAll("(\\.m.a$)", "").replaceAll("(\\.avi$)", "").replaceAll("(\\.wav$)", "").replaceAll("(\\.wma$)", "").replaceAll("(\\.ogg$)", "").replaceAll("(\\.flac$)", "");
                    MediaItem touchedMedia = new MediaItem();
                    // Title and caption both get the name with its extensions stripped, as in the
                    // list rows.
                    touchedMedia.title = name;
                    touchedMedia.caption = name;
                    touchedMedia.url = url;

                    try {
                        ((MainActivity) SearchFragment.this.getActivity()).prepareMedia(touchedMedia);
                        return true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return true;
        }

        /**
         * Maps an adapter position to its on-screen child, whose index is the position minus the
         * first visible position. For example, with rows 10 to 17 visible, position 12 gives child
         * 2, and position 9 or 18 gives null.
         */
        public View getVisibleItemView(int position) {
            Logger.log("getItemViewIfVisible () @", SearchResultAdapter.class);

            int n = position - searchResultList.getFirstVisiblePosition();
            return n >= 0 && n < searchResultList.getChildCount() ? searchResultList.getChildAt(n) : null;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
                }

                final SearchItem item = items.get(position);
                TextView name = (TextView) ApiHelper.findView(convertView, me.bellara.free.R.id.media_name);
                TextView size = (TextView) ApiHelper.findView(convertView, me.bellara.free.R.id.media_size);
                TextView duration = (TextView) ApiHelper.findView(convertView, me.bellara.free.R.id.media_duration);
                // The star button always shows the same icon and label, whatever the item's saved
                // state.
                Button like = (Button) ApiHelper.findView(convertView, me.bellara.free.R.id.media_star);
                like.setBackgroundResource(me.bellara.free.R.drawable.icon_120x120_star);
                like.setText(me.bellara.free.R.string.label_star);
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.begin("check button like [").append(position).append("] @").append(getClass()).toString();
                        Tracer.trace();
                        saveSearchResult(item);
                    }
                });
                Button save = (Button) ApiHelper.findView(convertView, me.bellara.free.R.id.media_download);
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.begin("check button save [").append(position).append("] @").append(getClass()).toString();
                        Tracer.trace();
                        confirmDownload(item);
                    }
                });
                String itemName = item.name.replaceAll("(\\.mp.$)", "").replaceAll("(\\.mp..$)", "").replaceAll("(\\.m.a$)", "").replaceAll("(\\.avi$)", "").replaceAll("(\\.wav$)", "").replaceAll("(\\.wma$)", "").replaceAll("(\\.ogg$)", "").replaceAll("(\\.flac$)", "");
                DecimalFormat df = new DecimalFormat("#.##");
                String itemSize = df.format(item.size / 1048576.0D) + " MB";
                name.setText(itemName);
                size.setText(itemSize);
                duration.setText("");
                // The background follows item.state: IDLE and 2 give the normal colour and 1 the
                // highlight. Any other value leaves the recycled row's previous colour.
                if (MediaState.IDLE == item.state) {
                    convertView.setBackgroundColor(getResources().getColor(me.bellara.free.R.color.media_list_background));
                }

                if (1 == item.state) {
                    convertView.setBackgroundColor(getResources().getColor(me.bellara.free.R.color.media_list_highlight));
                }

                if (2 == item.state) {
                    convertView.setBackgroundColor(getResources().getColor(me.bellara.free.R.color.media_list_background));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return convertView;
        }

        /**
         * Asks for write permission first; from API 23, a missing grant only shows a toast.
         * Otherwise a bottom sheet asks for confirmation, and its one button builds the
         * DownloadItem and starts the download.
         */
        public void confirmDownload(SearchItem item) {
            Logger.log("prepareMedia () @", SearchResultAdapter.class);

            try {
                ((MainActivity) SearchFragment.this.getActivity()).enableWritePermission();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !((MainActivity) SearchFragment.this.getActivity()).getWritePermission()) {
                    Toast.makeText(SearchFragment.this.getActivity().getApplicationContext(), SearchFragment.this.getString(me.bellara.free.R.string.message_permission_disallowed), Toast.LENGTH_SHORT).show();
                } else {
                    // Characters not allowed in file names become underscores and a trailing .mp3
                    // is dropped, so "a/b?.mp3" becomes "a_b_".
                    final String fileName = item.name.replaceAll("[:\\\\/*?|<>]", "_").replaceAll("\\.mp3$", "");
                    CFAlertDialog.Builder alert = new CFAlertDialog.Builder(SearchFragment.this.getActivity());
                    alert.setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET);
                    alert.setTextGravity(Gravity.CENTER_HORIZONTAL);
                    alert.setTitle(SearchFragment.this.getString(me.bellara.free.R.string.label_download_confirm));
                    alert.setMessage(SearchFragment.this.getString(me.bellara.free.R.string.message_download_confirm));
                    alert.addButton(SearchFragment.this.getString(me.bellara.free.R.string.label_neutral), -1, -1, CFAlertDialog.CFAlertActionStyle.DEFAULT, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DownloadItem downloadItem = new DownloadItem();
                            downloadItem.id = item.id;
                            downloadItem.fileName = fileName;
                            // The URL is built from the item id with the adapter's context.
                            downloadItem.url = ApiHelper.buildDownloadUrl(context, downloadItem.id);
                            item.resolve();
                            startDownload(downloadItem);
                            dialog.dismiss();
                        }
                    });
                    alert.setCancelable(true);
                    CFAlertDialog dialog = alert.create();
                    ColorDrawable color = new ColorDrawable(Color.WHITE);
                    // Alpha 232 of 255 makes the white sheet background slightly see-through.
                    color.setAlpha(232);
                    dialog.getWindow().setBackgroundDrawable(color);
                    dialog.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Passes the item and its URL to the SharedApi service as extras, so DownloadItem must be
         * Serializable or Parcelable for putExtra to accept it.
         */
        public void startDownload(DownloadItem downloadItem) {
            Logger.log("downloadMedia () @", SearchResultAdapter.class);

            try {
                Intent intent = new Intent(SearchFragment.this.getActivity().getApplicationContext(), SharedApi.class);
                intent.putExtra("downloadItem", downloadItem);
                intent.putExtra("REQUEST_URL", downloadItem.url);
                SearchFragment.this.getActivity().startService(intent);
                Toast.makeText(SearchFragment.this.getActivity().getApplicationContext(), me.bellara.free.R.string.message_download, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}

/*
 * Shows a paged list of starred media rows, loaded through StarManager in pages of 20, and lets
 * the user play a row, remove it from the local "cube" database, or confirm a download.
 * onViewCreated builds the list with setupList and then asks for the first page. ScrollListener
 * asks for later pages through loadMore, which resumes from the star value of the last row held.
 * Both paths hand results to onFeedsLoaded, which appends to the shared feeds list that
 * MediaAdapter renders, so feeds, adapter and swipeRefresh are shared by every path. Playback,
 * permissions, interstitials and the loading indicator are delegated to MainActivity.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.media.DownloadItem;
import app.config.media.FavoriteItem;
import app.config.media.MediaItem;
import app.config.media.MediaState;
import app.config.media.MediaUtils;

import c.f.c.j.ApiHelper;

import com.crowdfire.cfalertdialog.CFAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.bellara.free.MainActivity;
import me.bellara.free.common.SharedApi;

public class StarFragment extends Fragment {

    /**
     * Backing list handed to MediaAdapter by reference, so rows added or removed here appear once
     * notifyDataSetChanged is called.
     */
    public List<FavoriteItem> feeds = new ArrayList<>();
    public SwipeRefreshLayout swipeRefresh;
    public ListView listView;
    public MediaAdapter adapter;

    /**
     * inflate the fragment layout
     */
    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.log("onCreateView () @" + getClass());

        // Inflated with a null parent, so layout params from the container are not applied; the
        // fragment framework attaches the returned view.
        return inflater.inflate(me.bellara.free.R.layout.fragment_star, null);
    }

    /**
     * do task after fragment created
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DebugLog.log("onViewCreated () @" + getClass());

        // setupList must run before refreshFeeds: it looks views up through getView(), which
        // exists only after onCreateView returns, and it creates the adapter that onFeedsLoaded
        // notifies.
        setupList();
        refreshFeeds();
    }

    /**
     * Requests 20 rows from offset 0 and shows the spinner until onFeedsLoaded hides it. It does
     * not empty feeds itself; pull-to-refresh runs clearList first, otherwise the loaded rows are
     * appended to what feeds already holds.
     */
    public void refreshFeeds() {
        DebugLog.log("glanceRefresh () @" + getClass());

        try {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            StarManager starManager = new StarManager();
            starManager.callback = new StarManager.StarCallback() {
                @Override
                public void onStarsLoaded(HashMap<Integer, Object> mediaStar) {
                    DebugLog.log("onLoaded () @" + getClass());
                    onFeedsLoaded(mediaStar);
                }
            };
            // getActivity() is dereferenced here; when the fragment is detached the exception is
            // caught and printed and no load starts.
            starManager.loadStarsInBackground(getActivity().getApplicationContext(), 20, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as refreshFeeds, but the load resumes after the last row already in feeds instead
     * of from 0.
     */
    private void loadMore() {
        DebugLog.log("glanceStar () @" + getClass());

        try {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            StarManager starManager = new StarManager();
            starManager.callback = new StarManager.StarCallback() {
                @Override
                public void onStarsLoaded(HashMap<Integer, Object> mediaStar) {
                    DebugLog.log("onLoaded () @" + getClass());
                    onFeedsLoaded(mediaStar);
                }
            };

            // continue after the last loaded star
            int lastStar = 0;
            FavoriteItem lastFeed = getLastFeed();

            if (lastFeed != null) {
                // The last row's star value becomes the third argument of loadStarsInBackground,
                // where refreshFeeds passes 0; with an empty list it stays 0 and the request
                // matches the first page.
                lastStar = lastFeed.star;
            }
            starManager.loadStarsInBackground(getActivity().getApplicationContext(), 20, lastStar);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setupList() {
        DebugLog.log("initStar () @" + getClass());

        try {
            // clear list data
            feeds.clear();

            // init
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.getOperatorWebView();
            // The fragment view is the root for view lookups here; setupList runs after it exists,
            // from onViewCreated or on refresh.
            swipeRefresh = getView().findViewById(me.bellara.free.R.id.list_layout);
            // Pull-to-refresh first rebuilds the list and adapter through clearList, then reloads
            // the first page into the emptied feeds.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    clearList();
                    refreshFeeds();
                }
            });
            listView = getView().findViewById(me.bellara.free.R.id.list_view);

            // compat
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listView.setNestedScrollingEnabled(true);
            }

            // adapter
            adapter = new MediaAdapter((MainActivity) getActivity(), me.bellara.free.R.layout.recycler_media, feeds, listView);
            // Each call to setupList creates a new adapter over the same feeds list and installs
            // it, replacing any adapter set by an earlier call.
            listView.setAdapter(adapter);

            // listener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int ind, long l) {
                    DebugLog.log("check item index onItemClick () [" + ind + "] @" + getClass());
                    // ind is the adapter position; playMedia uses it both to index items and to
                    // locate the on-screen row view.
                    adapter.playMedia(ind);
                }
            });
            // A fresh ScrollListener starts its paging counters at zero, matching the feeds list
            // that setupList has just emptied.
            listView.setOnScrollListener(new ScrollListener());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one loaded page to feeds, then updates the adapter and stops the spinner. If any
     * value is not a FavoriteItem, the cast throws, the remaining rows are skipped and the spinner
     * keeps running.
     */
    private void onFeedsLoaded(HashMap<Integer, Object> mediaStar) {
        DebugLog.log("glanceStarDone () @" + getClass());

        try {
            List<Integer> inds = new ArrayList<>(mediaStar.keySet());
            // Keys are taken in descending order; for keys {0, 1, 2} the rows are appended as 2,
            // 1, 0.
            Collections.sort(inds, Collections.reverseOrder());

            for (Integer ind : inds) {
                FavoriteItem mediaItem = (FavoriteItem) mediaStar.get(ind);
                DebugLog.log("check data star #2 [" + mediaItem.star + "][" + mediaItem.type + "][" + mediaItem.link + "][" + mediaItem.name + "]");

                addFeed((FavoriteItem) mediaStar.get(ind));
            }

            // update adapter
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // update ui
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when feeds is empty, which loadMore treats as offset 0.
     */
    private FavoriteItem getLastFeed() {
        DebugLog.log("getLastFeed () @" + getClass());

        FavoriteItem feed = null;
        try {
            int ind = feeds.size();

            if (ind > 0) {
                feed = feeds.get(ind - 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return feed;
    }

    private void addFeed(FavoriteItem mediaItem) {
        DebugLog.log("addFeed () @" + getClass());

        try {
            feeds.add(mediaItem);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ind is the position captured when getView bound the row; the database delete matches on the
     * item's star value, not on that position.
     */
    private void removeStar(int ind, FavoriteItem mediaItem) {
        DebugLog.log("undoStar () @" + getClass());

        try {
            // The toast appears before the delete runs, whether or not the delete succeeds.
            Toast.makeText(getActivity().getApplicationContext(), getString(me.bellara.free.R.string.message_deleting), Toast.LENGTH_SHORT).show();
            // Opens the private database named "cube", creating it if absent. The DELETE removes
            // every row in table cube whose star equals this item's star.
            SQLiteDatabase database = getActivity().openOrCreateDatabase("cube", Context.MODE_PRIVATE, null);
            String query = "DELETE FROM cube WHERE star = " + mediaItem.star;
            // The database is closed after the delete even when it throws; the list is changed only
            // after the delete succeeds, because an exception skips the remove below.
            try {
                database.execSQL(query);
            } finally {
                database.close();
            }

            // update ui
            feeds.remove(ind);

            // update adapter
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets by rerunning setupList, which empties feeds, builds a new adapter and ScrollListener
     * and reattaches listeners; it loads nothing by itself.
     */
    public void clearList() {
        DebugLog.log("glanceClear () @" + getClass());

        try {
            setupList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to MainActivity; a failed cast or a detached fragment is caught and printed.
     */
    private void showInterstitial(Context context) {
        DebugLog.log("showInterstitial () @" + getClass());

        try {
            ((MainActivity) getActivity()).showInterstitial(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Endless-scroll trigger. With loading true, it waits for totalItemCount to exceed
     * previousTotal, which marks the last request as answered. After that it calls loadMore once
     * the remaining rows below the viewport drop to visibleThreshold or fewer, then sets loading
     * again. If a page adds no rows, the total never grows, so loading stays true and no further
     * page is requested.
     */
    public class ScrollListener implements AbsListView.OnScrollListener {

        public int visibleThreshold = 5;
        public int currentPage = 0;
        public int previousTotal = 0;
        /**
         * Starts true so nothing is requested until the first page from refreshFeeds raises the
         * total above 0.
         */
        public boolean loading = true;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            DebugLog.log("check data onScroll [" + firstVisibleItem + "][" + visibleItemCount + "][" + totalItemCount + "]");

            // First page: total 20 > previousTotal 0, so loading becomes false and previousTotal
            // becomes 20.
            if (loading && (totalItemCount > previousTotal)) {
                loading = false;
                previousTotal = totalItemCount;
                currentPage++;
            }

            // Example: total 20, 8 visible, so 20 - 8 = 12 <= firstVisibleItem + 5 holds once
            // firstVisibleItem reaches 7, and loadMore fires.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                DebugLog.log("check load more @" + getClass());
                loadMore();
                loading = true;
            }
        }
    }

    /**
     * ArrayAdapter over the fragment's feeds list. It binds each row's texts and buttons, and
     * handles row playback and download confirmation through the enclosing fragment's methods.
     */
    public class MediaAdapter extends ArrayAdapter<FavoriteItem> {

        public Context context;
        public int layoutResId;
        public List<FavoriteItem> items;

        public MediaAdapter(Context context, int layoutResId, List<FavoriteItem> items, ListView listview) {
            super(context, layoutResId, items);

            DebugLog.log("SearchResultAdapter () @" + getClass());

            try {
                this.context = context;
                this.layoutResId = layoutResId;
                this.items = items;

                // Assigns the enclosing fragment's listView field, not an adapter field;
                // getItemViewIfVisible reads that field.
                listView = listview;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Returns false only when the row is not on screen, and true otherwise, including when the
         * link is null or playback setup throws. The interstitial is requested before any of those
         * checks.
         */
        public boolean playMedia(int ind) {
            DebugLog.log("clickMedia () @" + getClass());

            try {
                showInterstitial(getActivity().getApplicationContext());

                final FavoriteItem item = items.get(ind);
                final View itemView = getItemViewIfVisible(ind);
                if (itemView == null) {
                    return false;
                }

                if (item.link == null) {
                    // A row without a link counts as handled but starts no playback, indicator or
                    // highlight.
                    return true;
                }

                ((MainActivity) getActivity()).showIndicator();
                Toast.makeText(getActivity().getApplicationContext(), me.bellara.free.R.string.message_loading_media, Toast.LENGTH_SHORT).show();

                try {
                    // briefly highlight the touched row
                    itemView.setBackgroundColor(getResources().getColor(me.bellara.free.R.color.media_list_highlight));
                    // The posted Runnable restores the plain background on the same captured view
                    // 1200 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            itemView.setBackgroundColor(getResources().getColor(me.bellara.free.R.color.media_list_background));
                        }
                    }, 1200);

                    // The item link is first turned into a download URL by ApiHelper, and that URL
                    // is passed to MediaUtils.resolvePlaybackUrl; only the resolved value is
                    // stored on the MediaItem.
                    String downloadUrl = ApiHelper.buildDownloadUrl(context, item.link);
                    String playbackUrl = MediaUtils.resolvePlaybackUrl(downloadUrl, context);
                    // strip the media file extension from the name
                    String name = item.name.replaceAll("(\\.mp.$)", "").replaceAll("(\\.mp..$)", "")
                            .replaceAll("(\\.m.a$)", "").replaceAll("(\\.avi$)", "").replaceAll("(\\.wav$)", "")
                            .replaceAll("(\\.wma$)", "").replaceAll("(\\.ogg$)", "").replaceAll("(\\.flac$)", "");

                    // Title and label both get the stripped name; for example "track.m4a" becomes
                    // "track" through the \.m.a$ pattern, and "track.mp3" becomes "track" through
                    // the first pattern.
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.title = name;
                    mediaItem.label = name;
                    mediaItem.url = playbackUrl;
                    DebugLog.log("touchPlay () @" + getClass());

                    try {
                        ((MainActivity) getActivity()).prepareMedia(mediaItem);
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
         * Maps an adapter position to its on-screen child. With first visible position 10 and 6
         * children, ind 12 gives child 2, while ind 9 or 16 gives null.
         */
        public View getItemViewIfVisible(int ind) {
            DebugLog.log("getItemViewIfVisible () @" + getClass());

            // position relative to the first visible row
            int actualInd = ind - listView.getFirstVisiblePosition();

            // check it
            if ((actualInd < 0) || (actualInd >= listView.getChildCount())) {
                return null;
            }

            return listView.getChildAt(actualInd);
        }

        /**
         * Reuses the recycled view when one is passed in. Click listeners are recreated on every
         * bind and capture this call's ind and mediaItem.
         */
        @Override
        public View getView(final int ind, View view, ViewGroup parent) {
            try {
                if (null == view) {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    view = layoutInflater.inflate(layoutResId, parent, false);
                }

                final FavoriteItem mediaItem = items.get(ind);

                // view element
                TextView txtMediaName = (TextView) ApiHelper.findView(view, me.bellara.free.R.id.media_name);
                TextView txtMediaSize = (TextView) ApiHelper.findView(view, me.bellara.free.R.id.media_size);
                TextView txtMediaDuration = (TextView) ApiHelper.findView(view, me.bellara.free.R.id.media_duration);

                Button btnStar = (Button) ApiHelper.findView(view, me.bellara.free.R.id.media_star);
                // Every row in this list gets the undo icon and the remove label.
                btnStar.setBackgroundResource(me.bellara.free.R.drawable.icon_120x120_undo);
                btnStar.setText(me.bellara.free.R.string.label_remove);
                btnStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DebugLog.log("check button undo [" + ind + "] @" + getClass());
                        // Removes by the position captured at bind time together with that row's
                        // item.
                        removeStar(ind, mediaItem);
                    }
                });

                Button btnDownload = (Button) ApiHelper.findView(view, me.bellara.free.R.id.media_download);
                btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DebugLog.log("check button save [" + ind + "] @" + getClass());
                        // Calls the adapter's own prepareMedia, which opens the download
                        // confirmation, not MainActivity's playback preparation.
                        prepareMedia(mediaItem);
                    }
                });

                // set text
                txtMediaName.setText(mediaItem.name);
                txtMediaSize.setText(mediaItem.size);
                txtMediaDuration.setText(mediaItem.duration);

                // set background by state
                if (MediaState.NORMAL == mediaItem.state) {
                    view.setBackgroundColor(getResources().getColor(me.bellara.free.R.color.media_list_background));
                }

                // State 1 gives the highlight color; NORMAL and 2 give the plain background; any
                // other state leaves whatever background the recycled view last had.
                if (1 == mediaItem.state) {
                    view.setBackgroundColor(getResources().getColor(me.bellara.free.R.color.media_list_highlight));
                }

                if (2 == mediaItem.state) {
                    view.setBackgroundColor(getResources().getColor(me.bellara.free.R.color.media_list_background));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return view;
        }

        /**
         * Starts the SharedApi service, passing the whole item under "downloadItem" and its url
         * under "REQUEST_URL", then shows a toast; the toast is shown regardless of what the
         * service later does.
         */
        public void downloadMedia(DownloadItem downloadItem) {
            DebugLog.log("downloadMedia () @" + getClass());

            try {
                Intent intent = new Intent(getActivity().getApplicationContext(), SharedApi.class);
                intent.putExtra("downloadItem", downloadItem);
                intent.putExtra("REQUEST_URL", downloadItem.url);

                getActivity().startService(intent);
                Toast.makeText(getActivity().getApplicationContext(), me.bellara.free.R.string.message_download, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Asks MainActivity to enable write permission. On Android M and later it stops with a
         * toast if the permission is not granted. Otherwise it shows a bottom-sheet dialog whose
         * single button starts the download; cancelling the dialog downloads nothing.
         */
        public void prepareMedia(final FavoriteItem mediaItem) {
            DebugLog.log("prepareMedia () @" + getClass());

            try {
                ((MainActivity) getActivity()).enableWritePermission();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!((MainActivity) getActivity()).getWritePermission()) {
                        Toast.makeText(getActivity().getApplicationContext(), getString(me.bellara.free.R.string.message_permission_disallowed), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // make the name safe for a file name and drop the extension
                final String safeName = mediaItem.name.replaceAll("[:\\\\/*?|<>]", "_");
                // Example: "a/b:c.mp3" becomes "a_b_c.mp3" and then "a_b_c"; only a trailing
                // ".mp3" is dropped, so "x.m4a" keeps its extension.
                final String fileName = safeName.replaceAll("\\.mp3$", "");

                CFAlertDialog.Builder builder = new CFAlertDialog.Builder(getActivity());
                builder.setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET);
                builder.setTextGravity(Gravity.CENTER_HORIZONTAL);
                builder.setTitle(getString(me.bellara.free.R.string.label_download_confirm));
                builder.setMessage(getString(me.bellara.free.R.string.message_download_confirm));

                builder.addButton(getString(me.bellara.free.R.string.label_neutral), -1, -1, CFAlertDialog.CFAlertActionStyle.DEFAULT, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DownloadItem downloadItem = new DownloadItem();
                        downloadItem.link = mediaItem.link;
                        downloadItem.fileName = fileName;
                        // The download URL is built when the button is pressed, from the link
                        // copied at that moment.
                        downloadItem.url = ApiHelper.buildDownloadUrl(context, downloadItem.link);
                        downloadMedia(downloadItem);
                        dialogInterface.dismiss();
                    }
                });

                builder.setCancelable(true);

                CFAlertDialog dialog = builder.create();
                ColorDrawable drawable = new ColorDrawable(Color.WHITE);
                // Alpha 232 of 255 makes the white sheet background slightly translucent.
                drawable.setAlpha(232);
                dialog.getWindow().setBackgroundDrawable(drawable);
                dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}

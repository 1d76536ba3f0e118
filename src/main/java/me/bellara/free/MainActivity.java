/*
 * Runs a two-page tabbed screen (search and favourites) with a bottom audio player bar, a banner
 * slot pinned under the content and a rotating interstitial. onCreate builds the views, registers
 * a broadcast receiver, creates the local "cube" table, then sets up tabs, the toolbar search
 * field and the storage permission; onResume refreshes the config, the ads and the banner.
 * Searches come either from the toolbar's editor action or from speech recognition (request 100),
 * and both end in performSearch. Playback runs prepareMedia, then onPrepared, then startPlay and
 * startExecutor, whose one-thread scheduler updates the seek bar every second until stopExecutor
 * shuts it down. Ad units are picked at random from comma-separated "platform:unit+option"
 * strings.
 */
package me.bellara.free;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import support.util.AppUtils;

import app.support.util.log.Logger;

import com.facebook.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import app.config.core.AdSlot;
import app.config.core.ConfigFetchThread;
import app.config.DebugLog;
import app.config.MainClickListener;
import app.config.SearchFragment;
import app.config.StarFragment;
import app.config.StarManager;
import app.config.media.MediaItem;
import app.config.media.MediaUtils;
import app.config.core.data.TabItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
  /**
   * Found in the layout during onCreate and handed to MediaUtils.getGoogleOAuth on every resume;
   * getOperatorWebView returns it to callers.
   */
  public WebView operatorWebView;

  public ViewPager viewPager;
  public TabLayout tabLayout;

  /**
   * The task and the executor are replaced together by startExecutor and cleared together by
   * stopExecutor, so both are null while no position timer runs.
   */
  public Runnable positionTask;
  public ScheduledExecutorService executor;

  /**
   * Created once in initMediaCube and reused for each item through reset and setDataSource;
   * onDestroy releases it and sets it to null, which startPlay and pausePlay check for.
   */
  public MediaPlayer mediaPlayer;
  public SeekBar seekBar;
  public TextView titleView;
  public TextView durationView;
  public TextView positionView;

  public LinearLayout bannerContainer;
  /**
   * Applied to the top and bottom of the banner container. showBanner adds it twice to the bottom
   * margin it reserves under the content.
   */
  public int bannerPadding = 10;
  /**
   * Fallback height in pixels when the banner view has not been measured yet. Example: getHeight()
   * returns 0, so showBanner uses 100 and reserves 2 * 10 + 100 = 120 px.
   */
  public int bannerDefaultHeight = 100;
  public View bannerView;
  /**
   * Set true only by the banner onLoaded callback and false on each new load or failure. onResume
   * uses it to choose between showing the existing banner again and requesting a new one.
   */
  public boolean bannerLoaded = false;

  public RelativeLayout outlineLayout;
  public LinearLayout contentLayout;

  /**
   * Kept as Object because showInterstitial tests it against two different interstitial classes
   * before calling show.
   */
  public Object interstitialAd;
  public boolean interstitialLoaded = false;

  public boolean writePermission = false;

  /**
   * These three fields are deadlines, not past times: each holds the millisecond clock value
   * before which its action is skipped. lastInterstitialTime starts one minute after construction,
   * so no interstitial can show during the first minute.
   */
  public long lastConfigTime = 0L;
  public long lastBackPress = 0L;
  public long lastInterstitialTime = System.currentTimeMillis() + 60000L;

  public QueryResultReceiver queryReceiver;

  /**
   * Holds the trimmed query from the toolbar field or the first speech result, set just before
   * performSearch runs.
   */
  public String searchWord;
  /**
   * Read by the tab listener to decide whether selecting the favourites tab reloads it; every tab
   * selection clears it again.
   */
  public boolean favoriteStatus;
  /**
   * True only while the user drags the seek bar, between onStartTrackingTouch and
   * onStopTrackingTouch.
   */
  public boolean seekTracking;
  /**
   * Milliseconds showBanner waits before the banner slides up.
   */
  public int showDelay = 250;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.logCall("onCreate () @", this.getClass());

    try {
      // Window features have to be requested before setContentView, which is why they come before
      // it.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

      this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      this.setContentView(R.layout.activity_main);

      this.outlineLayout = findViewById(R.id.layout_outline);
      // The banner container is built in code rather than taken from the layout. It stays
      // invisible until showBanner runs and is pinned to the bottom of the outline layout with a
      // height that wraps its content.
      this.bannerContainer = new LinearLayout(this);
      this.bannerContainer.setVisibility(View.INVISIBLE);
      this.bannerContainer.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.banner_background));
      this.bannerContainer.setOrientation(LinearLayout.VERTICAL);
      this.bannerContainer.setPadding(0, this.bannerPadding, 0, this.bannerPadding);

      RelativeLayout.LayoutParams bannerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      bannerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      this.outlineLayout.addView(this.bannerContainer, bannerLayout);

      this.queryReceiver = new QueryResultReceiver();
      // Receives the download service's "query_result" broadcasts; it must be unregistered in
      // onDestroy.
      this.registerReceiver(this.queryReceiver, new IntentFilter("query_result"));

      // The view lookups here and in initMediaCube only work after setContentView has inflated
      // activity_main.
      this.operatorWebView = findViewById(R.id.operator_webview);

      this.initMediaCube();

      DebugLog.log();

      try {
        // Database and table are both named "cube": an autoincrement "star" key plus text columns
        // for each saved item. IF NOT EXISTS makes later launches leave an existing table and its
        // rows alone. The handle is closed at once.
        SQLiteDatabase db = this.openOrCreateDatabase("cube", MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS cube (star INTEGER PRIMARY KEY AUTOINCREMENT, guno INTEGER, guid VARCHAR(256), name VARCHAR(256), link VARCHAR(256), text VARCHAR(256), title VARCHAR(256), author VARCHAR(256), thumbUrl VARCHAR(256), size VARCHAR(256), duration VARCHAR(256) );");
        db.close();
      } catch(Exception se) {
        se.printStackTrace();
      }

      DebugLog.log();

      // This step has its own try, so a failure while building the tabs still lets the toolbar,
      // the floating button and the permission request run.
      try {
        this.addDefaultTabs();
      } catch(Exception ae) {
        ae.printStackTrace();
      }

      this.initActionBar();

      DebugLog.log();

      try {
        FloatingActionButton floatingBtn = findViewById(R.id.fab_menu);
        // The floating button's click handling is given the activity itself.
        floatingBtn.setOnClickListener(new MainClickListener(MainActivity.this));
      } catch(Exception ae) {
        ae.printStackTrace();
      }

      // When the permission is missing this opens the system dialog; the answer comes back in
      // onRequestPermissionsResult with request code 1.
      this.enableWritePermission();

    } catch(Exception e) {
      // An exception from a step outside the inner try blocks skips every setup step after it.
      e.printStackTrace();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger.logCall("onResume () @", this.getClass());
    try {
      // The OAuth step runs on every resume, unlike loadConfig below, which skips calls less than
      // 30 seconds apart.
      MediaUtils.getGoogleOAuth(this.getApplicationContext(), this.operatorWebView);
      this.loadConfig(this.getApplicationContext());
      this.loadInterstitial(this.getApplicationContext());
      // A banner that loaded earlier is shown again, for example after onStop hid it. Without a
      // loaded banner a new one is requested.
      if (this.bannerLoaded && null != this.bannerView) {
        this.showBanner();
      }
      if (!this.bannerLoaded) {
        this.loadBanner(this.getApplicationContext());
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    Logger.logCall("onPause () @", this.getClass());
  }

  @Override
  public void onStop() {
    super.onStop();
    Logger.logCall("onStop () @", this.getClass());
    try {
      // hideBanner drops the reserved content margin and hides the container. bannerLoaded stays
      // true, so the next onResume shows the same banner again.
      this.hideBanner();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.logCall("onDestroy () @", this.getClass());
    // The position timer is shut down with the screen.
    this.stopExecutor();
    try {
      // stop before release puts the player into a final state. Setting the field to null keeps
      // the null checks in startPlay and pausePlay from touching a released player.
      if(null != this.mediaPlayer) {
        this.mediaPlayer.stop();
        this.mediaPlayer.release();
        this.mediaPlayer = null;
      }
      this.unregisterReceiver(this.queryReceiver);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onBackPressed() {
    Logger.logCall("onBackPressed () @", this.getClass());
    try {
      // The first press sets a 2-second deadline and shows a hint, and a second press before it
      // passes calls AppExit.exit(). Example: a press at t = 10000 sets 12000; a press at 11500
      // exits, while a press at 12500 sets a new deadline. super.onBackPressed is never called
      // here.
      if(System.currentTimeMillis() > this.lastBackPress) {
        this.lastBackPress = System.currentTimeMillis() + 2000;
        Toast.makeText(this, R.string.message_quitback, Toast.LENGTH_SHORT).show();
      } else if(System.currentTimeMillis() <= this.lastBackPress) {
        AppExit.exit();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.logCall("onActivityResult () @", this.getClass());
    switch(requestCode) {
      // Request code 100 matches the one promptSpeechInput uses.
      case 100: {
        if (resultCode == RESULT_OK && null != data) {
          try {
            EditText searchText = this.findViewById(R.id.search_text);
            // The recognizer sorts EXTRA_RESULTS with the most likely transcription first, so only
            // index 0 is used. It is written into the toolbar field, so the field shows what will
            // be searched.
            List<String> speechResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            searchWord = speechResults.get(0);
            searchText.setText(searchWord);
            // An empty transcription updates the field but starts no search.
            if (!searchWord.isEmpty()) {
              this.performSearch();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    String message = "";
    Logger.logCall("onRequestPermissionsResult () @", this.getClass());
    switch (requestCode) {
      // Request code 1 matches enableWritePermission. An empty results array, which the system
      // delivers when the dialog is cancelled, is treated as a denial.
      case 1: {
        try {
          if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            writePermission = true;
            message = this.getString(R.string.message_permission_allowed);
          } else {
            writePermission = false;
            message = this.getString(R.string.message_permission_disallowed);
          }
          Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } break;
    }
  }

  public final void loadConfig(Context context) {
    DebugLog.log();

    // Throttle: the deadline moves 30 seconds ahead before the thread starts, so a failing start
    // also waits the full 30 seconds before the next try.
    if (System.currentTimeMillis() > this.lastConfigTime) {
      this.lastConfigTime = System.currentTimeMillis() + 30000;
      try {
        StarManager starManager = new StarManager();
        try {
          // The fetch runs on its own thread with a new StarManager, so the UI thread does not
          // wait for it.
          ConfigFetchThread fetchThread = new ConfigFetchThread(starManager, context);
          fetchThread.start();
        } catch (Exception ce) {
          ce.printStackTrace();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public final void loadBanner(final Context context) {
    Logger.logCall("rotateBanner () @", this.getClass());
    try {
      // The previous banner is hidden and taken out of the container before a new one is built, so
      // the container never holds two banners.
      this.hideBanner();
      this.bannerLoaded = false;
      if(null != this.bannerView) {
        this.bannerContainer.removeView(this.bannerView);
      }
      AdSlot adSlot = new AdSlot();
      adSlot.testEnabled = false;
      adSlot.testDeviceId = "YOUR_TEST_DEVICE_ID";
      adSlot.secondaryTestEnabled = false;
      adSlot.secondaryTestDeviceId = "YOUR_TEST_DEVICE_HASH";
      AdSlot.AdCallback adCallback = new AdSlot.AdCallback() {
        @Override public void onLoaded() {
          Logger.logCall("onLoaded () @", this.getClass());
          // The view is added only when it has no parent, because adding a view that already has
          // one throws IllegalStateException.
          if(null == bannerView.getParent()) {
            bannerContainer.addView(bannerView);
          }
          bannerLoaded = true;
          // showBanner is posted 640 ms later rather than called here; it reads
          // bannerView.getHeight(), which stays 0 until the view has been laid out.
          Handler hide = new Handler();
          hide.postDelayed(new Runnable() {
            @Override
            public void run() {
              MainActivity.this.showBanner();
            }
          }, 640);
        }
        @Override public void onFailed() {
          Logger.logCall("onFailed () @", this.getClass());
          // On failure the view leaves the container and bannerLoaded goes false, so the next
          // onResume requests a banner again.
          if(null != bannerView) {
            bannerContainer.removeView(bannerView);
          }
          bannerLoaded = false;
          hideBanner();
        }
        @Override public void onClosed() { Logger.logCall("onClosed () @", this.getClass()); }
      };
      adSlot.callback = adCallback;

      String adPlatform = "";
      String frontValue = "";
      String frontUnits = null;
      // A "banner-front" value in the app's preferences overrides the bundled
      // R.string.banner_front default.
      SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPreferenceName(context.getPackageName()), Context.MODE_PRIVATE);
      frontValue = prefs.getString("banner-front", null);
      if (null == frontValue) {
        frontValue = context.getString(R.string.banner_front);
      }
      if (frontValue.contains(",")) {
        // Picks one entry at random. Example: "a:1,b:2,c:3" has 3 entries, Math.random() * 3 lies
        // in [0, 3), and floor gives 0, 1 or 2 with equal chance; Math.random() stays below 1, so
        // the index never reaches the length.
        double arrayRate = Math.random() * frontValue.split(",").length;
        frontUnits = frontValue.split(",")[(int) Math.floor(arrayRate)].trim();
      } else {
        frontUnits = frontValue;
      }
      String frontRest = "";
      if (frontUnits.contains(":")) {
        // The limit of 2 splits only at the first colon, so "p:x:y" gives platform "p" and rest
        // "x:y". An entry without a colon leaves both parts empty.
        String[] parts = frontUnits.split(":", 2);
        adPlatform = parts[0].trim();
        frontRest = parts[1].trim();
      }

      boolean frontStatus = false;
      // A banner is created only when both the platform and the unit part are non-empty; otherwise
      // the container stays hidden.
      if (!"".equals(adPlatform) && !"".equals(frontRest)) {
        frontStatus = true;
      } else {
        frontStatus = false;
      }
      String frontUnitId = "";
      // without a "+" part the option keeps the whole unit value
      String frontOption = frontRest;
      try {
        frontUnitId = frontRest;
        // The plus sign is escaped because split takes a regex. "unit+opt" gives id "unit" and
        // option "opt". Without a "+", chunks has one element and chunks[1] throws; the catch runs
        // after frontUnitId is already set to the trimmed unit.
        String chunks[] = frontRest.split("\\+");
        frontUnitId = chunks[0].trim();
        frontOption = chunks[1].trim();
      } catch(Exception e) {
        e.printStackTrace();
      }

      if (frontStatus) {
        this.bannerView = adSlot.createBanner(context, adPlatform, frontUnitId, frontOption);
      } else {
        hideBanner();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public final void loadInterstitial(final Context context) {
    Logger.logCall("rotateInterstitial () @", this.getClass());
    try {
      String frontUnits = "";
      // Any earlier ad object is dropped before the new request, so showInterstitial cannot show a
      // stale one while the new one loads.
      this.interstitialLoaded = false;
      if (null != this.interstitialAd) {
        this.interstitialAd = null;
      }
      AdSlot adSlot = new AdSlot();
      adSlot.testEnabled = false;
      adSlot.testDeviceId = "YOUR_TEST_DEVICE_ID";
      adSlot.secondaryTestEnabled = false;
      adSlot.secondaryTestDeviceId = "YOUR_TEST_DEVICE_HASH";
      AdSlot.AdCallback adCallback = new AdSlot.AdCallback() {
        @Override
        public void onLoaded() {
          Logger.logCall("onLoaded () @", this.getClass());
          interstitialLoaded = true;
        }
        @Override
        public void onFailed() {
          Logger.logCall("onFailed () @", this.getClass());
          interstitialLoaded = false;
        }
        @Override
        public void onClosed() {
          Logger.logCall("onClosed () @", this.getClass());
          interstitialAd = null;
          interstitialLoaded = false;
          loadInterstitial(getApplicationContext());
        }
      };
      adSlot.callback = adCallback;

      String adPlatform = "";
      String frontValue = "";
      // Unlike loadBanner, the unit list comes only from the resource string, with no preference
      // override. The parsing below follows the same rules as the banner's.
      frontValue = context.getString(R.string.interstitial_front);
      if (frontValue.contains(",")) {
        double arrayRate = Math.random() * frontValue.split(",").length;
        frontUnits = frontValue.split(",")[(int) Math.floor(arrayRate)].trim();
      } else {
        frontUnits = frontValue;
      }
      String frontRest = "";
      if (frontUnits.contains(":")) {
        String[] parts = frontUnits.split(":", 2);
        adPlatform = parts[0].trim();
        frontRest = parts[1].trim();
      }

      boolean frontStatus = false;
      if (!"".equals(adPlatform) && !"".equals(frontRest)) {
        frontStatus = true;
      } else {
        frontStatus = false;
      }
      String frontUnitId = "";
      // without a "+" part the option keeps the whole unit value
      String frontOption = frontRest;
      try {
        frontUnitId = frontRest;
        String chunks[] = frontRest.split("\\+");
        frontUnitId = chunks[0].trim();
        frontOption = chunks[1].trim();
      } catch(Exception e) {
        e.printStackTrace();
      }

      if (frontStatus) {
        this.interstitialAd = adSlot.createInterstitial(context, adPlatform, frontUnitId, frontOption);
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public void showInterstitial(Context context) {
    DebugLog.log();
    String pref = "interstitial-frequency";
    int frequency = 0;
    int frequencyIdx = -1;
    boolean displaying = false;
    // Only one attempt per 60 seconds. The deadline moves ahead before the random roll, so an
    // attempt that the roll skips also waits the full minute.
    if (System.currentTimeMillis() > this.lastInterstitialTime) {
      this.lastInterstitialTime = System.currentTimeMillis() + 60000;
      try {
        String prefs = AppUtils.getPreferenceName(context.getPackageName());
        // "interstitial-frequency" defaults to 1, and a value of 1 or less always passes.
        // Otherwise an index in [0, frequency) is drawn and passes when it is at least 1. Example:
        // frequency 4 draws 0 to 3 and passes for 1, 2 or 3, so three tries in four.
        frequency = context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getInt(pref, 1);
        double frequIdx = Math.random() * frequency;
        frequencyIdx = (int) Math.floor(frequIdx);
        displaying = false;
        if (1 >= frequency) {
          displaying = true;
        } else if (1 <= frequencyIdx) {
          displaying = true;
        }
        if (!displaying) return;
        // Nothing shows until the load callback has set interstitialLoaded.
        if (this.interstitialLoaded && null != this.interstitialAd) {
          Object interstitialad = this.interstitialAd;
          if (null != interstitialad) {
            // The object is checked against each of the two interstitial classes, and show is
            // called on whichever one it matches.
            if (InterstitialAd.class.isInstance(interstitialad)) {
              ((InterstitialAd) interstitialad).show();
            }
            if (com.google.android.gms.ads.InterstitialAd.class.isInstance(interstitialad)) {
              ((com.google.android.gms.ads.InterstitialAd) interstitialad).show();
            }
          }
        }
      } catch (Exception ae) {
        ae.printStackTrace();
      }
    }
  }

  public WebView getOperatorWebView() {
    Logger.logCall("getOperatorView () @", this.getClass());
    return this.operatorWebView;
  }

  public final void initActionBar() {
    Logger.logCall("initActionBar () @", this.getClass());
    try {
      Toolbar toolbar = this.findViewById(R.id.controll_toolbar);
      // Zeroing the padding and content insets lets the custom view span the whole toolbar width.
      // It replaces the title, which is turned off.
      toolbar.setPadding(0, 0, 0, 0);
      toolbar.setContentInsetsAbsolute(0, 0);
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      getSupportActionBar().setDisplayShowCustomEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(false);
      getSupportActionBar().setCustomView(R.layout.toolbar_search);
      final EditText searchText = this.findViewById(R.id.search_text);
      searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
          DebugLog.log();
          // Only the Send and Search keyboard actions run a search, and they return true to
          // consume the event. Any other action returns false, so the default handling still
          // applies.
          if (EditorInfo.IME_ACTION_SEND == actionId || EditorInfo.IME_ACTION_SEARCH == actionId) {
            MainActivity.this.hideKeyboard(view);
            MainActivity.this.searchWord = searchText.getText().toString().trim();
            if (!MainActivity.this.searchWord.isEmpty()) {
              MainActivity.this.performSearch();
            }
            return true;
          }
          return false;
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void initMediaCube() {
    Logger.logCall("initMediaCube () @", this.getClass());
    try {
      LinearLayout cubeLayout = this.findViewById(R.id.control_layout);
      this.mediaPlayer = new MediaPlayer();
      // STREAM_MUSIC ties playback volume to the media volume control.
      this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          try {
            mp.stop();
            mp.reset();
          } catch (Exception e) {
            e.printStackTrace();
          }
          Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.message_retried), Toast.LENGTH_SHORT).show();
          return true;
        }
      });
      this.mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
        @Override public void onBufferingUpdate(MediaPlayer mp, int percent) { }
      });

      this.seekBar = this.findViewById(R.id.control_seekbar);
      this.titleView = this.findViewById(R.id.mediacube_title);
      // setSelected(true) is what lets a marquee-ellipsized TextView scroll its text.
      this.titleView.setSelected(true);
      this.titleView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          togglePlayback();
        }
      });

      this.durationView = this.findViewById(R.id.mediacube_duration);
      this.positionView = this.findViewById(R.id.mediacube_position);

      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        // progress keeps the last position the user dragged to. The two colours are read once when
        // the listener is built, so they can be restored after a drag.
        public int progress = 0;
        public final int durationColor = durationView.getCurrentTextColor();
        public final int positionColor = positionView.getCurrentTextColor();
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags store progress and switch to the active colours. The timer's
          // setProgress calls from updateSeekPosition still update the position text below.
          if(fromUser) {
            this.progress = progress;
            durationView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.mediacube_duration_active));
            positionView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.mediacube_position_active));
          }
          positionView.setText(c.f.c.j.ApiHelper.formatDuration(progress));
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          seekTracking = true;
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          if (seekTracking) {
            durationView.setTextColor(durationColor);
            positionView.setTextColor(positionColor);
          }
          seekTracking = false;
          // The player jumps only when the finger lifts, not on every change during the drag.
          mediaPlayer.seekTo(this.progress);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void enableWritePermission() {
    Logger.logCall("enableWritePermission () @", this.getClass());
    try {
      // Runtime permission checks exist only from API 23; older versions grant at install time.
      if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
        // When the permission is already granted the flag is set here; otherwise it is set later
        // in onRequestPermissionsResult.
        if (PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          this.writePermission = true;
        } else {
          ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        }
      } else {
        this.writePermission = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void promptSpeechInput() {
    DebugLog.log();
    // Free-form model in the default locale. The result comes back to onActivityResult under
    // request code 100.
    Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
    try {
      this.startActivityForResult(speechIntent, 100);
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(this.getApplicationContext(), getString(R.string.message_speech_not_supported), Toast.LENGTH_SHORT).show();
    }
  }

  public void prepareMedia(MediaItem item) {
    Logger.logCall("updateMediaCube () @", this.getClass());
    try {
      this.titleView.setText(item.title);
      try {
        // reset returns the player to the Idle state that setDataSource requires. The calls share
        // one try, and any exception from them is only logged.
        this.mediaPlayer.pause();
        this.mediaPlayer.stop();
        this.mediaPlayer.reset();
      } catch (Exception e) {
        e.printStackTrace();
      }
      String mediaUrl = item.url;
      this.mediaPlayer.setDataSource(mediaUrl);
      // When an item ends, stopPlay runs and the position timer is stopped 640 ms later through
      // scheduleStopExecutor.
      this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          Logger.logCall("onCompletion @", this.getClass());
          MainActivity.this.stopPlay();
          MainActivity.this.scheduleStopExecutor();
        }
      });
      this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          DebugLog.log();
          // The seek bar's maximum is the duration in milliseconds, so its progress values are
          // playback positions in milliseconds.
          int mediaDuration = mp.getDuration();
          MainActivity.this.seekBar.setMax(mediaDuration);
          MainActivity.this.durationView.setText(c.f.c.j.ApiHelper.formatDuration(mediaDuration));
          MainActivity.this.startPlay();
          MainActivity.this.startExecutor();
        }
      });
      // prepareAsync returns at once; playback and the timer start only when onPrepared fires.
      this.mediaPlayer.prepareAsync();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public final void performSearch() {
    Logger.logCall("glanceSearch () @", this.getClass());
    try {
      // Page 0 is the search page. Only fragments that are currently added are told to reload.
      this.viewPager.setCurrentItem(0);
      List<Fragment> fragList = this.getSupportFragmentManager().getFragments();
      for (Fragment frag : fragList) {
        if (SearchFragment.class.isInstance(frag) && frag.isAdded()) {
          SearchFragment sFragment = ((SearchFragment) frag);
          sFragment.reloadFeed();
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public final void addDefaultTabs() {
    Logger.logCall("glanceTabsDone () @", this.getClass());
    try {
      // The order matters: search first, then favourites, which matches getItem (position 0 is
      // SearchFragment) and the icon order in getTabIcons. initTabs has to run after both are
      // added, because it copies the titles once.
      TabItem searchTab = new TabItem();
      searchTab.title = this.getString(R.string.tabs_search);
      this.addTabs(searchTab);
      TabItem favoriteTab = new TabItem();
      favoriteTab.title = this.getString(R.string.tabs_favorites);
      this.addTabs(favoriteTab);
      this.initTabs();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void initTabs() {
    Logger.logCall("initTabs () @", this.getClass());
    try {
      // Both lists are copied once here. The adapter's page count is the number of titles, so tabs
      // added after this call do not create pages.
      final List<String> titles = this.getTabTitles();
      final List<Integer> icons = this.getTabIcons();
      this.tabLayout = this.findViewById(R.id.controll_tabs);
      this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
          DebugLog.log();
          // The favourites tab at index 1 reloads only while favoriteStatus is true. Any tab
          // selection clears the flag afterwards.
          if (1 == tab.getPosition() && isFavorite()) {
            MainActivity.this.refreshFavorites();
          }
          MainActivity.this.setFavoriteStatus(false);
        }
        @Override
        public void onTabUnselected(TabLayout.Tab tab) { }
        @Override
        public void onTabReselected(TabLayout.Tab tab) { }
      });
      this.viewPager = this.findViewById(R.id.content_pages);
      // With this behaviour only the visible page's fragment reaches the resumed state.
      FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(this.getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        @Override
        public int getCount() {
          return titles.size();
        }
        @Override
        public Fragment getItem(int position) {
          // Position 0 gives a SearchFragment and any other position gives a StarFragment.
          return 0 == position ? new SearchFragment() : new StarFragment();
        }
        @Override
        public CharSequence getPageTitle(int position) {
          return titles.get(position);
        }
      };
      this.viewPager.setAdapter(pagerAdapter);
      // setupWithViewPager rebuilds the tabs from the adapter's titles, so the icons can only be
      // set after it.
      this.tabLayout.setupWithViewPager(viewPager);
      int tabIndex = 0;
      // Icon i goes to tab i. If there are more icons than tabs, getTabAt returns null and the
      // exception ends the loop through the catch.
      for (Integer icon : icons) {
        this.tabLayout.getTabAt(tabIndex).setIcon(this.getResources().getDrawable(icon));
        tabIndex = tabIndex + 1;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void hideKeyboard(View view) {
    Logger.logCall("hideKeyboard () @", this.getClass());
    try {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (null != imm) {
        // Hiding needs the window token of a view that is attached to the window, here the view
        // that sent the editor action.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void refreshFavorites() {
    Logger.logCall("glanceStar () @", this.getClass());
    try {
      List<Fragment> fragList = this.getSupportFragmentManager().getFragments();
      for (Fragment frag : fragList) {
        if(StarFragment.class.isInstance(frag) && frag.isAdded()) {
          StarFragment starFrag = (StarFragment) frag;
          DebugLog.log();
          // Each added favourites fragment first empties its list and then loads its feeds again.
          starFrag.clearList();
          starFrag.refreshFeeds();
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public final void startExecutor() {
    Logger.logCall("startExecutor () @", this.getClass());
    try {
      // Any earlier scheduler is shut down before a new one is made, so repeated calls from
      // onPrepared and togglePlayback leave one timer.
      if (null != this.executor) {
        this.executor.shutdownNow();
      }
      this.executor = null;
      this.positionTask = null;
      this.executor = Executors.newSingleThreadScheduledExecutor();
      this.positionTask = new UpdatePositionTask();
      // The first update runs at once and later ones every 1000 ms, on the scheduler's thread
      // rather than the UI thread.
      this.executor.scheduleAtFixedRate(this.positionTask, 0, 1000, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void stopExecutor() {
    Logger.logCall("stopExecutor () @", this.getClass());
    try {
      if (null != this.executor) {
        // shutdownNow cancels the pending periodic run and interrupts one that is in progress.
        this.executor.shutdownNow();
      }
      this.executor = null;
      this.positionTask = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void scheduleStopExecutor() {
    Logger.logCall("stopHandlerExecutor () @", this.getClass());
    try {
      Handler hide = new Handler();
      // The stop runs 640 ms after the call and acts on whichever executor is current at that
      // moment.
      hide.postDelayed(new Runnable() {
        @Override
        public void run() {
          MainActivity.this.stopExecutor();
        }
      }, 640);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void togglePlayback() {
    Logger.logCall("togglePlay () @", this.getClass());
    try {
      // Not playing covers both paused and finished; starting again also restarts the one-second
      // position timer.
      if(this.mediaPlayer.isPlaying()) {
        this.pausePlay();
      } else {
        this.startPlay();
        this.startExecutor();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public void showIndicator() {
    Logger.logCall("rotateIndicator () @", this.getClass());
    DebugLog.log();
    try {
      ProgressBar spinBar = this.findViewById(R.id.indicator);
      spinBar.setVisibility(View.VISIBLE);
      Handler hide = new Handler();
      // The spinner hides itself after 3200 ms, whether or not the work it marks has finished.
      hide.postDelayed(new Runnable() {
        @Override
        public void run() {
          MainActivity.this.hideIndicator();
        }
      }, 3200);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public final void hideIndicator() {
    DebugLog.log();
    ProgressBar spinBar = this.findViewById(R.id.indicator);
    spinBar.setVisibility(View.INVISIBLE);
  }

  public final void showBanner() {
    Logger.logCall("showBanner () @", this.getClass());
    try {
      // Example: a banner measured at 50 px gives a bottom margin of 2 * 10 + 50 = 70 px, so the
      // content ends above the banner container.
      int bannerHeight = this.bannerView.getHeight();
      if (1 > bannerHeight) {
        bannerHeight = this.bannerDefaultHeight;
      }
      int bannerMargin = 0;
      if (0 < bannerHeight) {
        bannerMargin = (2 * this.bannerPadding) + bannerHeight;
      }
      this.contentLayout = findViewById(R.id.layout_content);
      RelativeLayout.LayoutParams dragLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      dragLayout.setMargins(0, 0, 0, bannerMargin);
      this.contentLayout.setLayoutParams(dragLayout);
      // The banner first moves below its resting place, by its height plus 2 * 100 px. After
      // showDelay ms it slides back to 0 and fades to full opacity over 520 ms.
      bannerView.setY(bannerView.getHeight() + (2 * this.bannerDefaultHeight));
      this.bannerContainer.setVisibility(View.VISIBLE);
      bannerView.animate().translationY(bannerView.getHeight() + (2 * this.bannerDefaultHeight));
      Handler hide = new Handler();
      hide.postDelayed(new Runnable() {
        @Override
        public void run() {
          bannerView.animate().alpha(1.f).translationY(0.f).setDuration(520).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
              super.onAnimationEnd(animator);
            }
          });
        }
      }, showDelay);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public final void hideBanner() {
    Logger.logCall("hideBanner () @", this.getClass());
    try {
      this.contentLayout = findViewById(R.id.layout_content);
      RelativeLayout.LayoutParams dragLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      // Zero margins let the content fill the outline layout again while the container is hidden.
      dragLayout.setMargins(0, 0, 0, 0);
      this.contentLayout.setLayoutParams(dragLayout);
      this.bannerContainer.setVisibility(View.INVISIBLE);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public final void addTabs(TabItem tab) {
    Logger.logCall("addTabs () @", this.getClass());
    try {
      // Tabs are only kept in the list; they appear on screen only through a later initTabs call.
      this.tabs.add(tab);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void startPlay() {
    Logger.logCall("startPlay () @", this.getClass());
    try {
      // After onDestroy has released and nulled the player, this does nothing.
      if (null != this.mediaPlayer) {
        this.mediaPlayer.start();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  private void pausePlay() {
    DebugLog.log();
    try {
      if (null != this.mediaPlayer) {
        this.mediaPlayer.pause();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The position timer stops with the pause, so the seek bar freezes at the paused position.
    this.stopExecutor();
  }

  public final void stopPlay() {
    Logger.logCall("stopPlay () @", this.getClass());
  }

  public String getSearchWord() {
    DebugLog.log();
    // Reads the toolbar field at call time, trimmed, so it can differ from searchWord after the
    // user edits the text without submitting.
    return ((EditText) findViewById(R.id.search_text)).getText().toString().trim();
  }

  public final List<Integer> getTabIcons() {
    DebugLog.log();
    List<Integer> tabIcons = new ArrayList<Integer>();
    try {
      // The order must match the tab order built in addDefaultTabs: search, then favourites.
      tabIcons.add(R.drawable.icon_64x64_search_white);
      tabIcons.add(R.drawable.icon_64x64_star_white);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return tabIcons;
  }

  public final List<String> getTabTitles() {
    DebugLog.log();
    List<String> tabTitles = new ArrayList<>();
    try {
      // Titles follow the order in which addTabs received the tabs.
      for(TabItem tab : this.tabs) {
        tabTitles.add(tab.title);
      }
    } catch(Exception ae) {
      ae.printStackTrace();
    }
    return tabTitles;
  }

  public void setFavoriteStatus(boolean status) {
    Logger.logCall("getFavoriteStatus () @", this.getClass());
    // A true value makes the next tab selection reload the favourites page when that tab is index
    // 1.
    this.favoriteStatus = status;
  }

  public boolean isFavorite() {
    Logger.logCall("getFavoriteStatus () @", this.getClass());
    return this.favoriteStatus;
  }

  public boolean getWritePermission() {
    Logger.logCall("getWritePermission () @", this.getClass());
    return this.writePermission;
  }

  /**
   * Scheduled by startExecutor at a fixed one-second rate.
   */
  public class UpdatePositionTask implements Runnable {
    @Override
    public void run() {
      // All exceptions are caught, because an exception escaping a fixed-rate task cancels every
      // later run.
      try {
        DebugLog.log();
        MainActivity.this.updateSeekPosition();
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  public final void updateSeekPosition() {
    Logger.logCall("updateSeekPosition () @", this.getClass());
    try {
      // The position is in milliseconds, the same unit as the seek bar maximum set in onPrepared.
      int currentPosition = this.mediaPlayer.getCurrentPosition();
      this.seekBar.setProgress(currentPosition);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Registered in onCreate for the "query_result" action and unregistered in onDestroy.
   */
  public class QueryResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      DebugLog.log();
      try {
        // The extra has the same name as the action. The null check comes first because switching
        // on a null String throws.
        if (null != intent.getStringExtra("query_result")) {
          String message = "";
          switch (intent.getStringExtra("query_result")) {
            case "OAUTH_ERROR":
              message = getString(R.string.massage_oauth_failed);
              break;
            case "time_out":
              message = getString(R.string.message_server_timeout);
              break;
            // Results other than the two known codes are ignored, with no toast.
            default:
              return;
          }
          Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Filled by addTabs, in the order the tabs are added, and read by getTabTitles.
   */
  public List<TabItem> tabs;
  /**
   * The system creates the activity with this no-argument constructor, so these fields are already
   * set before onCreate runs.
   */
  public MainActivity() {
    super();
    this.searchWord = "";
    this.tabs = new ArrayList<TabItem>();
    this.favoriteStatus = false;
    this.seekTracking = false;
  }

}

package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import support.util.AppUtils;

import app.config.media.FavoriteItem;

import app.support.util.log.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class StarManager {
    public StarCallback callback;

    /**
     * Starts a new thread on every call and returns at once; results arrive later through callback
     * on the main thread, never as a return value. rows caps the result count and prevStar > 0
     * asks for the page below that star value.
     */
    public void loadStarsInBackground(final Context context, final int rows, final int prevStar) {
        Logger.debug("rotateStar () @", StarManager.class);
        try {
            Thread thread;
            thread = new Thread() {
                public void run() {
                    doStar(context, rows, prevStar);
                }
            };
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the star query on the calling thread and prints any exception instead of rethrowing it,
     * so a failed load simply never reaches the callback.
     */
    public final void doStar(final Context context, final int rows, final int prevStar) {
        Logger.debug("doStar () @", StarManager.class);
        try {
            doStarDone(context, rows, prevStar);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throttles the remote config fetch. It records install-date on first run and skips the
     * request until config-idle seconds have passed since config-date, the last stored config.
     */
    public final void checkConfig(final Context context) {
        Logger.debug("doConfig () @", StarManager.class);
        try {
            String packageName = context.getPackageName();
            String preference = AppUtils.getPreferenceName(packageName);
            final SharedPreferences prefs = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
            Date nowDate = new Date();
            String nowStr;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // install-date is written once and never overwritten here, so later runs keep the
            // first recorded time.
            String insDateStr = prefs.getString("install-date", null);
            if (insDateStr == null) {
                nowStr = sdf.format(nowDate);
                insDateStr = nowStr;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("install-date", nowStr);
                editor.commit();
            }
            Date insDate = sdf.parse(insDateStr);
            String lastDateStr = prefs.getString("config-date", null);
            boolean firstCheck = false;
            // A missing config-date marks the first run, which fetches whatever the elapsed time.
            // It is not stored here, so a first fetch that fails is retried on the next call.
            if (lastDateStr == null) {
                firstCheck = true;
                nowStr = sdf.format(nowDate);
                lastDateStr = nowStr;
            }
            Date lastDate = sdf.parse(lastDateStr);
            int timeSet = 0;
            int idle = prefs.getInt("config-idle", 0);
            // A stored idle below 1, including the 0 returned when the key is missing, falls back
            // to 86400 seconds (one day) and is persisted.
            if (1 > idle) {
                idle = 86400;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("config-idle", idle);
                editor.commit();
            }
            // Math.abs treats a clock set backwards the same as one set forwards. For example, a
            // config-date 3 hours ahead of now still counts as 10800000 ms elapsed.
            long diff = Math.abs(nowDate.getTime() - lastDate.getTime());
            // idle is in seconds and diff in milliseconds. idle * 1000 is int arithmetic, so an
            // idle above 2147483 seconds overflows before the comparison.
            int diff2 = idle * 1000;
            if (diff2 > diff) {
                timeSet = 1;
            }
            // The first run always fetches, whatever the elapsed time.
            if (firstCheck) {
                timeSet = 0;
            }
            // skip the fetch while the idle period since the last config has not passed
            if (timeSet == 1) {
                return;
            }
            // The network request runs off the caller's thread, and any failure is only printed.
            // Only doConfigDone advances config-date, so a failed request is retried on the next
            // call.
            Thread thread = new Thread() {
                public void run() {
                    try {
                        String mode = "get-config";
                        String urlAdr = AppUtils.getSetting(context, "config-url", me.bellara.free.R.string.config_url) + mode;
                        String packageName = context.getPackageName();
                        String data = AppUtils.requestUrl(urlAdr, packageName);
                        doConfigDone(context, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads up to rows entries from the cube table ordered by star descending. The caller must not
     * be on the main thread; the map is delivered through callback on the main looper.
     */
    public final void doStarDone(final Context context, final int rows, final int prevStar) {
        Logger.debug("doStarDone () @", StarManager.class);
        try {
            // The database is opened and closed on every call. An exception before mDB.close()
            // leaves it open and skips the callback.
            SQLiteDatabase mDB = context.openOrCreateDatabase("cube", Context.MODE_PRIVATE, null);
            // rows and prevStar are ints concatenated into the SQL, so only numeric text can enter
            // the query.
            String query = "SELECT * FROM cube ORDER BY star DESC LIMIT 0, " + rows;
            if (prevStar > 0) {
                // Keyset paging: pass the lowest star from the previous page as prevStar to get
                // the next rows below it. Rows that share that star value are skipped.
                query = "SELECT * FROM cube WHERE star < " + prevStar + " ORDER BY star DESC LIMIT 0, " + rows;
            }
            Cursor cursor = mDB.rawQuery(query, null);
            // The map is keyed by star, so rows with equal star overwrite each other and the map
            // can hold fewer than rows entries. A HashMap also does not keep the descending order.
            final HashMap<Integer, Object> mediaMap = new HashMap<Integer, Object>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // getColumnIndex returns -1 for an absent column, and reading at -1
                        // throws, which aborts the whole load.
                        int idx = cursor.getColumnIndex("star");
                        int star = cursor.getInt(idx);
                        idx = cursor.getColumnIndex("guno");
                        int guno = cursor.getInt(idx);
                        idx = cursor.getColumnIndex("guid");
                        String guid = cursor.getString(idx);
                        idx = cursor.getColumnIndex("name");
                        String name = cursor.getString(idx);
                        idx = cursor.getColumnIndex("link");
                        String link = cursor.getString(idx);
                        idx = cursor.getColumnIndex("text");
                        String text = cursor.getString(idx);
                        idx = cursor.getColumnIndex("title");
                        String title = cursor.getString(idx);
                        idx = cursor.getColumnIndex("author");
                        String author = cursor.getString(idx);
                        idx = cursor.getColumnIndex("thumbUrl");
                        String thumbUrl = cursor.getString(idx);
                        idx = cursor.getColumnIndex("size");
                        String size = cursor.getString(idx);
                        idx = cursor.getColumnIndex("duration");
                        String duration = cursor.getString(idx);
                        FavoriteItem media = new FavoriteItem();
                        media.star = star;
                        media.guno = guno;
                        media.guid = guid;
                        media.name = name;
                        media.link = link;
                        media.text = text;
                        media.title = title;
                        media.author = author;
                        media.thumbUrl = thumbUrl;
                        media.size = size;
                        media.duration = duration;
                        mediaMap.put(star, media);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            mDB.close();
            Handler handler = new Handler(Looper.getMainLooper());
            // The results are posted to the main thread after 10 ms. callback is read when the
            // post runs, not when the query ran, so a null listener at that moment drops the
            // result.
            handler.postDelayed(new Runnable() {
                public void run() {
                    StarCallback listener = callback;
                    if (listener != null) {
                        listener.onStarsLoaded(mediaMap);
                    }
                }
            }, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the config response and stores each field under a prefs key with hyphens in place of
     * underscores. A field that is absent leaves its stored value untouched.
     */
    public final void doConfigDone(Context context, String data) {
        try {
            String packageName = context.getPackageName();
            String preference = AppUtils.getPreferenceName(packageName);
            final SharedPreferences prefs = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
            Date nowDate = new Date();
            String nowStr;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONParser parser = new JSONParser();
            // The casts assume a JSON object with a "response" object. Any other shape throws into
            // the catch below, and then nothing is stored, not even config-date.
            JSONObject jsonMap = (JSONObject) parser.parse(data);
            HashMap map = (JSONObject) jsonMap.get("response");
            // config-date is advanced before the fields are read. A later parse failure therefore
            // still delays the next fetch by config-idle, yet keeps the fields written before the
            // failure.
            nowStr = sdf.format(nowDate);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("config-date", nowStr);
            editor.commit();
            if (map.get("break_idle") != null) {
                // Numeric fields are expected as JSON strings. A number value fails the String
                // cast, and non-numeric text fails parseInt; either ends the method, and no later
                // field is stored.
                String break_idle = (String) map.get("break_idle");
                int sec = Integer.parseInt(break_idle);
                if (1 > sec) {
                    // Values below 1 fall back to defaults. Here the default is 864000 seconds
                    // (ten days); config_idle and install_idle use 86400, and link_idle uses
                    // 21600.
                    sec = 864000;
                }
                editor = prefs.edit();
                editor.putInt("break-idle", sec);
                editor.commit();
            }
            if (map.get("config_idle") != null) {
                String config_idle = (String) map.get("config_idle");
                int sec = Integer.parseInt(config_idle);
                if (1 > sec) {
                    // This value is the config-idle that checkConfig reads to throttle the next
                    // fetch.
                    sec = 86400;
                }
                editor = prefs.edit();
                editor.putInt("config-idle", sec);
                editor.commit();
            }
            if (map.get("install_idle") != null) {
                String install_idle = (String) map.get("install_idle");
                int sec = Integer.parseInt(install_idle);
                if (1 > sec) {
                    sec = 86400;
                }
                editor = prefs.edit();
                editor.putInt("install-idle", sec);
                editor.commit();
            }
            if (map.get("link_status") != null) {
                String link_status = (String) map.get("link_status");
                editor = prefs.edit();
                editor.putString("link-status", link_status);
                editor.commit();
            }
            if (map.get("link_screen") != null) {
                String link_screen = (String) map.get("link_screen");
                editor = prefs.edit();
                editor.putString("link-screen", link_screen);
                editor.commit();
            }
            if (map.get("link_reason") != null) {
                String link_reason = (String) map.get("link_reason");
                editor = prefs.edit();
                editor.putString("link-reason", link_reason);
                editor.commit();
            }
            if (map.get("link_case") != null) {
                String link_case = (String) map.get("link_case");
                editor = prefs.edit();
                editor.putString("link-case", link_case);
                editor.commit();
            }
            if (map.get("link_type") != null) {
                String link_type = (String) map.get("link_type");
                editor = prefs.edit();
                editor.putString("link-type", link_type);
                editor.commit();
            }
            if (map.get("link_rate") != null) {
                String link_rate = (String) map.get("link_rate");
                int rate = Integer.parseInt(link_rate);
                if (1 > rate) {
                    // For the rate fields, a value below 1 is stored as 0, so negative inputs are
                    // clamped rather than replaced by a positive default.
                    rate = 0;
                }
                editor = prefs.edit();
                editor.putInt("link-rate", rate);
                editor.commit();
            }
            if (map.get("link_idle") != null) {
                String link_idle = (String) map.get("link_idle");
                int sec = Integer.parseInt(link_idle);
                if (1 > sec) {
                    sec = 21600;
                }
                editor = prefs.edit();
                editor.putInt("link-idle", sec);
                editor.commit();
            }
            if (map.get("link_delay") != null) {
                String link_delay = (String) map.get("link_delay");
                int sec = Integer.parseInt(link_delay);
                if (1 > sec) {
                    // The delay fields clamp negative values to 0 in the same way; 0 itself is
                    // kept.
                    sec = 0;
                }
                editor = prefs.edit();
                editor.putInt("link-delay", sec);
                editor.commit();
            }
            if (map.get("link_limit") != null) {
                String link_limit = (String) map.get("link_limit");
                int cnt = Integer.parseInt(link_limit);
                if (1 > cnt) {
                    // Count-like fields replace values below 1 with a positive default, so readers
                    // can rely on them being at least 1.
                    cnt = 10;
                }
                editor = prefs.edit();
                editor.putInt("link-limit", cnt);
                editor.commit();
            }
            if (map.get("link_devide") != null) {
                String link_devide = (String) map.get("link_devide");
                int cnt = Integer.parseInt(link_devide);
                if (1 > cnt) {
                    cnt = 5;
                }
                editor = prefs.edit();
                editor.putInt("link-devide", cnt);
                editor.commit();
            }
            if (map.get("link_random") != null) {
                String link_random = (String) map.get("link_random");
                int cnt = Integer.parseInt(link_random);
                if (1 > cnt) {
                    cnt = 1;
                }
                editor = prefs.edit();
                editor.putInt("link-random", cnt);
                editor.commit();
            }
            if (map.get("link_frequency") != null) {
                String link_frequency = (String) map.get("link_frequency");
                int cnt = Integer.parseInt(link_frequency);
                if (1 > cnt) {
                    cnt = 1;
                }
                editor = prefs.edit();
                editor.putInt("link-frequency", cnt);
                editor.commit();
            }
            if (map.get("link_front") != null) {
                String link_front = (String) map.get("link_front");
                editor = prefs.edit();
                editor.putString("link-front", link_front);
                editor.commit();
            }
            if (map.get("link_smart") != null) {
                String link_smart = (String) map.get("link_smart");
                editor = prefs.edit();
                editor.putString("link-smart", link_smart);
                editor.commit();
            }
            if (map.get("insight_status") != null) {
                String insight_status = (String) map.get("insight_status");
                editor = prefs.edit();
                editor.putString("insight-status", insight_status);
                editor.commit();
            }
            if (map.get("insight_screen") != null) {
                String insight_screen = (String) map.get("insight_screen");
                editor = prefs.edit();
                editor.putString("insight-screen", insight_screen);
                editor.commit();
            }
            if (map.get("insight_reason") != null) {
                String insight_reason = (String) map.get("insight_reason");
                editor = prefs.edit();
                editor.putString("insight-reason", insight_reason);
                editor.commit();
            }
            if (map.get("insight_case") != null) {
                String insight_case = (String) map.get("insight_case");
                editor = prefs.edit();
                editor.putString("insight-case", insight_case);
                editor.commit();
            }
            if (map.get("insight_type") != null) {
                String insight_type = (String) map.get("insight_type");
                editor = prefs.edit();
                editor.putString("insight-type", insight_type);
                editor.commit();
            }
            if (map.get("insight_rate") != null) {
                String insight_rate = (String) map.get("insight_rate");
                int rate = Integer.parseInt(insight_rate);
                if (1 > rate) {
                    rate = 0;
                }
                editor = prefs.edit();
                editor.putInt("insight-rate", rate);
                editor.commit();
            }
            if (map.get("insight_idle") != null) {
                String insight_idle = (String) map.get("insight_idle");
                int sec = Integer.parseInt(insight_idle);
                if (1 > sec) {
                    sec = 300;
                }
                editor = prefs.edit();
                editor.putInt("insight-idle", sec);
                editor.commit();
            }
            if (map.get("insight_delay") != null) {
                String insight_delay = (String) map.get("insight_delay");
                int sec = Integer.parseInt(insight_delay);
                if (1 > sec) {
                    sec = 0;
                }
                editor = prefs.edit();
                editor.putInt("insight-delay", sec);
                editor.commit();
            }
            if (map.get("insight_limit") != null) {
                String insight_limit = (String) map.get("insight_limit");
                int cnt = Integer.parseInt(insight_limit);
                if (1 > cnt) {
                    cnt = 10;
                }
                editor = prefs.edit();
                editor.putInt("insight-limit", cnt);
                editor.commit();
            }
            if (map.get("insight_devide") != null) {
                String insight_devide = (String) map.get("insight_devide");
                int cnt = Integer.parseInt(insight_devide);
                if (1 > cnt) {
                    cnt = 5;
                }
                editor = prefs.edit();
                editor.putInt("insight-devide", cnt);
                editor.commit();
            }
            if (map.get("insight_random") != null) {
                String insight_random = (String) map.get("insight_random");
                int cnt = Integer.parseInt(insight_random);
                if (1 > cnt) {
                    cnt = 1;
                }
                editor = prefs.edit();
                editor.putInt("insight-random", cnt);
                editor.commit();
            }
            if (map.get("insight_frequency") != null) {
                String insight_frequency = (String) map.get("insight_frequency");
                int cnt = Integer.parseInt(insight_frequency);
                if (1 > cnt) {
                    cnt = 1;
                }
                editor = prefs.edit();
                editor.putInt("insight-frequency", cnt);
                editor.commit();
            }
            if (map.get("insight_agent_cycle") != null) {
                String insight_agent_cycle = (String) map.get("insight_agent_cycle");
                int cnt = Integer.parseInt(insight_agent_cycle);
                if (1 > cnt) {
                    cnt = 3;
                }
                editor = prefs.edit();
                editor.putInt("insight-agent-cycle", cnt);
                editor.commit();
            }
            if (map.get("insight_referer_cycle") != null) {
                String insight_referer_cycle = (String) map.get("insight_referer_cycle");
                int cnt = Integer.parseInt(insight_referer_cycle);
                if (1 > cnt) {
                    cnt = 3;
                }
                editor = prefs.edit();
                editor.putInt("insight-referer-cycle", cnt);
                editor.commit();
            }
            if (map.get("insight_referer_rate") != null) {
                String insight_referer_rate = (String) map.get("insight_referer_rate");
                int rate = Integer.parseInt(insight_referer_rate);
                if (1 > rate) {
                    // Unlike the other rate fields, insight-referer-rate falls back to 500 rather
                    // than 0.
                    rate = 500;
                }
                editor = prefs.edit();
                editor.putInt("insight-referer-rate", rate);
                editor.commit();
            }
            if (map.get("insight_front") != null) {
                String insight_front = (String) map.get("insight_front");
                editor = prefs.edit();
                editor.putString("insight-front", insight_front);
                editor.commit();
            }
            if (map.get("insight_smart") != null) {
                String insight_smart = (String) map.get("insight_smart");
                editor = prefs.edit();
                editor.putString("insight-smart", insight_smart);
                editor.commit();
            }
            if (map.get("popup_status") != null) {
                String popup_status = (String) map.get("popup_status");
                editor = prefs.edit();
                editor.putString("popup-status", popup_status);
                editor.commit();
            }
            if (map.get("popup_screen") != null) {
                String popup_screen = (String) map.get("popup_screen");
                editor = prefs.edit();
                editor.putString("popup-screen", popup_screen);
                editor.commit();
            }
            if (map.get("popup_reason") != null) {
                String popup_reason = (String) map.get("popup_reason");
                editor = prefs.edit();
                editor.putString("popup-reason", popup_reason);
                editor.commit();
            }
            if (map.get("popup_case") != null) {
                String popup_case = (String) map.get("popup_case");
                editor = prefs.edit();
                editor.putString("popup-case", popup_case);
                editor.commit();
            }
            if (map.get("popup_type") != null) {
                String popup_type = (String) map.get("popup_type");
                editor = prefs.edit();
                editor.putString("popup-type", popup_type);
                editor.commit();
            }
            if (map.get("popup_rate") != null) {
                String popup_rate = (String) map.get("popup_rate");
                int rate = Integer.parseInt(popup_rate);
                if (1 > rate) {
                    rate = 0;
                }
                editor = prefs.edit();
                editor.putInt("popup-rate", rate);
                editor.commit();
            }
            if (map.get("popup_idle") != null) {
                String popup_idle = (String) map.get("popup_idle");
                int sec = Integer.parseInt(popup_idle);
                if (1 > sec) {
                    sec = 300;
                }
                editor = prefs.edit();
                editor.putInt("popup-idle", sec);
                editor.commit();
            }
            if (map.get("popup_delay") != null) {
                String popup_delay = (String) map.get("popup_delay");
                int sec = Integer.parseInt(popup_delay);
                if (1 > sec) {
                    sec = 0;
                }
                editor = prefs.edit();
                editor.putInt("popup-delay", sec);
                editor.commit();
            }
            if (map.get("popup_limit") != null) {
                String popup_limit = (String) map.get("popup_limit");
                int cnt = Integer.parseInt(popup_limit);
                if (1 > cnt) {
                    cnt = 10;
                }
                editor = prefs.edit();
                editor.putInt("popup-limit", cnt);
                editor.commit();
            }
            if (map.get("popup_random") != null) {
                String popup_random = (String) map.get("popup_random");
                int rate = Integer.parseInt(popup_random);
                if (1 > rate) {
                    rate = 1;
                }
                editor = prefs.edit();
                editor.putInt("popup-random", rate);
                editor.commit();
            }
            if (map.get("popup_frequency") != null) {
                String popup_frequency = (String) map.get("popup_frequency");
                int cnt = Integer.parseInt(popup_frequency);
                if (1 > cnt) {
                    cnt = 1;
                }
                editor = prefs.edit();
                editor.putInt("popup-frequency", cnt);
                editor.commit();
            }
            if (map.get("popup_front") != null) {
                String popup_front = (String) map.get("popup_front");
                editor = prefs.edit();
                editor.putString("popup-front", popup_front);
                editor.commit();
            }
            if (map.get("popup_smart") != null) {
                String popup_smart = (String) map.get("popup_smart");
                editor = prefs.edit();
                editor.putString("popup-smart", popup_smart);
                editor.commit();
            }
            if (map.get("banner_status") != null) {
                String banner_status = (String) map.get("banner_status");
                editor = prefs.edit();
                editor.putString("banner-status", banner_status);
                editor.commit();
            }
            if (map.get("banner_screen") != null) {
                String banner_screen = (String) map.get("banner_screen");
                editor = prefs.edit();
                editor.putString("banner-screen", banner_screen);
                editor.commit();
            }
            if (map.get("banner_reason") != null) {
                String banner_reason = (String) map.get("banner_reason");
                editor = prefs.edit();
                editor.putString("banner-reason", banner_reason);
                editor.commit();
            }
            if (map.get("banner_case") != null) {
                String banner_case = (String) map.get("banner_case");
                editor = prefs.edit();
                editor.putString("banner-case", banner_case);
                editor.commit();
            }
            if (map.get("banner_type") != null) {
                String banner_type = (String) map.get("banner_type");
                editor = prefs.edit();
                editor.putString("banner-type", banner_type);
                editor.commit();
            }
            if (map.get("banner_rate") != null) {
                String banner_rate = (String) map.get("banner_rate");
                int rate = Integer.parseInt(banner_rate);
                if (1 > rate) {
                    rate = 0;
                }
                editor = prefs.edit();
                editor.putInt("banner-rate", rate);
                editor.commit();
            }
            if (map.get("banner_idle") != null) {
                String banner_idle = (String) map.get("banner_idle");
                int sec = Integer.parseInt(banner_idle);
                if (1 > sec) {
                    sec = 300;
                }
                editor = prefs.edit();
                editor.putInt("banner-idle", sec);
                editor.commit();
            }
            if (map.get("banner_delay") != null) {
                String banner_delay = (String) map.get("banner_delay");
                int sec = Integer.parseInt(banner_delay);
                if (1 > sec) {
                    sec = 0;
                }
                editor = prefs.edit();
                editor.putInt("banner-delay", sec);
                editor.commit();
            }
            if (map.get("banner_limit") != null) {
                String banner_limit = (String) map.get("banner_limit");
                int cnt = Integer.parseInt(banner_limit);
                if (1 > cnt) {
                    // The banner limit falls back to 5, while the other limit fields fall back to
                    // 10.
                    cnt = 5;
                }
                editor = prefs.edit();
                editor.putInt("banner-limit", cnt);
                editor.commit();
            }
            if (map.get("banner_devide") != null) {
                String banner_devide = (String) map.get("banner_devide");
                int cnt = Integer.parseInt(banner_devide);
                if (1 > cnt) {
                    cnt = 5;
                }
                editor = prefs.edit();
                editor.putInt("banner-devide", cnt);
                editor.commit();
            }
            if (map.get("banner_random") != null) {
                String banner_random = (String) map.get("banner_random");
                int rate = Integer.parseInt(banner_random);
                if (1 > rate) {
                    rate = 1;
                }
                editor = prefs.edit();
                editor.putInt("banner-random", rate);
                editor.commit();
            }
            if (map.get("banner_frequency") != null) {
                String banner_frequency = (String) map.get("banner_frequency");
                int cnt = Integer.parseInt(banner_frequency);
                if (1 > cnt) {
                    cnt = 1;
                }
                editor = prefs.edit();
                editor.putInt("banner-frequency", cnt);
                editor.commit();
            }
            if (map.get("banner_front") != null) {
                String banner_front = (String) map.get("banner_front");
                editor = prefs.edit();
                editor.putString("banner-front", banner_front);
                editor.commit();
            }
            if (map.get("banner_smart") != null) {
                String banner_smart = (String) map.get("banner_smart");
                editor = prefs.edit();
                editor.putString("banner-smart", banner_smart);
                editor.commit();
            }
            if (map.get("interstitial_status") != null) {
                String interstitial_status = (String) map.get("interstitial_status");
                editor = prefs.edit();
                editor.putString("interstitial-status", interstitial_status);
                editor.commit();
            }
            if (map.get("interstitial_screen") != null) {
                String interstitial_screen = (String) map.get("interstitial_screen");
                editor = prefs.edit();
                editor.putString("interstitial-screen", interstitial_screen);
                editor.commit();
            }
            if (map.get("interstitial_reason") != null) {
                String interstitial_reason = (String) map.get("interstitial_reason");
                editor = prefs.edit();
                editor.putString("interstitial-reason", interstitial_reason);
                editor.commit();
            }
            // The interstitial group has no case field, so no interstitial-case key is written
            // here.
            if (map.get("interstitial_type") != null) {
                String interstitial_type = (String) map.get("interstitial_type");
                editor = prefs.edit();
                editor.putString("interstitial-type", interstitial_type);
                editor.commit();
            }
            if (map.get("interstitial_rate") != null) {
                String interstitial_rate = (String) map.get("interstitial_rate");
                int rate = Integer.parseInt(interstitial_rate);
                if (1 > rate) {
                    rate = 0;
                }
                editor = prefs.edit();
                editor.putInt("interstitial-rate", rate);
                editor.commit();
            }
            if (map.get("interstitial_idle") != null) {
                String interstitial_idle = (String) map.get("interstitial_idle");
                int sec = Integer.parseInt(interstitial_idle);
                if (1 > sec) {
                    sec = 300;
                }
                editor = prefs.edit();
                editor.putInt("interstitial-idle", sec);
                editor.commit();
            }
            if (map.get("interstitial_delay") != null) {
                String interstitial_delay = (String) map.get("interstitial_delay");
                int sec = Integer.parseInt(interstitial_delay);
                if (1 > sec) {
                    sec = 0;
                }
                editor = prefs.edit();
                editor.putInt("interstitial-delay", sec);
                editor.commit();
            }
            if (map.get("interstitial_limit") != null) {
                String interstitial_limit = (String) map.get("interstitial_limit");
                int cnt = Integer.parseInt(interstitial_limit);
                if (1 > cnt) {
                    cnt = 10;
                }
                editor = prefs.edit();
                editor.putInt("interstitial-limit", cnt);
                editor.commit();
            }
            if (map.get("interstitial_devide") != null) {
                String interstitial_devide = (String) map.get("interstitial_devide");
                int cnt = Integer.parseInt(interstitial_devide);
                if (1 > cnt) {
                    cnt = 5;
                }
                editor = prefs.edit();
                editor.putInt("interstitial-devide", cnt);
                editor.commit();
            }
            if (map.get("interstitial_random") != null) {
                String interstitial_random = (String) map.get("interstitial_random");
                int rate = Integer.parseInt(interstitial_random);
                if (1 > rate) {
                    rate = 1;
                }
                editor = prefs.edit();
                editor.putInt("interstitial-random", rate);
                editor.commit();
            }
            if (map.get("interstitial_frequency") != null) {
                String interstitial_frequency = (String) map.get("interstitial_frequency");
                int cnt = Integer.parseInt(interstitial_frequency);
                if (1 > cnt) {
                    cnt = 1;
                }
                editor = prefs.edit();
                editor.putInt("interstitial-frequency", cnt);
                editor.commit();
            }
            if (map.get("interstitial_front") != null) {
                String interstitial_front = (String) map.get("interstitial_front");
                editor = prefs.edit();
                editor.putString("interstitial-front", interstitial_front);
                editor.commit();
            }
            if (map.get("interstitial_smart") != null) {
                String interstitial_smart = (String) map.get("interstitial_smart");
                editor = prefs.edit();
                editor.putString("interstitial-smart", interstitial_smart);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the star map on the main thread. The keys are star values, and each value is a
     * FavoriteItem filled from one row.
     */
    public interface StarCallback {
        void onStarsLoaded(HashMap<Integer, Object> stars);
    }
}

/*
 * Stand-in for a second ad network's full-screen ad (the network is not rebuilt here): reports
 * itself loaded as soon as the main thread is free; show() logs that it was shown, then reports
 * closed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    public final String unitId;
    public Runnable onClosed;

    public InterstitialAd(Context context, String unitId) {
        this.unitId = unitId;
    }

    public void loadAd(Runnable onLoaded, Runnable onClosed) {
        this.onClosed = onClosed;
        new Handler(Looper.getMainLooper()).post(onLoaded);
    }

    public void show() {
        Log.i("InterstitialAd", "stand-in interstitial shown: " + unitId);
        new Handler(Looper.getMainLooper()).post(onClosed);
    }
}

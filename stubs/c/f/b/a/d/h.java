/*
 * Stand-in for a second ad network's full-screen ad (the network is not rebuilt here). The app
 * shows it through its field a: a.a(). It reports itself loaded as soon as the main thread is
 * free; showing logs that it was shown, then reports closed.
 */
package c.f.b.a.d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class h {

    public final String unitId;
    public final Shower a = new Shower();
    public Runnable onClosed;

    public h(Context context, String unitId) {
        this.unitId = unitId;
    }

    public void loadAd(Runnable onLoaded, Runnable onClosed) {
        this.onClosed = onClosed;
        new Handler(Looper.getMainLooper()).post(onLoaded);
    }

    public class Shower {
        public void a() {
            Log.i("h", "stand-in interstitial shown: " + unitId);
            new Handler(Looper.getMainLooper()).post(onClosed);
        }
    }
}

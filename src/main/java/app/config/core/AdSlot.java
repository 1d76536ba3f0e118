package app.config.core;

import android.content.Context;
import android.view.View;

import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;

/**
 * Creates a banner or an interstitial of an ad platform ("facebook" or "admob") for a unit id and
 * reports its loading and closing to callback; another platform fails at once.
 */
public class AdSlot {

    public boolean testEnabled;
    public String testDeviceId;
    public boolean secondaryTestEnabled;
    public String secondaryTestDeviceId;
    public AdCallback callback;

    public interface AdCallback {
        void onLoaded();

        void onFailed();

        void onClosed();
    }

    /**
     * Only "facebook" gives a banner; any other platform reports onFailed and returns null.
     */
    public View createBanner(Context context, String platform, String unitId, String option) {
        if ("facebook".equals(platform)) {
            AdView banner = new AdView(context, unitId);
            // callback is dereferenced as the method reference is made, so it must be set before
            // any create call.
            banner.loadAd(callback::onLoaded);
            return banner;
        }
        callback.onFailed();
        return null;
    }

    /**
     * Returns Object because the two platforms give unrelated types; null after onFailed for any
     * other platform.
     */
    public Object createInterstitial(Context context, String platform, String unitId, String option) {
        if ("facebook".equals(platform)) {
            InterstitialAd interstitial = new InterstitialAd(context, unitId);
            interstitial.loadAd(callback::onLoaded, callback::onClosed);
            return interstitial;
        }
        if ("admob".equals(platform)) {
            com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(context, unitId);
            interstitial.loadAd(callback::onLoaded, callback::onClosed);
            return interstitial;
        }
        callback.onFailed();
        return null;
    }
}

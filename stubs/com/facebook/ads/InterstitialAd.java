// Stand-in for Facebook Audience Network's interstitial ad. No ad server is reached: a load
// answers on the main looper, loaded, or an error with no fill when the system property
// facebook.nofill is true. show displays the ad and dismisses it at once.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(() -> {
            if (Boolean.getBoolean("facebook.nofill")) {
                Log.i("FacebookAds", placementId + ": no fill");
                listener.onError(this, new AdError());
            } else {
                Log.i("FacebookAds", placementId + ": loaded");
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("FacebookAds", placementId + ": shown");
        loaded = false;
        listener.onInterstitialDisplayed(this);
        listener.onInterstitialDismissed(this);
    }
}

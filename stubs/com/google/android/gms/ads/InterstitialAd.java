// Stand-in for AdMob's interstitial ad (Google Mobile Ads SDK). No ad server is reached: a load
// answers on the main looper, loaded, or failed with no fill when the system property
// admob.nofill is true. show opens the ad and closes it at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(() -> {
            if (Boolean.getBoolean("admob.nofill")) {
                Log.i("AdMob", adUnitId + ": no fill");
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            } else {
                Log.i("AdMob", adUnitId + ": loaded");
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("AdMob", adUnitId + ": shown");
        loaded = false;
        listener.onAdOpened();
        listener.onAdClosed();
    }
}

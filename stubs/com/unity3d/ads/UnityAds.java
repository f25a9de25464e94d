// Stand-in for the Unity Ads SDK. No ad server is reached: initialize answers on the main looper,
// after which every placement is ready, or, when the system property unityads.nofill is true, an
// error and no placement is ready. show starts the video and finishes it at once, COMPLETED, or
// SKIPPED when the system property unityads.skip is true.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { INITIALIZE_FAILED }

    private static IUnityAdsListener listener;
    private static boolean ready;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        UnityAds.listener = listener;
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = !Boolean.getBoolean("unityads.nofill");
            Log.i("UnityAds", gameId + (ready ? ": ready" : ": no fill"));
            if (!ready) {
                listener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "No fill for " + gameId);
            }
        });
    }

    public static boolean isReady(String placementId) {
        return ready;
    }

    public static void show(Activity activity, String placementId) {
        Log.i("UnityAds", placementId + ": shown");
        listener.onUnityAdsStart(placementId);
        listener.onUnityAdsFinish(placementId,
                Boolean.getBoolean("unityads.skip") ? FinishState.SKIPPED : FinishState.COMPLETED);
    }
}

/*
 * Runs a waterfall of interstitial and video ads for a Unity game across three networks, indexed 0
 * for AdMob, 1 for Facebook and 2 for Unity Ads. Each load method's failure callback calls the
 * matching LoadAdsFor… method with index + 1. Each show method falls through to the next index
 * when its ad is not loaded or ready. Outcomes go back to the Unity scene objects through
 * UnityPlayer.UnitySendMessage: closing a start ad shows the main menu, closing an exit ad quits,
 * and finishing a scene ad restarts the scene waterfall. One shared instance holds the ad objects,
 * the start-ad gate flags and a daily count of rewarded videos.
 */
package com.fennoto.games.free.myLoveStoryTeenCrush;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

class AdHelper {

    /**
     * Each ad field holds the latest object built for its placement, and every load call replaces
     * it; it stays null until that placement is first loaded, which the show methods check.
     */
    private com.facebook.ads.InterstitialAd facebookInterstitialStart;
    private com.facebook.ads.InterstitialAd facebookInterstitialExit;
    private com.facebook.ads.InterstitialAd facebookInterstitialScene;

    private InterstitialAd adMobInterstitialStart;
    private InterstitialAd adMobInterstitialExit;
    private InterstitialAd adMobInterstitialScene;

    /**
     * The first CheckShowAdsOnStart call that does not show an ad sets this, so a later call can
     * show one.
     */
    public boolean startAdsCheck = false;
    /**
     * Once a "false" reaches CheckShowAdsOnStart, this stays true, and nothing in this class
     * resets it.
     */
    public boolean cancelAdsShow = false;
    /**
     * Makes the start ad show at most once per instance.
     */
    public boolean adsOnStartedShowed = false;

    /**
     * Shared by all three AdMob loaders, so each AdMob load overwrites the request the others last
     * built.
     */
    private AdRequest adRequest;
    private int rewardCount = 0;

    /**
     * Opened lazily on the first sendRewardEvent call.
     */
    SharedPreferences userPrefs;

    private static AdHelper mInstance;
    private Activity mContext;

    private AdHelper(Activity context) {
        this.mContext = context;
    }

    /**
     * The first call creates the instance. Every call rebinds mContext, so later loads, shows and
     * preference reads use the Activity passed most recently. Ads already built keep the context
     * they were created with.
     */
    static synchronized AdHelper getInstance(Activity context) {
        if (mInstance == null) mInstance = new AdHelper(context);
        mInstance.mContext = context;
        return mInstance;
    }

    /**
     * These lifecycle forwards have empty bodies, so calling them changes no ad state.
     */
    void onStart() {

    }

    void onStop() {

    }

    void onDestroy() {

    }

    void onPause() {

    }

    void onResume() {

    }

    void onBackPressed() {

    }

    /**
     * Builds a fresh AdMob start ad each time; i is this step's waterfall index, and nextIndex is
     * captured for the failure callback.
     */
    void LoadAdMobInterstitialStart(int i) {
        Log.e("LoadAdMobInterstitialSt", "LoadAdMobInterstitialStart");
        final int nextIndex = i + 1;
        adMobInterstitialStart = new InterstitialAd(mContext);
        adRequest = new AdRequest.Builder().build();
        adMobInterstitialStart.setAdUnitId(mContext.getString(R.string.admob_interstitial_start));
        adMobInterstitialStart.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                UnityPlayer.UnitySendMessage("Starter", "ShowMainMenu", "");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.e("adMobInterstitialError", adMobInterstitialStart.getClass().getSimpleName() + " - adMob int nije ucitan error = " + errorCode);
                // With i = 0 this calls LoadAdsForStart(1), moving on to Facebook.
                LoadAdsForStart(nextIndex);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.e("AdMobInterstitial", adMobInterstitialStart.getClass().getSimpleName() + " - onAdOpened()");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A successful load counts as one of the two signals CheckShowAdsOnStart waits for
                // before it shows anything.
                CheckShowAdsOnStart("true");
            }
        });
        adMobInterstitialStart.loadAd(adRequest);
    }

    /**
     * Same contract as the start ad: a close quits the game, and a failed load tries the next
     * network.
     */
    void LoadAdMobInterstitialExit(int i) {
        Log.e("LoadAdMobInterstitialEx", "LoadAdMobInterstitialExit");
        final int nextIndex = i + 1;
        adMobInterstitialExit = new InterstitialAd(mContext);
        adRequest = new AdRequest.Builder().build();
        adMobInterstitialExit.setAdUnitId(mContext.getString(R.string.admob_interstitial_exit));
        adMobInterstitialExit.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                UnityPlayer.UnitySendMessage("GeneralSettings", "QuitApplication", "");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.e("adMobInterstitialError", adMobInterstitialExit.getClass().getSimpleName() + " - adMob int nije ucitan error = " + errorCode);
                // With i = 0 this moves on to the Facebook exit ad.
                LoadAdsForExit(nextIndex);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.e("AdMobInterstitial", adMobInterstitialExit.getClass().getSimpleName() + " - onAdOpened()");
            }

            // Loading alone shows nothing; the exit ad waits until AdsOnExit asks for it.
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

            }
        });
        adMobInterstitialExit.loadAd(adRequest);
    }

    void LoadAdMobInterstitialScene(int i) {
        final int nextIndex = i + 1;
        adMobInterstitialScene = new InterstitialAd(mContext);
        adRequest = new AdRequest.Builder().build();
        adMobInterstitialScene.setAdUnitId(mContext.getString(R.string.admob_interstitial_scene));
        adMobInterstitialScene.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // After a close, this object reloads, and then LoadAdsForScene(0) puts a newly
                // built AdMob scene ad into the field.
                adMobInterstitialScene.loadAd(adRequest);
                LoadAdsForScene(0);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.e("adMobInterstitialError", adMobInterstitialScene.getClass().getSimpleName() + " - adMob int nije ucitan error = " + errorCode);
                // On failure the scene waterfall moves on to Facebook, then to Unity Ads.
                LoadAdsForScene(nextIndex);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.e("AdMobInterstitial", adMobInterstitialScene.getClass().getSimpleName() + " - onAdOpened()");
            }
        });
        adMobInterstitialScene.loadAd(adRequest);
    }

    void LoadFacebookInterstitialStart(int i) {
        Log.e("LoadFacebookIStart", "LoadFacebookInterstitialStart");
        final int nextIndex = i + 1;
        // The Facebook ad takes its placement id from a string resource at construction.
        facebookInterstitialStart = new com.facebook.ads.InterstitialAd(mContext, mContext.getString(R.string.facebook_interstitial_start_id));
        facebookInterstitialStart.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                UnityPlayer.UnitySendMessage("Starter", "ShowMainMenu", "");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // From index 1 this calls LoadAdsForStart(2), which hits the default case and
                // sends AdsFailedToLoad to Starter.
                LoadAdsForStart(nextIndex);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Loading counts toward the start-ad gate in the same way as the AdMob start load.
                CheckShowAdsOnStart("true");
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        facebookInterstitialStart.loadAd();

    }

    void LoadFacebookInterstitialExit(int i) {
        Log.e("LoadFacebookIExit", "LoadFacebookInterstitialExit");
        final int nextIndex = i + 1;
        facebookInterstitialExit = new com.facebook.ads.InterstitialAd(mContext, mContext.getString(R.string.facebook_interstitial_exit_id));
        facebookInterstitialExit.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.e("onInterstitialDismissed", "onInterstitialDismissed");
                UnityPlayer.UnitySendMessage("GeneralSettings", "QuitApplication", "");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // From index 1 this calls LoadAdsForExit(2), which hands the exit placement to
                // Unity Ads.
                LoadAdsForExit(nextIndex);
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        facebookInterstitialExit.loadAd();
    }

    void LoadFacebookInterstitialScene(int i) {
        Log.e("LoadFacebookIScene", "LoadFacebookInterstitialScene");
        final int nextIndex = i + 1;
        facebookInterstitialScene = new com.facebook.ads.InterstitialAd(mContext, mContext.getString(R.string.facebook_interstitial_scene_id));
        facebookInterstitialScene.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // A dismissed scene ad restarts the scene waterfall at AdMob, so a new scene ad is
                // ready for the next request.
                LoadAdsForScene(0);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // From index 1 this moves on to Unity Ads for scenes.
                LoadAdsForScene(nextIndex);
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        facebookInterstitialScene.loadAd();
    }

    /**
     * Sets up Unity Ads with one listener for every placement; the result goes by placement id.
     * nextIndex is only used for load errors on the exit and scene placements. From index 2 it
     * becomes 3, which ends the scene and exit waterfalls with no further load.
     */
    void LoadUnityAds(int i, String type) {
        Log.e("LoadUnityAds", "LoadUnityAds");
        final int nextIndex = i + 1;

        // One listener serves every Unity placement, so each callback branches on the placement id
        // string.
        IUnityAdsListener listener = new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String placementId) {
                Log.e("onUnityAdsReady", placementId);
            }

            @Override
            public void onUnityAdsStart(String placementId) {
                Log.e("onUnityAdsStart", placementId);
            }

            @Override
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
                // A skipped rewarded video sends RewardPlayer with "false" and is not counted. The
                // exit video quits whether it was skipped or finished.
                if (finishState == UnityAds.FinishState.SKIPPED) {
                    // An UnsatisfiedLinkError from the message call is ignored, so the scene check
                    // below still runs.
                    try {
                        if (placementId.equals("rewardedVideo")) {
                            UnityPlayer.UnitySendMessage("GeneralSettings", "RewardPlayer", "false");
                        } else if (placementId.equals("skipableVideoExit")) {
                            UnityPlayer.UnitySendMessage("GeneralSettings", "QuitApplication", "");
                        }
                    } catch (UnsatisfiedLinkError ex) {
                    }
                } else {
                    try {
                        if (placementId.equals("rewardedVideo")) {
                            UnityPlayer.UnitySendMessage("GeneralSettings", "RewardPlayer", "");
                            // Only a rewarded video that was not skipped adds to the daily reward
                            // count.
                            sendRewardEvent();
                        } else if (placementId.equals("skipableVideoExit")) {
                            UnityPlayer.UnitySendMessage("GeneralSettings", "QuitApplication", "");
                        }
                    } catch (UnsatisfiedLinkError ex) {
                    }
                }
                // The scene placement restarts its waterfall whatever the finish state.
                if (placementId.equals("skipableVideoScene")) {
                    LoadAdsForScene(0);
                }
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String placementId) {
                Log.e("onUnityAdsError", placementId);
                // Errors on the rewarded or chapter placements trigger no further load; only the
                // exit and scene placements advance.
                if (placementId.equals("skipableVideoExit")) {
                    LoadAdsForExit(nextIndex);
                } else if (placementId.equals("skipableVideoScene")) {
                    LoadAdsForScene(nextIndex);
                }
            }
        };

        // Sets up the SDK with the game id from resources and installs the listener above; the
        // reward and chapter paths reach this too.
        UnityAds.initialize(mContext, mContext.getString(R.string.unity_ads_id), listener);
    }

    /**
     * The start waterfall has no Unity Ads step: any index other than 0 or 1 reports
     * AdsFailedToLoad to Starter.
     */
    public void LoadAdsForStart(int i) {

        Log.e("LoadAdsForStart", "LoadAdsForStart");
        switch (i) {
            case 0:
                LoadAdMobInterstitialStart(i);
                break;
            case 1:
                LoadFacebookInterstitialStart(i);
                break;
            default:
                UnityPlayer.UnitySendMessage("Starter", "AdsFailedToLoad", "");
                break;
        }
    }

    /**
     * An index outside 0..2 matches no case and does nothing, which ends the scene waterfall.
     */
    public void LoadAdsForScene(int i) {
        Log.e("LoadAdsForScene", "LoadAdsForScene");
        switch (i) {
            case 0:
                LoadAdMobInterstitialScene(i);
                break;
            case 1:
                LoadFacebookInterstitialScene(i);
                break;
            case 2:
                LoadUnityAds(i, "SCENE");
                break;
        }
    }

    /**
     * As with scenes, any index outside 0..2 ends the exit load waterfall silently.
     */
    public void LoadAdsForExit(int i) {
        Log.e("LoadAdsForExit", "LoadAdsForExit");
        switch (i) {
            case 0:
                LoadAdMobInterstitialExit(i);
                break;
            case 1:
                LoadFacebookInterstitialExit(i);
                break;
            case 2:
                LoadUnityAds(i, "EXIT");
                break;
        }
    }

    /**
     * Dispatches on the exact, case-sensitive type string; an unknown type does nothing.
     */
    public void ShowAds(String type, int index) {
        Log.e("ShowAds", "ShowAds");
        switch (type) {
            case "START":
                AdsOnStart(index);
                break;
            case "EXIT":
                AdsOnExit(index);
                break;
            case "SCENE":
                AdsOnScene(index);
                break;
            case "REWARD":
                AdsReward(index);
                break;
            case "CHAPTER":
                AdsOnChapter(index);
                break;
        }
    }

    /**
     * An index above 1 shows nothing and sends no message, so the start flow gets no close
     * callback.
     */
    void AdsOnStart(int index) {
        Log.e("AdsOnStart", "AdsOnStart");
        switch (index) {
            case 0:
                ShowAdMobInterstitialStart(index);
                break;
            case 1:
                ShowFacebookInterstitialStart(index);
                break;
        }
    }

    /**
     * Falling past every network always quits. For example, if AdMob is not loaded the index goes
     * to 1; if Facebook is not loaded it goes to 2; if Unity is not ready it goes to 3, and the
     * default case sends QuitApplication.
     */
    void AdsOnExit(int index) {
        Log.e("AdsOnExit", "AdsOnExit");
        switch (index) {
            case 0:
                ShowAdMobInterstitialExit(index);
                break;
            case 1:
                ShowFacebookInterstitialExit(index);
                break;
            case 2:
                ShowUnityAdsExit(index);
                break;
            default:
                UnityPlayer.UnitySendMessage("GeneralSettings", "QuitApplication", "");
                break;
        }
    }

    /**
     * When no scene ad is available, the default restarts loading from AdMob so a later request
     * has a chance.
     */
    void AdsOnScene(int index) {
        Log.e("AdsOnScene", "AdsOnScene");
        switch (index) {
            case 0:
                ShowAdMobInterstitialScene(index);
                break;
            case 1:
                ShowFacebookInterstitialScene(index);
                break;
            case 2:
                ShowUnityAdsScene(index);
                break;
            default:
                LoadAdsForScene(0);
                break;
        }
    }

    /**
     * If rewardedVideo is not ready, ShowUnityAdsReward calls this with 1. The default then sets
     * up Unity Ads again, and no RewardPlayer message is sent for this request.
     */
    void AdsReward(int index) {
        Log.e("AdsReward", "AdsReward");
        switch (index) {
            case 0:
                ShowUnityAdsReward(index);
                break;
            default:
                LoadUnityAds(0, "REWARD");
                break;
        }
    }

    /**
     * This follows the reward path: the chapter video plays only if it is ready, and otherwise
     * Unity Ads is set up again.
     */
    void AdsOnChapter(int index) {
        Log.e("AdsChapter", "AdsChapter");
        switch (index) {
            case 0:
                ShowUnityAdsChapter(index);
                break;
            default:
                LoadUnityAds(0, "CHAPTER");
                break;
        }
    }

    void ShowFacebookInterstitialStart(int index) {
        Log.e("ShowFBInterstitialStart", "ShowFacebookInterstitialStart");
        // A null field means this placement was never loaded; either case passes on to the next
        // network index.
        if (facebookInterstitialStart == null || !facebookInterstitialStart.isAdLoaded()) {
            AdsOnStart(index + 1);
        } else {
            facebookInterstitialStart.show();
        }
    }

    void ShowFacebookInterstitialExit(int index) {
        Log.e("ShowFacebookIExit", "ShowFacebookInterstitialExit");
        if (facebookInterstitialExit == null || !facebookInterstitialExit.isAdLoaded()) {
            AdsOnExit(index + 1);
        } else {
            facebookInterstitialExit.show();
        }
    }

    void ShowFacebookInterstitialScene(int index) {
        Log.e("ShowFacebookIScene", "ShowFacebookInterstitialScene");
        if (facebookInterstitialScene == null || !facebookInterstitialScene.isAdLoaded()) {
            AdsOnScene(index + 1);
        } else {
            facebookInterstitialScene.show();
        }
    }

    /**
     * The AdMob show methods use isLoaded in the same way as the Facebook ones use isAdLoaded,
     * falling through with index + 1.
     */
    void ShowAdMobInterstitialStart(int index) {
        Log.e("ShowAdMobIntStart", "ShowAdMobInterstitialStart");
        if (adMobInterstitialStart == null || !adMobInterstitialStart.isLoaded()) {
            AdsOnStart(index + 1);
        } else {
            adMobInterstitialStart.show();
        }
    }

    void ShowAdMobInterstitialExit(int index) {
        Log.e("ShowAdMobIntExit", "ShowAdMobInterstitialExit");
        if (adMobInterstitialExit == null || !adMobInterstitialExit.isLoaded()) {
            AdsOnExit(index + 1);
        } else {
            adMobInterstitialExit.show();
        }
    }

    void ShowAdMobInterstitialScene(int index) {
        Log.e("ShowAdMobIScene", "ShowAdMobInterstitialScene");
        if (adMobInterstitialScene == null || !adMobInterstitialScene.isLoaded()) {
            AdsOnScene(index + 1);
        } else {
            adMobInterstitialScene.show();
        }
    }

    void ShowUnityAdsExit(int index) {
        Log.e("ShowUnityAdsExit", "ShowUnityAdsExit");
        // When the video is ready, its result arrives later in onUnityAdsFinish; when it is not,
        // index 3 reaches the quit default.
        if (UnityAds.isReady("skipableVideoExit")) {
            Log.e("UnityAdsShow", "UnityAds.canShow()");
            UnityAds.show(mContext, "skipableVideoExit");
        } else {
            AdsOnExit(index + 1);
        }
    }

    void ShowUnityAdsScene(int index) {
        Log.e("ShowUnityAdsScene", "ShowUnityAdsScene");

        // If the video is not ready, index 3 reaches the AdsOnScene default, which reloads from
        // AdMob.
        if (UnityAds.isReady("skipableVideoScene")) {
            Log.e("UnityAdsShow", "UnityAds.canShow()");
            UnityAds.show(mContext, "skipableVideoScene");
        } else {
            AdsOnScene(index + 1);
        }
    }

    void ShowUnityAdsReward(int index) {
        if (UnityAds.isReady("rewardedVideo")) {
            Log.e("UnityAdsShow", "UnityAds.canShow()");
            UnityAds.show(mContext, "rewardedVideo");
        } else {
            AdsReward(index + 1);
        }
    }

    void ShowUnityAdsChapter(int index) {
        if (UnityAds.isReady("skipableVideoChapter")) {
            UnityAds.show(mContext, "skipableVideoChapter");
        } else {
            AdsOnChapter(index + 1);
        }
    }

    /**
     * Opens the start ad only on the second call, so an ad load and the other caller must both
     * report before anything shows. For example, an AdMob load calls this with "true" and sets
     * startAdsCheck; a later "true" call then shows the ad and marks it shown. Any "false" blocks
     * the start ad for good.
     */
    public void CheckShowAdsOnStart(String cancel) {

        Log.e("CheckShowAdsOnStart", "CheckShowAdsOnStart");

        if(cancel.equals("false")){
            cancelAdsShow = true;
        }

        if (startAdsCheck && !cancelAdsShow && !adsOnStartedShowed) {
            // Always starts at index 0; if only the Facebook ad loaded, the AdMob check fails and
            // passes to index 1.
            ShowAds("START",0);
            adsOnStartedShowed = true;
        } else {
            startAdsCheck = true;
        }
    }

    /**
     * Keeps a per-day count of finished rewarded videos in preferences. A new day stores 1 and
     * fires no event. On the same day the count goes up, and 3, 5 and 10 fire onRewardEvent. For
     * example, a stored 2 becomes 3 and calls onRewardEvent(3). The current Activity must
     * implement RewardVideoEvent, or the cast throws ClassCastException when a milestone is
     * reached.
     */
    public void sendRewardEvent() {
        if (userPrefs == null) userPrefs = mContext.getSharedPreferences("RewardCount", Context.MODE_PRIVATE);

        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int oldDay = userPrefs.getInt("day", 0);

        // The stored day starts at 0, which no day of month equals, so the first reward ever takes
        // this branch.
        if (day != oldDay) {
            userPrefs.edit().putInt("day", day).apply();
            userPrefs.edit().putInt("count", 1).apply();
            rewardCount = 1;
        } else {
            rewardCount = userPrefs.getInt("count", 0);
            rewardCount++;
            if (rewardCount == 3) {
                ((RewardVideoEvent) mContext).onRewardEvent(3);
            } else if (rewardCount == 5) {
                ((RewardVideoEvent) mContext).onRewardEvent(5);
            } else if (rewardCount == 10) {
                ((RewardVideoEvent) mContext).onRewardEvent(10);
            }
            userPrefs.edit().putInt("count", rewardCount).apply();
        }
        Log.e("LOGS", "Reward count: " + String.valueOf(rewardCount));
    }

    /**
     * Implemented by the Activity to receive the milestone counts 3, 5 and 10.
     */
    public interface RewardVideoEvent {
        void onRewardEvent(int rewardCount);
    }

}

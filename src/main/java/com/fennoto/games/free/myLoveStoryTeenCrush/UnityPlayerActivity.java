/*
 * Hosts the Unity player as the full-screen content view and forwards lifecycle, memory,
 * configuration, focus, key and touch events to it. Its other public and private methods reach the
 * AdHelper singleton on the UI thread, share an image through a chooser, schedule notification
 * alarms and record cancelled notification ids, and log analytics to the app-events logger and
 * Firebase. Session time is summed from the onResume timestamp up to each onPause. That total
 * feeds the minute milestones and the session_time parameter of chapter and reward events.
 */
package com.fennoto.games.free.myLoveStoryTeenCrush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implements AdHelper's reward callback so reward counts arrive in onRewardEvent and are logged
 * with the current session minutes.
 */
public class UnityPlayerActivity extends Activity implements AdHelper.RewardVideoEvent{

    /**
     * Milliseconds spent in the foreground, summed over each resume-to-pause interval. It does not
     * include the interval still running.
     */
    private long sessionTime = 0;
    private long sessionResumed;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Highest session milestone already logged, from 0 to 4. Once it reaches 4,
     * SendSessionTimeEvent stops reporting.
     */
    private int sessionLevel = 0;


    protected UnityPlayer mUnityPlayer;
    public static int SHARE_REQUEST = 2901;

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        {
            //inicijalizacija SharePreferences za Reklame

            SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // On the first launch the flag is cleared and no start ad is loaded. Every later
            // launch preloads one before the Unity player exists. commit writes synchronously, so
            // the flag is saved before startup continues.
            if(mPrefs.getBoolean("FirstTime", true))
            {
                mPrefs.edit().putBoolean("FirstTime", false).commit();
            }
            else
            {
                //da li mogu da pozovem na pocetku aplikacije, da je cim se ucita da pocnem da ucitavam reklamu ?
                AdHelper.getInstance(this).LoadAdsForStart(0);
            }

        }


        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The window surface is handed over to the Unity player
        getWindow().setFormat(PixelFormat.RGBX_8888);
        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        // The Unity player's settings decide the status bar; a missing key counts as true, giving
        // fullscreen.
        if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
        {
            getWindow ().setFlags (
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(mUnityPlayer);
        // Focus on the player view lets key events reach it without a touch first.
        mUnityPlayer.requestFocus();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        sessionTime = 0;
        sessionLevel = 0;

        // Keeps the display awake while the activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Sends an image at the given file path plus a text message through a system chooser. Any
     * result returns under SHARE_REQUEST. The URI is a plain file URI built from the path.
     */
    public void ShareToAll(String path, String msg)
    {
        Log.v("Share", "Path: " + path);
        Log.v("Share", "Message: " + msg);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        Uri u = Uri.fromFile(new File(path));

        share.putExtra(Intent.EXTRA_STREAM, u);
        share.putExtra(Intent.EXTRA_TEXT, msg);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(Intent.createChooser(share, "Share Image"), SHARE_REQUEST );
    }

    /**
     * Maps the timing string to an AdHelper load call on the UI thread. CHAPTER and REWARD share
     * LoadUnityAds and pass the string on so AdHelper can tell them apart. Any other value, for
     * example "BONUS", loads nothing.
     */
    private void LoadAds(final String timing)
    {
        //when, when  = SCENE, CHAPTER, EXIT, REWARD
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            public void run()
            {
                Log.e("LoadAds", "LoadAds");
                switch (timing)
                {
                    case "SCENE":
                    {
                        //load add for SCENE
                        AdHelper.getInstance(UnityPlayerActivity.this).LoadAdsForScene(0);
                        break;
                    }
                    case "CHAPTER":
                    {
                        //load add for CHAPTER
                        AdHelper.getInstance(UnityPlayerActivity.this).LoadUnityAds(0, timing);
                        break;
                    }
                    case "EXIT":
                    {
                        AdHelper.getInstance(UnityPlayerActivity.this).LoadAdsForExit(0);
                        break;
                    }
                    case "REWARD":
                    {
                        AdHelper.getInstance(UnityPlayerActivity.this).LoadUnityAds(0, timing);
                        break;
                    }
                }
            }

        });
    }




    /**
     * Forwards the start status to AdHelper on the UI thread.
     */
    private void CallCheckShowAdsOnStart(final String status)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            public void run()
        {
            AdHelper.getInstance(UnityPlayerActivity.this).CheckShowAdsOnStart(status);
        }

    });
    }

    /**
     * Shows the ad named by s through AdHelper on the UI thread, after logging the string.
     */
    private void StartShowAds(final String s)
    {
        Log.e("StartShowAds", "String: "+s);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            public void run()
            {
                AdHelper.getInstance(UnityPlayerActivity.this).ShowAds(s, 0);
            }

        });
    }

    /**
     * Logs "Chapter_<id>_Completed" with whole session minutes. The minutes are truncated by
     * integer division: 125000 ms gives 2. The same name and bundle go to both loggers.
     */
    private void SendChapterEvent(int chapterID)
    {
        int time = (int)(sessionTime / 1000 / 60);

        Bundle params = new Bundle();
        params.putInt("session_time", time);

        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("Chapter_" + String.valueOf(chapterID) + "_Completed", params);

        firebaseAnalytics.logEvent("Chapter_" + String.valueOf(chapterID) + "_Completed", params);

    }

    /**
     * Thresholds are checked from the highest down, so each call logs at most one milestone, using
     * strict greater-than. For example, 25 minutes skips the 45 and 30 checks, logs
     * Session_20_minutes and sets the level to 2.
     */
    private void SendSessionTimeEvent()
    {
        if(sessionLevel != 4)
        {
            if(sessionTime > 45 * 60 * 1000)
            {
                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                logger.logEvent("Session_45_minutes");

                firebaseAnalytics.logEvent("Session_45_minutes", null);

                sessionLevel = 4;
            }


            else if(sessionTime > 30*60*1000)
            {
                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                logger.logEvent("Session_30_minutes");

                firebaseAnalytics.logEvent("Session_30_minutes", null);

                sessionLevel = 3;
            }

            else if(sessionTime > 20*60*1000)
            {
                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                logger.logEvent("Session_20_minutes");
                firebaseAnalytics.logEvent("Session_20_minutes", null);

                sessionLevel = 2;
            }

            else if(sessionTime > 10*60*1000)
            {
                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                logger.logEvent("Session_10_minutes");
                firebaseAnalytics.logEvent("Session_10_minutes", null);

                sessionLevel = 1;
            }
        }

    }

    @Override
    public void onRewardEvent(int events)
    {
        // Minutes are truncated the same way as in SendChapterEvent.
        int time = (int)(sessionTime / 1000 / 60);

        Bundle params = new Bundle();
        params.putInt("session_time", time);

        // Only counts of 3, 5 and 10 are logged; any other count is ignored.
        if (events == 3)
            firebaseAnalytics.logEvent("Reward_3_video", params);
        else if(events == 5)
            firebaseAnalytics.logEvent("Reward_5_video", params);
        else if(events == 10)
            firebaseAnalytics.logEvent("Reward_10_video", params);
    }

    public void sendNotification(String rawNotification, int timeDelayInSec, int id)
    {
        Uri uri = Uri.parse("www.google.com"); //URL sa root aplikacije

        // The explicit AlarmReceiver component, action and data together set which alarm this
        // PendingIntent matches. The extras carry the message and id to the receiver.
        Intent i = new Intent("stopBugging", uri, this.getApplicationContext(), AlarmReceiver.class);//Android API dokumentacija
        //imam background aktivnost pa saljem unity vrednosti aktivnosti !!!
        i.putExtra("alarm_message", rawNotification);
        i.putExtra("idNotification", id);
        i.putExtra("cancel", "NO");
        Log.e("Unity saljem", timeDelayInSec*1000 + " with id: " + id);

        // The request code is the notification id, so each id has its own PendingIntent and a
        // later call with the same id reuses that match.
        PendingIntent pi = PendingIntent.getBroadcast(this, id, i, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // The delay is multiplied in int before being added to the long wall-clock time, so it
        // must stay at or below 2147483 seconds. RTC_WAKEUP wakes the device when it fires.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(timeDelayInSec* 1000), pi);
    }

    /**
     * Does not touch the scheduled alarm. It stores true under the id's decimal text, for example
     * 7 as "7", in a separate preferences file.
     */
    public void cancelNotification(int idNotification)
    {
        //Pravljej fajl ako ne postoji u koji su smestena resenja
        SharedPreferences settings = this.getSharedPreferences("notifikacijaCancel", MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        //Uzimas unity komande za resene aktivnosti i upisujes ih u fajl
        editor.putBoolean(Integer.toString(idNotification), true);
        editor.commit();
    }

    /**
     * If Wi-Fi is off, it is switched on. Otherwise the method tries to enable mobile data through
     * the non-public setMobileDataEnabled method found by reflection. A missing method or a failed
     * call is only printed, and the method returns normally.
     */
    void TurnOnWiFi()
    {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager.isWifiEnabled() == false)
        {
            wifiManager.setWifiEnabled(true);
        }
        else
        {
            ConnectivityManager dataManager  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Method dataMtd = null;
            try {
                dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            if(dataMtd != null)
                dataMtd.setAccessible(true);

            if(dataMtd != null)
            {
                try {
                    dataMtd.invoke(dataManager, true);
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }
    void SendNotificationToUser(int daysAfter)
    {
        Context context = getApplicationContext();
        // The application context keeps the alarm service independent of this activity's lifetime.
        AlarmService alarmService = new AlarmService(context);
        alarmService.startAlarm(daysAfter);
        alarmService.startAlarm(daysAfter);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AdHelper.getInstance(this).onStart();

        // Cancels broadcasts with request codes 0, 1 and 2 whose action is the package name.
        // Matching compares action and data, so alarms made by sendNotification use a different
        // action and are not cancelled here.
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction(getApplicationContext().getPackageName());
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        am.cancel(pendingIntent);
        pendingIntent.cancel();
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, 0);
        am.cancel(pendingIntent);
        pendingIntent.cancel();
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 2, intent, 0);
        am.cancel(pendingIntent);
        pendingIntent.cancel();

    }
    @Override protected void onStop()
    {
        super.onStop();
        AdHelper.getInstance(this).onStop();

    }

    @Override protected void onDestroy ()
    {
        // The Unity player is shut down before the activity's own teardown, and AdHelper is told
        // last.
        mUnityPlayer.quit();
        super.onDestroy();
        AdHelper.getInstance(this).onDestroy();

    }

    @Override protected void onPause()
    {
        // Adds the interval since onResume, then checks milestones before the player pauses. This
        // relies on onResume having set sessionResumed first.
        sessionTime += System.currentTimeMillis() - sessionResumed;
        SendSessionTimeEvent();

        super.onPause();

        mUnityPlayer.pause();

        AdHelper.getInstance(this).onPause();
    }
    @Override protected void onResume()
    {
        // Marks where the next foreground interval starts.
        sessionResumed =  System.currentTimeMillis();

        super.onResume();

        mUnityPlayer.resume();

        AdHelper.getInstance(this).onResume();

    }


    @Override
    public void onBackPressed()
    {
        // super is not called, so the default back handling does not run here; AdHelper decides
        // what happens.
        AdHelper.getInstance(this).onBackPressed();

    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }
    
    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical level frees Unity memory; milder trim levels just reach the
        // superclass.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }
    
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
    
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
    
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE events go straight to Unity. Others take normal dispatch, which
        // reaches onKeyDown and onKeyUp below, and those also forward to the player.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    
    /**
     * Touch and generic motion events are handed entirely to Unity, and its return value says
     * whether they were consumed.
     */
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    
    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
}

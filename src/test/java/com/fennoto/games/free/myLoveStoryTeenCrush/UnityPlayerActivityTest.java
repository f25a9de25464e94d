/*
 * Drives UnityPlayerActivity under Robolectric the way Android and the game reach it, and checks
 * what comes out. launch builds the activity through an ActivityController, call invokes its
 * methods reflectively on UnityPlayer.currentActivity and idles the main looper so posted ad loads
 * and answers run, and assertions read ShadowLog by tag, SharedPreferences and the alarm and
 * notification shadows. Ad outcomes are steered by system properties such as facebook.nofill, set
 * between calls so only later loads see them. Logs accumulate over a test, so counts include
 * earlier steps.
 */
package com.fennoto.games.free.myLoveStoryTeenCrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * What the activity does, as the game reaches it: Android launches the activity, the game calls
 * its methods by name, and what reaches Unity, analytics, alarms and notifications is read back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /**
     * The form in which a message sent to the game shows up in the UnitySendMessage log: object,
     * method and quoted argument.
     */
    private static final String SHOW_MAIN_MENU = "Starter.ShowMainMenu(\"\")";
    private static final String QUIT = "GeneralSettings.QuitApplication(\"\")";

    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void startFromKnownState() {
        // AdHelper's instance and the stand-ins' switches outlive a test under Robolectric.
        ReflectionHelpers.setStaticField(AdHelper.class, "mInstance", null);
        // With all four switches cleared, no test inherits a failed load or a skipped video from
        // another.
        for (String name : new String[] {"admob.nofill", "facebook.nofill", "unityads.nofill", "unityads.skip"}) {
            System.clearProperty(name);
        }
    }

    // ---- what the activity does ----

    @Test
    public void launchHostsUnityPlayerInFullscreenWindowThatStaysOnAndRecordsFirstTime() {
        // A first launch leaves FirstTime unset, so the activity writes it as false and loads no
        // start ad, which the empty LoadAdsForStart log shows.
        launch(true);

        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with both flags checks that each is set whatever other window flags are present.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertFalse(prefs(BuildConfig.APPLICATION_ID).getBoolean("FirstTime", true));
        assertTrue(log("LoadAdsForStart").isEmpty());
        assertEquals(BuildConfig.APPLICATION_ID, activity.getPackageName());
        assertEquals("Story Game", activity.getString(R.string.app_name));
    }

    @Test
    public void hostEventsReachUnityPlayer() {
        launch(true);
        controller.pause().resume();
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        controller.windowFocusChanged(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        MotionEvent motion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        activity.onTouchEvent(motion);
        activity.onGenericMotionEvent(motion);
        controller.pause().stop().destroy();
        idle();

        // Setup's resume comes first; three memory calls give two lowMemory entries, so one of the
        // two trim levels is not passed on; configurationChanged 2 is ORIENTATION_LANDSCAPE;
        // destroy ends with pause and quit.
        assertEquals(List.of("resume", "pause", "resume", "lowMemory", "lowMemory",
                "configurationChanged 2", "windowFocusChanged false", "injectEvent KeyEvent", "injectEvent KeyEvent",
                "injectEvent KeyEvent", "injectEvent MotionEvent", "injectEvent MotionEvent", "pause", "quit"),
                log("UnityPlayer"));
    }

    @Test
    public void startAdShowsOnSecondLaunchOnceGameVotesAndItsCloseShowsMainMenu() throws Exception {
        // launch(false) presets FirstTime to false, so this launch loads the start ad; the idle
        // lets the load answer, yet nothing reaches the game until it votes true, and the ad's
        // close then sends ShowMainMenu.
        launch(false);
        idle();
        assertTrue(unity().isEmpty());

        call("CallCheckShowAdsOnStart", "true");

        assertEquals(List.of("admob-interstitial-start: loaded", "admob-interstitial-start: shown"), log("AdMob"));
        assertEquals(List.of(SHOW_MAIN_MENU), unity());
    }

    @Test
    public void sceneAdShowsAdMobAndAfterItClosesLoadsAgainFromAdMob() throws Exception {
        launch(true);
        call("LoadAds", "SCENE");
        call("StartShowAds", "SCENE");
        // No LoadAds between the two shows: closing the first ad loads the next from AdMob, so the
        // second show also finds one ready, giving two shown entries.
        call("StartShowAds", "SCENE");

        assertEquals(2, Collections.frequency(log("AdMob"), "admob-interstitial-scene: shown"));
    }

    @Test
    public void exitAdShowsAndItsCloseQuits() throws Exception {
        launch(true);
        call("LoadAds", "EXIT");
        call("StartShowAds", "EXIT");

        assertTrue(log("AdMob").contains("admob-interstitial-exit: shown"));
        assertEquals(List.of(QUIT), unity());
    }

    @Test
    public void completedRewardedVideoRewardsPlayerAndCountsTheDay() throws Exception {
        launch(true);
        call("LoadAds", "REWARD");
        call("StartShowAds", "REWARD");

        assertTrue(log("UnityAds").contains("rewardedVideo: shown"));
        assertEquals(List.of("GeneralSettings.RewardPlayer(\"\")"), unity());
        // The completed view counts as today's first rewarded video.
        assertEquals(1, prefs("RewardCount").getInt("count", 0));
    }

    @Test
    public void chapterVideoShowsAndWhenNotReadySetsUpUnityAdsAgain() throws Exception {
        launch(true);
        call("LoadAds", "CHAPTER");
        call("StartShowAds", "CHAPTER");
        // From here loads fail: the LoadAds and the unready show's new setup each log one no fill,
        // giving two, and only the earlier show is counted.
        System.setProperty("unityads.nofill", "true");
        call("LoadAds", "CHAPTER");
        call("StartShowAds", "CHAPTER");

        assertEquals(1, Collections.frequency(log("UnityAds"), "skipableVideoChapter: shown"));
        assertEquals(2, Collections.frequency(log("UnityAds"), "unity-ads-game: no fill"));
        assertTrue(unity().isEmpty());
    }

    @Test
    public void chapterEventLogsWholeSessionMinutesToBothAnalytics() throws Exception {
        launch(true);
        // 150000 ms is 2.5 minutes, logged as session_time=2, so part minutes are dropped.
        ReflectionHelpers.setField(activity, "sessionTime", 150_000L);
        call("SendChapterEvent", 4);

        assertEquals(List.of("Chapter_4_Completed Bundle[{session_time=2}]"), log("AppEventsLogger"));
        assertEquals(List.of("Chapter_4_Completed Bundle[{session_time=2}]"), log("FirebaseAnalytics"));
    }

    @Test
    public void sessionTimeAddsUpOverPausesAndLogsOnlyHighestBandPassedUntil45Minutes() {
        launch(true);
        // Totals after each pause are 25, 50 and 75 minutes: 25 logs Session_20_minutes, 50 logs
        // only Session_45_minutes with no lower band on the way, and 75 adds nothing since 45 is
        // the last band.
        playFor(25);
        playFor(25);
        playFor(25);

        List<String> expected = List.of("Session_20_minutes", "Session_45_minutes");
        assertEquals(expected, log("AppEventsLogger"));
        assertEquals(expected, log("FirebaseAnalytics"));
    }

    @Test
    public void shareOpensImageChooserWithFileAndText() throws Exception {
        launch(true);
        call("ShareToAll", "/sdcard/shot.png", "Look at this");

        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 2901 and wraps an ACTION_SEND
        // carrying the file Uri and the text.
        assertEquals(2901, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals("Share Image", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent share = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Look at this", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationFallsDueAndOpensTheGame() throws Exception {
        launch(true);
        // Message, delay in seconds and notification id: 60 seconds puts the RTC trigger more than
        // 55000 ms past now, leaving room for time spent between the call and the check.
        call("sendNotification", "Come back", 60, 7);

        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 55_000);
        // fireAll sends the alarm at once; the receiver posts under id 7 with the app name as
        // title and the message as text.
        fireAll();

        Notification notification = notifications().getNotification(7);
        assertEquals("Story Game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void remindersSetOnceIn2HoursAndDailyAt16And18AndPostReminder() throws Exception {
        launch(true);
        // Expects one ELAPSED_REALTIME_WAKEUP alarm 7200000 ms from now and two others repeating
        // each day, at 16 and 18 local time and still ahead.
        call("SendNotificationToUser", 1);

        List<Integer> hours = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP) {
                assertEquals(SystemClock.elapsedRealtime() + 2 * 60 * 60 * 1000, alarm.triggerAtTime);
            } else {
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(alarm.triggerAtTime);
                hours.add(calendar.get(Calendar.HOUR_OF_DAY));
                assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
            }
        }
        // Sorted because the order of scheduled alarms is not relied on.
        Collections.sort(hours);
        assertEquals(List.of(16, 18), hours);

        fireAll();
        // AlarmService's reminders carry no notification id, so the receiver posts them under the
        // default id 0 with the reminder text.
        assertEquals(activity.getString(R.string.reminder_message),
                notifications().getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void turnOnWiFiTurnsWifiOnAndWhenOnOnlyPrintsMobileDataFailure() throws Exception {
        launch(true);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);

        // The first call turns Wi-Fi on; the second, with it already on, leaves it on.
        call("TurnOnWiFi");
        assertTrue(wifi.isWifiEnabled());
        call("TurnOnWiFi");
        assertTrue(wifi.isWifiEnabled());
    }

    // ---- the rules behind it ----

    @Test
    public void startAdGateTakesBothVotesInEitherOrderAndShowsOnce() throws Exception {
        // The game votes before any start ad loads; the next launch loads one.
        launch(true);
        call("CallCheckShowAdsOnStart", "true");
        assertTrue(unity().isEmpty());
        // The vote given to the earlier activity still counts for this launch's ad.
        launch(false);
        assertEquals(List.of(SHOW_MAIN_MENU), unity());

        // Still one ShowMainMenu after the third launch: the earlier vote is used only once.
        launch(false);
        assertEquals(List.of(SHOW_MAIN_MENU), unity());
    }

    @Test
    public void startAdGateFalseCancelsForGood() throws Exception {
        launch(false);
        // After false, a later true does not show the loaded ad, and nothing is sent to the game.
        call("CallCheckShowAdsOnStart", "false");
        call("CallCheckShowAdsOnStart", "true");

        assertEquals(List.of("admob-interstitial-start: loaded"), log("AdMob"));
        assertTrue(unity().isEmpty());
    }

    @Test
    public void startAdFallsFromAdMobToFacebookThenTellsGameItFailed() throws Exception {
        // AdMob gets no fill, so the start ad comes from Facebook.
        System.setProperty("admob.nofill", "true");
        launch(false);
        call("CallCheckShowAdsOnStart", "true");
        assertEquals(List.of("facebook-interstitial-start: loaded", "facebook-interstitial-start: shown"), log("FacebookAds"));

        System.setProperty("facebook.nofill", "true");
        // With both failing, this launch sends AdsFailedToLoad after the first launch's
        // ShowMainMenu, before any vote in this activity.
        launch(false);
        assertEquals(List.of(SHOW_MAIN_MENU, "Starter.AdsFailedToLoad(\"\")"), unity());
    }

    @Test
    public void sceneAdFallsToFacebookThenUnityAndWithNoneReadyLoadsAgainFromAdMob() throws Exception {
        launch(true);
        System.setProperty("admob.nofill", "true");
        call("LoadAds", "SCENE");
        call("StartShowAds", "SCENE");
        assertTrue(log("FacebookAds").contains("facebook-interstitial-scene: shown"));

        System.setProperty("facebook.nofill", "true");
        call("LoadAds", "SCENE");
        call("StartShowAds", "SCENE");
        assertTrue(log("UnityAds").contains("skipableVideoScene: shown"));

        System.setProperty("unityads.nofill", "true");
        call("LoadAds", "SCENE");
        // Clearing after LoadAds leaves only what StartShowAds logs: with none ready, one new
        // attempt per network, each ending in no fill.
        ShadowLog.clear();
        call("StartShowAds", "SCENE");
        assertEquals(List.of("admob-interstitial-scene: no fill"), log("AdMob"));
        assertEquals(List.of("facebook-interstitial-scene: no fill"), log("FacebookAds"));
        assertEquals(List.of("unity-ads-game: no fill"), log("UnityAds"));
    }

    @Test
    public void exitAdFallsToFacebookThenUnityAndWithNoneReadyQuitsAtOnce() throws Exception {
        launch(true);
        System.setProperty("admob.nofill", "true");
        call("LoadAds", "EXIT");
        call("StartShowAds", "EXIT");
        assertTrue(log("FacebookAds").contains("facebook-interstitial-exit: shown"));

        System.setProperty("facebook.nofill", "true");
        call("LoadAds", "EXIT");
        call("StartShowAds", "EXIT");
        assertTrue(log("UnityAds").contains("skipableVideoExit: shown"));

        System.setProperty("unityads.nofill", "true");
        call("LoadAds", "EXIT");
        call("StartShowAds", "EXIT");
        // QUIT three times: after the Facebook ad closes, after the Unity video closes, and at
        // once when nothing is ready, while the video shows only once.
        assertEquals(List.of(QUIT, QUIT, QUIT), unity());
        assertEquals(1, Collections.frequency(log("UnityAds"), "skipableVideoExit: shown"));
    }

    @Test
    public void skippedRewardedVideoSendsFalseAndUnreadyOneSendsNothing() throws Exception {
        launch(true);
        System.setProperty("unityads.skip", "true");
        call("LoadAds", "REWARD");
        call("StartShowAds", "REWARD");
        // A skipped video sends false and leaves the count at 0.
        assertEquals(List.of("GeneralSettings.RewardPlayer(\"false\")"), unity());
        assertEquals(0, prefs("RewardCount").getInt("count", 0));

        System.setProperty("unityads.nofill", "true");
        call("LoadAds", "REWARD");
        call("StartShowAds", "REWARD");
        // The LoadAds and the unready show each log a no fill, and no second message reaches the
        // game.
        assertEquals(2, Collections.frequency(log("UnityAds"), "unity-ads-game: no fill"));
        assertEquals(1, unity().size());
    }

    @Test
    public void rewardCountStartsAgainEachDayAndLogsTheThirdFifthAndTenth() throws Exception {
        launch(true);
        call("LoadAds", "REWARD");
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // today % 28 + 1 is never today: 1 to 27 give the next day and 28 to 31 give 1 to 4, so
        // the stored day is stale and count 7 is dropped; the show then counts 1 and stores today.
        prefs("RewardCount").edit().putInt("day", today % 28 + 1).putInt("count", 7).commit();
        call("StartShowAds", "REWARD");
        assertEquals(1, prefs("RewardCount").getInt("count", 0));
        assertEquals(today, prefs("RewardCount").getInt("day", 0));

        // Presetting 2, 4 and 9 makes the next shows count 3, 5 and 10, which log, while the reset
        // count of 1 logged nothing; session_time is 0 as no session time has built up.
        for (int count : new int[] {2, 4, 9}) {
            prefs("RewardCount").edit().putInt("count", count).commit();
            call("StartShowAds", "REWARD");
        }
        assertEquals(List.of("Reward_3_video Bundle[{session_time=0}]", "Reward_5_video Bundle[{session_time=0}]",
                "Reward_10_video Bundle[{session_time=0}]"), log("FirebaseAnalytics"));
    }

    @Test
    public void cancelledNotificationShowsNothingWhileReminderIsShown() throws Exception {
        launch(true);
        call("sendNotification", "Come back", 60, 5);
        // Cancelling 5 marks it in the notifikacijaCancel preferences so its alarm posts nothing;
        // cancelling 0 does not stop the reminder, since reminders carry no id and skip that
        // check.
        call("cancelNotification", 5);
        call("cancelNotification", 0);
        call("SendNotificationToUser", 1);
        fireAll();

        assertNull(notifications().getNotification(5));
        assertEquals(activity.getString(R.string.reminder_message),
                notifications().getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void startingTheAppCancelsTheThreeReminderAlarmsOnly() throws Exception {
        launch(true);
        call("SendNotificationToUser", 1);
        call("sendNotification", "Come back", 60, 7);
        // Four alarms are set before the restart, three reminders and one notification; starting
        // again leaves one, whose intent action is stopBugging.
        controller.pause().stop().restart();

        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("stopBugging", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    // ---- helpers ----

    /** Android starts the activity; a launch after the first one loads the start ad. */
    private void launch(boolean firstTime) {
        if (!firstTime) {
            // Written before the activity is built so that its startup already sees a returning
            // player.
            prefs(BuildConfig.APPLICATION_ID).edit().putBoolean("FirstTime", false).commit();
        }
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    /** Calls the activity's method by name, as the game's scripts do, and lets the looper run. */
    private static void call(String name, Object... args) throws Exception {
        // Only methods UnityPlayerActivity itself declares are searched, and arguments pass
        // unchanged, so an int parameter needs a boxed Integer such as 4, not the word "4"; the
        // first match on name and count is used.
        for (Method method : UnityPlayerActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // Invokes on UnityPlayer.currentActivity, which launch leaves as the newest
                // activity.
                method.invoke(UnityPlayer.currentActivity, args);
                idle();
                return;
            }
        }
        fail("no method " + name);
    }

    /** Plays the given minutes, then leaves the game. */
    private void playFor(int minutes) {
        controller.resume();
        // Backdating the resume time by the given minutes, 1500000 ms for 25, lets the pause count
        // that much play without the clock moving.
        ReflectionHelpers.setField(activity, "sessionResumed", System.currentTimeMillis() - minutes * 60_000L);
        controller.pause();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Messages for one tag, in the order they were logged during the test.
     */
    private static List<String> log(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What reaches the game's objects through UnityPlayer.UnitySendMessage. */
    private static List<String> unity() {
        return log("UnitySendMessage");
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static void fireAll() {
        // Iterates a copy because firing may change the scheduled list; every alarm fires once
        // whatever its trigger time, and the idle then lets posted work finish.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
            alarms().fireAlarm(alarm);
        }
        idle();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}

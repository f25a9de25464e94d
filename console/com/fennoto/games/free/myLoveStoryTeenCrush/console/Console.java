/*
 * Runs an interactive console inside a JUnit test so that Robolectric's runner provides the
 * Android environment; main starts Session through JUnitCore and turns its result into the exit
 * code. Session.run splits each input line into words and hands them to run, which restarts the
 * activity, lets time pass or calls a method reflectively on UnityPlayer.currentActivity. show
 * then idles the looper and prints only what is new since its last call, tracked by logsShown and
 * the shown set. Alarm due times live in dueAt, which show fills and waitFor consumes, so show
 * must run after anything that may schedule an alarm.
 */
package com.fennoto.games.free.myLoveStoryTeenCrush.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.fennoto.games.free.myLoveStoryTeenCrush.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does the Unity engine's part for the activity: Robolectric stands in for Android, and each input
 * line is a call of the game's scripts, or launch, wait or quit. After each line the main looper
 * runs until idle, and what the host shows is printed: the log, the activities started and the
 * notifications posted.
 */
public class Console {

    /**
     * Prints the stack trace of each failure, such as an exception that escaped the session, and
     * exits with 0 when the session passed and 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        /**
         * Group 1 holds a double-quoted word without its quotes, group 2 any other run of
         * non-space characters: sendNotification "Come back" 60 7 gives sendNotification, Come
         * back, 60 and 7. A lone quote is not special, so "a b gives "a and b.
         */
        private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
        /** Android's own log lines, left out of what is printed. */
        private static final Set<String> ANDROID_TAGS = Set.of("LifecycleMonitor", "OverlayConfig", "WindowOnBackDispatcher");

        private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        private final Context context = RuntimeEnvironment.getApplication();
        /**
         * The shadow only records alarms; they fire when waitFor calls fireAlarm.
         */
        private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        /** When each alarm falls due, in elapsed realtime. */
        private final Map<ScheduledAlarm, Long> dueAt = new IdentityHashMap<>();
        /**
         * Notifications already printed, compared by identity, so each posted Notification object
         * is printed once however often show runs.
         */
        private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        private ActivityController<UnityPlayerActivity> controller;
        /**
         * Index of the first ShadowLog entry not yet printed; the log list keeps growing over the
         * session, so this is how each entry prints once.
         */
        private int logsShown;

        @Test
        public void run() throws Exception {
            controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            show();
            System.out.println("ready: type <method> <arguments>, launch, wait <seconds> or quit");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                List<String> words = new ArrayList<>();
                for (Matcher m = WORD.matcher(line); m.find(); ) {
                    words.add(m.group(1) != null ? m.group(1) : m.group(2));
                }
                if (words.isEmpty()) {
                    continue;
                }
                System.out.println("> " + line.trim());
                // An exception thrown inside the called method arrives wrapped, so its cause is
                // printed; RuntimeException covers NumberFormatException from parsing and the
                // IllegalArgumentException from call. Either way show is skipped, and what the
                // failed step logged prints after the next line.
                try {
                    run(words.get(0), words.subList(1, words.size()));
                    show();
                } catch (InvocationTargetException e) {
                    System.out.println("error: " + e.getCause());
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
            }
        }

        /**
         * launch needs no words and wait exactly one, in seconds, so wait 90 runs the clock 90000
         * ms; any other word count goes to call as a method name.
         */
        private void run(String command, List<String> args) throws Exception {
            if (command.equals("launch") && args.isEmpty()) {
                // The old activity is paused, stopped and destroyed before the new one is built,
                // so the app sees a full exit and then a fresh start.
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            } else if (command.equals("wait") && args.size() == 1) {
                waitFor(Long.parseLong(args.get(0)) * 1000);
            } else {
                call(UnityPlayer.currentActivity, command, args);
            }
        }

        /** Calls the activity's method by name, as Unity's AndroidJavaObject.Call does. */
        private static void call(Object target, String name, List<String> args) throws Exception {
            // Walks from the object's class up through its superclasses, so inherited methods can
            // be called; the first method with the same name and parameter count wins, and
            // getDeclaredMethods has no set order, so of two such overloads either may be picked.
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    Class<?>[] params = method.getParameterTypes();
                    if (method.getName().equals(name) && params.length == args.size()) {
                        Object[] values = new Object[params.length];
                        for (int i = 0; i < params.length; i++) {
                            // Only int and String parameters can be filled from words; any other
                            // type stops the call here, without trying other methods of that name.
                            if (params[i] == int.class) {
                                values[i] = Integer.parseInt(args.get(i));
                            } else if (params[i] == String.class) {
                                values[i] = args.get(i);
                            } else {
                                throw new IllegalArgumentException(name + " takes a " + params[i].getSimpleName());
                            }
                        }
                        method.setAccessible(true);
                        method.invoke(target, values);
                        return;
                    }
                }
            }
            throw new IllegalArgumentException("no method " + name + " with " + args.size() + " argument(s)");
        }

        /**
         * Lets the time pass, firing each alarm that falls due on the way. The app sets RTC alarms
         * from the wall clock, which Robolectric does not move, so each one is due its distance
         * from the wall clock after the moment it was first seen.
         */
        private void waitFor(long millis) {
            long end = SystemClock.elapsedRealtime() + millis;
            // Each round takes the earliest alarm due by end and drops its entry, so it fires once
            // unless given a new due time below.
            for (ScheduledAlarm next; (next = nextDue(end)) != null; ) {
                long due = dueAt.remove(next);
                // An alarm already overdue gives a negative gap, which max turns into zero so the
                // clock is never asked to go back.
                looper.idleFor(Duration.ofMillis(Math.max(0, due - SystemClock.elapsedRealtime())));
                alarms.fireAlarm(next);
                // For a repeating alarm, the scheduled alarm with the same PendingIntent and no
                // due time yet is its next occurrence, due one interval after the fired one rather
                // than after now: a daily alarm due at 5000 is next due at 86405000.
                for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    if (next.interval > 0 && alarm.operation == next.operation && !dueAt.containsKey(alarm)) {
                        dueAt.put(alarm, due + next.interval);
                    }
                }
                show();
            }
            looper.idleFor(Duration.ofMillis(end - SystemClock.elapsedRealtime()));
        }

        /**
         * Returns the alarm with the smallest due time not after end, or null when none is due by
         * then; on equal times the one listed first wins, since only a strictly smaller time
         * replaces it.
         */
        private ScheduledAlarm nextDue(long end) {
            ScheduledAlarm next = null;
            for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                long due = dueAt.get(alarm);
                if (due <= end && (next == null || due < dueAt.get(next))) {
                    next = alarm;
                }
            }
            return next;
        }

        /** Idles the main looper and prints the log, the started activities and the notifications. */
        private void show() {
            looper.idle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logsShown < logs.size(); logsShown++) {
                ShadowLog.LogItem log = logs.get(logsShown);
                if (!ANDROID_TAGS.contains(log.tag)) {
                    System.out.println("log    " + log.tag + ": " + log.msg);
                }
            }
            // getNextStartedActivity takes each started intent off the application's queue, so
            // each prints once.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("start  " + describe(started));
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (shown.add(notification)) {
                    System.out.println("notify " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            // RTC alarms are placed on elapsed realtime by their distance from the wall clock:
            // with elapsed 5000, wall 1000000 and trigger 1060000 the alarm is due at 65000;
            // elapsed-realtime alarms keep their trigger time.
            long wall = System.currentTimeMillis();
            for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
                // putIfAbsent fixes the due time at an alarm's first sighting, so later calls do
                // not shift it.
                dueAt.putIfAbsent(alarm, rtc ? SystemClock.elapsedRealtime() + alarm.triggerAtTime - wall : alarm.triggerAtTime);
            }
        }

        /**
         * Builds one line from the action (null when unset), the MIME type if any and each extra
         * as key=value; an Intent extra, such as a chooser's wrapped share intent, is described
         * recursively in brackets.
         */
        private static String describe(Intent intent) {
            StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
            if (intent.getType() != null) {
                text.append(" type=").append(intent.getType());
            }
            Bundle extras = intent.getExtras();
            for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
            return text.toString();
        }
    }
}

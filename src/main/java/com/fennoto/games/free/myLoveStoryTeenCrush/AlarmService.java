/*
 * Schedules three broadcasts to AlarmReceiver, each with the package name as its action: a single
 * one two hours after the call, and repeating ones daily at 16:00 and at 18:00 local time. Each
 * uses its own PendingIntent request code (0, 1, 2), so the three stay apart. A new call with the
 * same code replaces the alarm scheduled earlier under that code.
 */
package com.fennoto.games.free.myLoveStoryTeenCrush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

class AlarmService
{
    private Context context;
    public AlarmService(Context context)
    {
        this.context = context;
    }

    public void startAlarm(int numberOfStarts)
    {


                                                                                        //Build alarm - once, in 2 hours
            Intent intent_2h = new Intent(context, AlarmReceiver.class);
            intent_2h.setAction(context.getPackageName());

            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, intent_2h, 0);
            AlarmManager am_2h = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // 120 * 60 * 1000 is 7,200,000 ms. ELAPSED_REALTIME_WAKEUP measures from boot, so
            // clock changes do not move it, and it wakes the device.
            am_2h.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 120 * 60 * 1000, mAlarmSender); //2h in millisec



                                                                                        //Build alarm - every day at 16h
            Intent intent_16h = new Intent(context, AlarmReceiver.class);
            intent_16h.setAction(context.getPackageName());

            // Request code 1 keeps this PendingIntent separate from the two-hour one, whose Intent
            // is otherwise equal.
            mAlarmSender = PendingIntent.getBroadcast(context, 1, intent_16h, 0);
            AlarmManager am_16h = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Calendar calendar_16h = Calendar.getInstance();
            calendar_16h.setTimeInMillis(System.currentTimeMillis());
            calendar_16h.set(Calendar.HOUR_OF_DAY, 16);
            calendar_16h.set(Calendar.MINUTE, 0);
            calendar_16h.set(Calendar.SECOND, 0);


            Calendar calendar_16h_Now = Calendar.getInstance();
            // Once the hour has reached 16, the first alarm moves to tomorrow. At 17:30 it first
            // fires tomorrow at 16:00; at 15:59 it fires today.
            if (calendar_16h_Now.get(Calendar.HOUR_OF_DAY) >= 16)
            {
                calendar_16h.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Inexact repeating lets the system shift each daily delivery to batch it with other
            // alarms.
            am_16h.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar_16h.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAlarmSender);

                                                                                        //Build alarm - every day at 18h
            Intent intent_18h = new Intent(context, AlarmReceiver.class);
            intent_18h.setAction(context.getPackageName());

            mAlarmSender = PendingIntent.getBroadcast(context, 2, intent_18h, 0);
            AlarmManager am_18h = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Calendar calendar_18h = Calendar.getInstance();
            calendar_18h.setTimeInMillis(System.currentTimeMillis());
            calendar_18h.set(Calendar.HOUR_OF_DAY, 18);
            calendar_18h.set(Calendar.MINUTE, 0);
            calendar_18h.set(Calendar.SECOND, 0);

            Calendar calendar_18h_Now = Calendar.getInstance();
            // The same rule applies for 18:00: at 18:05 the first alarm fires tomorrow.
            if (calendar_18h_Now.get(Calendar.HOUR_OF_DAY) >= 18)
            {
                calendar_18h.add(Calendar.DAY_OF_MONTH, 1);
            }
            am_18h.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar_18h.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAlarmSender);


    }
}

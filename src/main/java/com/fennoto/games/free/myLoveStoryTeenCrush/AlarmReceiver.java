package com.fennoto.games.free.myLoveStoryTeenCrush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the local notifications whose alarms UnityPlayerActivity.sendNotification and
 * AlarmService.startAlarm set. A tap opens the game.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        int id = intent.getIntExtra("idNotification", 0);

        // A notification the game cancelled by id (UnityPlayerActivity.cancelNotification) is not
        // shown. Reminders from AlarmService carry no id and are always shown.
        if (intent.hasExtra("idNotification")
                && context.getSharedPreferences("notifikacijaCancel", Context.MODE_PRIVATE).getBoolean(Integer.toString(id), false))
        {
            return;
        }

        String message = intent.getStringExtra("alarm_message");
        if (message == null)
        {
            message = context.getString(R.string.reminder_message);
        }

        Intent open = new Intent(context, UnityPlayerActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open, 0);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }
}

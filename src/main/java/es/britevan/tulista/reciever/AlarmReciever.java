/*
 * Turns an alarm broadcast into one notification whose tap launches MainActivity, but only while
 * the reminders preference is on. Every receipt posts under the same id, so a newer reminder
 * replaces one still on screen instead of stacking.
 */
package es.britevan.tulista.reciever;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.prefs.AppPreferences;

import es.britevan.tulista.MainActivity;
import es.britevan.tulista.R;

/**
 * Receives the two reminder alarms set by ReminderManager and, while reminders are on, posts a
 * notification that opens the app.
 */
public class AlarmReciever extends BroadcastReceiver {

    /**
     * On Android 8.0 and later a notification posted to a channel that was never created is not
     * shown, which is why onReceive creates this channel first.
     */
    private static final String CHANNEL_ID = "reminders";
    /**
     * Reusing one id makes notify replace the previous reminder.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked on each broadcast, so switching reminders off silences alarms that are still
        // scheduled.
        if (!AppPreferences.getInstance(context).isShowReminders()) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name, so doing this on
            // every alarm does not pile up channels.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reminder_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, MainActivity.class);
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the launcher's own intent, so a tap brings an
        // existing task forward.
        open.setAction(Intent.ACTION_MAIN);
        open.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required when starting an activity from a receiver's non-activity context.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 12 and later require a mutability flag; UPDATE_CURRENT keeps one PendingIntent
        // for request code 0.
        PendingIntent tap = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setAutoCancel removes the notification once it is tapped.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.reminder_title))
                .setContentText(context.getString(R.string.reminder_text))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }
}

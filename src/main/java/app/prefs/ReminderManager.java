package app.prefs;

import app.shoppinglist.SharedDefaults;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import es.britevan.tulista.reciever.AlarmReciever;

import java.util.Calendar;

/**
 * Schedules and cancels two one-shot alarms to AlarmReciever, using request codes 1 and 2.
 */
public abstract class ReminderManager {

    public static final void cancelAlarms(Context context) {

        Log.d("ReminderManager", "Disable alarm");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReciever.class);

        // Cancelling matches on request code, intent and the MUTABLE/IMMUTABLE flag, so these must
        // equal those used in scheduleNextAlarms.
        am.cancel(PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        am.cancel(PendingIntent.getBroadcast(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
    }

    public static final void scheduleNextAlarms(Context context) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReciever.class);

        Log.d("ReminderManager", "Configuring next reminders alarm");
        Calendar calendar = Calendar.getInstance();

        // The first alarm fires SharedDefaults.firstReminderDays days from now; with 3 and 4 days,
        // the alarms fall 3 and 7 days out.
        calendar.add(Calendar.DAY_OF_YEAR, SharedDefaults.firstReminderDays);

        // RTC does not wake the device; an alarm due during sleep is delivered at the next
        // wake-up. Setting an alarm again with the same PendingIntent replaces the earlier one.
        am.set(AlarmManager.RTC, calendar.getTimeInMillis(),
                PendingIntent.getBroadcast(context, 1, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        // The second alarm is counted from the date of the first one.
        calendar.add(Calendar.DAY_OF_YEAR, SharedDefaults.daysToSecondReminder);

        am.set(AlarmManager.RTC, calendar.getTimeInMillis(),
                PendingIntent.getBroadcast(context, 2, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
    }
}

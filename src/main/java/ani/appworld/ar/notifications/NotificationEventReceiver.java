/*
 * Alarm-based scheduling path for notification checks. setupAlarm registers a repeating RTC_WAKEUP
 * alarm every five hours, which broadcasts ACTION_START_NOTIFICATION_SERVICE back to this
 * receiver. onReceive maps that action, and the delete action, to the matching
 * NotificationIntentService intent and starts it while holding a wake lock, which the service
 * releases when it finishes. getDeleteIntent is attached to posted notifications, so dismissing
 * one comes back here as ACTION_DELETE_NOTIFICATION.
 */
package ani.appworld.ar.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {
    private static final String ACTION_START_NOTIFICATION_SERVICE
            = "ACTION_START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION
            = "ACTION_DELETE_NOTIFICATION";
    private static final int NOTIFICATIONS_INTERVAL_IN_HOURS = 5;

    public static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        // Both PendingIntents use request code 0 but differ by action, so they stay distinct.
        // FLAG_UPDATE_CURRENT reuses a matching one rather than creating another.
        return PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static long getTriggerAt(Date now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // For example, now at 10:00 gives a first trigger at 15:00.
        calendar.add(Calendar.HOUR, NOTIFICATIONS_INTERVAL_IN_HOURS);
        return calendar.getTimeInMillis();
    }

    public static void removeAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        // This builds the same action and request code as setupAlarm, so the PendingIntent matches
        // and cancel removes that alarm.
        PendingIntent alarmIntent = NotificationEventReceiver.getStartPendingIntent(context);
        alarmManager.cancel(alarmIntent);
    }

    public static void setupAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = NotificationEventReceiver.getStartPendingIntent(context);
        // Clears any alarm registered earlier for the same PendingIntent before setting a new one,
        // so repeated setup calls restart the schedule from now.
        alarmManager.cancel(alarmIntent);
        Date now = new Date();
        // The interval is 5 × INTERVAL_HOUR, which is 18,000,000 ms.
        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                getTriggerAt(now),
                NOTIFICATIONS_INTERVAL_IN_HOURS * AlarmManager.INTERVAL_HOUR,
                alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Intent serviceIntent = null;
            if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
                serviceIntent = NotificationIntentService.createStartIntent(context);
            } else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
                serviceIntent = NotificationIntentService.createDeleteIntent(context);
            }
            if (serviceIntent != null) {
                // startWakefulService holds a wake lock until the service calls
                // completeWakefulIntent. Unrecognised actions start nothing.
                startWakefulService(context, serviceIntent);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }

    }
}

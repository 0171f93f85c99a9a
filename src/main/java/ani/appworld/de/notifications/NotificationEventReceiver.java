/*
 * Drives the pre-scheduler notification cycle with AlarmManager. setupAlarm books a repeating
 * wake-up broadcast every 5 hours, first firing 5 hours from now. removeAlarm cancels it. On
 * receipt, the start action becomes NotificationIntentService's start intent and the delete action
 * its delete intent; either is started while holding a wake lock.
 */
package ani.appworld.de.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {

    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";
    /**
     * Used both for the first trigger offset and for the repeat interval.
     */
    private static final int NOTIFICATIONS_INTERVAL_IN_HOURS = 5;

    public static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        // Same request code as the start intent, but the action differs, so the two PendingIntents
        // stay distinct.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static long getTriggerAt(Date now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Adds 5 hours to the given moment, for example 10:00 becomes 15:00.
        calendar.add(Calendar.HOUR, NOTIFICATIONS_INTERVAL_IN_HOURS);
        return calendar.getTimeInMillis();
    }


    public static void removeAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getStartPendingIntent(context);
        // Cancels whichever alarm holds a PendingIntent equal to the start one; if none is set,
        // nothing happens.
        alarmManager.cancel(alarmIntent);
    }

    public static void setupAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getStartPendingIntent(context);
        long triggerTime = getTriggerAt(new Date());
        // Any alarm already booked with this intent is cleared first, so calling setupAlarm again
        // restarts the cycle from now.
        alarmManager.cancel(alarmIntent);
        // RTC_WAKEUP wakes the device; the interval is 1000 * 60 * 60 * 5 = 18,000,000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, 1000 * 60 * 60 * NOTIFICATIONS_INTERVAL_IN_HOURS, alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Intent serviceIntent = null;
            // Actions other than the two known ones start no service.
            if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
                serviceIntent = NotificationIntentService.getStartIntent(context);
            } else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
                serviceIntent = NotificationIntentService.getDeleteIntent(context);
            }

            if (serviceIntent != null) {
                // The wake lock taken here lasts until the service calls completeWakefulIntent.
                startWakefulService(context, serviceIntent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}

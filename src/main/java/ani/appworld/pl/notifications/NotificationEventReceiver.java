/*
 * Drives update checks through a repeating wake-up alarm every 5 hours that broadcasts back to
 * this receiver. On that broadcast the receiver starts NotificationIntentService with
 * startWakefulService, which holds a wake lock until the service calls completeWakefulIntent. It
 * also builds the delete PendingIntent that notifications use, and that intent reaches the service
 * as its delete action.
 */
package ani.appworld.pl.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {
    /**
     * Used both as the delay before the first alarm and as the repeat period.
     */
    private static final int NOTIFICATIONS_INTERVAL_IN_HOURS = 5;
    private static final String ACTION_START_NOTIFICATION_SERVICE =
            "ACTION_START_NOTIFICATION_SERVICE";

    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";

    public static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        // Both PendingIntents use request code 0 but differ in action, so they do not replace each
        // other; FLAG_UPDATE_CURRENT refreshes any existing match.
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
        // Example: called at 10:00, the first alarm fires at 15:00.
        calendar.add(Calendar.HOUR, NOTIFICATIONS_INTERVAL_IN_HOURS);
        return calendar.getTimeInMillis();
    }

    public static void removeAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling works with a freshly built PendingIntent because it matches the scheduled one
        // by target and action.
        alarmManager.cancel(getStartPendingIntent(context));
    }

    public static void setupAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getStartPendingIntent(context);

        // Clears any earlier schedule for this intent before setting the new one.
        alarmManager.cancel(alarmIntent);

        // RTC_WAKEUP uses wall-clock time and wakes the device; the repeat period is 5 ×
        // INTERVAL_HOUR = 18,000,000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, getTriggerAt(new Date()),
                NOTIFICATIONS_INTERVAL_IN_HOURS * AlarmManager.INTERVAL_HOUR, alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Intent serviceIntent = null;
            // Any other action starts nothing.
            if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
                serviceIntent = NotificationIntentService.createStartIntent(context);
            } else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
                serviceIntent = NotificationIntentService.createDeleteIntent(context);
            }

            if (serviceIntent != null) {
                // The wake lock taken here is released in the service's onHandleIntent finally
                // block.
                startWakefulService(context, serviceIntent);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}

/*
 * Drives the alarm-based notification check: setupAlarm arms a repeating RTC_WAKEUP alarm that
 * broadcasts ACTION_START_NOTIFICATION_SERVICE to this receiver, and removeAlarm cancels it.
 * onReceive turns that action, or ACTION_DELETE_NOTIFICATION from a dismissed notification, into
 * the matching NotificationIntentService intent. It starts the service wakefully, which holds a
 * wake lock until the service completes the intent.
 */
package ani.appworld.it.notifications;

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
    private static final int NOTIFICATIONS_INTERVAL_IN_HOURS = 5;

    public static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction("ACTION_DELETE_NOTIFICATION");
        // Request code 0 with this action gives one shared pending intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses request code 0 like getDeleteIntent, but the different action keeps the two pending
     * intents distinct. Rebuilding it yields the same pending intent, which is what lets cancel
     * match it.
     */
    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction("ACTION_START_NOTIFICATION_SERVICE");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static long getTriggerAt(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The first alarm fires NOTIFICATIONS_INTERVAL_IN_HOURS from now.
        calendar.add(Calendar.HOUR, NOTIFICATIONS_INTERVAL_IN_HOURS);
        return calendar.getTimeInMillis();
    }

    public static void removeAlarm(Context context) {
        ((AlarmManager) context.getSystemService("alarm")).cancel(getStartPendingIntent(context));
    }

    public static void setupAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        PendingIntent startPendingIntent = getStartPendingIntent(context);
        // Cancelling first makes repeated calls replace the schedule rather than stack alarms.
        alarmManager.cancel(startPendingIntent);
        // 18,000,000 ms is 5 hours between repeats.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, getTriggerAt(new Date()), 18000000L, startPendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Intent serviceIntent = null;
            // Any other action leaves serviceIntent null, and nothing is started.
            if ("ACTION_START_NOTIFICATION_SERVICE".equals(action)) {
                serviceIntent = NotificationIntentService.createStartIntent(context);
            } else if ("ACTION_DELETE_NOTIFICATION".equals(action)) {
                serviceIntent = NotificationIntentService.createDeleteIntent(context);
            }

            if (serviceIntent != null) {
                startWakefulService(context, serviceIntent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

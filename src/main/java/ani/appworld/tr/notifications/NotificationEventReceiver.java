/*
 * Schedules and relays notification checks. setupAlarm registers a repeating wake-up alarm that
 * broadcasts back to this receiver, and removeAlarm cancels it. onReceive turns that broadcast, or
 * the notification's delete broadcast, into a NotificationIntentService intent and starts it under
 * a wake lock.
 */
package ani.appworld.tr.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";
    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";

    public static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        // Both pending intents use request code 0 but have different actions, so Android keeps
        // them as separate PendingIntents.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Serves as both the delay before the first trigger and the repeat period.
     */
    private static final int NOTIFICATIONS_INTERVAL_IN_HOURS = 5;

    public static void setupAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final PendingIntent pending = getStartPendingIntent(context);

        // Cancel any existing alarms
        am.cancel(pending);
        // The alarm first fires five hours from now, then every 5 × INTERVAL_HOUR, which is
        // 18,000,000 ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP,
                getTriggerAt(new Date()),
                (AlarmManager.INTERVAL_HOUR * NOTIFICATIONS_INTERVAL_IN_HOURS), pending);
    }

    /**
     * Adds the interval to the given time: a call at 09:15 returns the millis for 14:15 the same
     * day.
     */
    private static long getTriggerAt(Date now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.HOUR, NOTIFICATIONS_INTERVAL_IN_HOURS);
        return calendar.getTimeInMillis();
    }

    public static void removeAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An intent rebuilt with the same target and action matches the one registered in
        // setupAlarm, so cancel removes that alarm.
        PendingIntent pendingIntent = getStartPendingIntent(context);
        am.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Intent serviceIntent = null;
            // Any other action leaves serviceIntent null, and the broadcast is ignored.
            if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
                serviceIntent = NotificationIntentService.createStartIntent(context);
            } else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
                serviceIntent = NotificationIntentService.createDeleteIntent(context);
            }

            if (serviceIntent != null) {
                // Holds a wake lock until NotificationIntentService calls completeWakefulIntent in
                // its finally block.
                startWakefulService(context, serviceIntent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

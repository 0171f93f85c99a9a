/*
 * Manages a repeating wake-up alarm every five hours that broadcasts
 * ACTION_START_NOTIFICATION_SERVICE back to this receiver. It also provides the delete
 * PendingIntent that notifications fire when dismissed. onReceive maps each of the two actions to
 * the matching NotificationIntentService intent and starts it with a wake lock held. The service
 * releases the wake lock through completeWakefulIntent.
 */
package ani.appworld.ru.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {
    private static final int NOTIFICATIONS_INTERVAL_IN_HOURS = 5;

    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";

    public static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        // Both PendingIntents use request code 0 but differ in action, so they stay distinct;
        // FLAG_UPDATE_CURRENT reuses an existing one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static long getTriggerAt(Date now) {
        // Adds the interval to the given time: now at 10:00 gives a first trigger at 15:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.HOUR, NOTIFICATIONS_INTERVAL_IN_HOURS);
        return calendar.getTimeInMillis();
    }

    public static void removeAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling works because getStartPendingIntent rebuilds an intent equal to the one the
        // alarm was set with.
        alarmManager.cancel(getStartPendingIntent(context));
    }

    public static void setupAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getStartPendingIntent(context);
        // Clears any earlier schedule before setting the new one.
        alarmManager.cancel(alarmIntent);
        // First fires five hours from now, then repeats every INTERVAL_HOUR × 5 = 18,000,000 ms,
        // waking the device if asleep.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, getTriggerAt(new Date()), AlarmManager.INTERVAL_HOUR * NOTIFICATIONS_INTERVAL_IN_HOURS, alarmIntent);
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
            // Any other action starts nothing.
            if (serviceIntent != null)
                startWakefulService(context, serviceIntent);

        }catch (Throwable e){
            e.printStackTrace();
        }

    }
}

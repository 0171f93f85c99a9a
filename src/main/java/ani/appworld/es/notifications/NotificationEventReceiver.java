/*
 * Both actions use request code 0 and differ only by Intent action, so each getPendingIntent call
 * returns the one PendingIntent for that action. setupAlarm and removeAlarm work on the start
 * intent, and getDeleteIntent hands out the delete intent. onReceive turns either action into the
 * matching service intent.
 */
package ani.appworld.es.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Alarm scheduling of the new-episode check (Android N_MR1 and older): every 5 hours, and the
 * notification's delete action, relayed to NotificationIntentService under a wake lock.
 */
public class NotificationEventReceiver extends WakefulBroadcastReceiver {
    /**
     * 1000 × 60 × 60 × 5 = 18,000,000 ms, or five hours; it serves as both the first delay and the
     * repeat period.
     */
    private static final long INTERVAL = 1000L * 60 * 60 * 5;
    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";

    public static void setupAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getPendingIntent(context, ACTION_START_NOTIFICATION_SERVICE);
        // Cancelling first replaces any earlier schedule instead of adding a second one.
        alarmManager.cancel(alarmIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, INTERVAL, alarmIntent);
    }

    public static void removeAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context, ACTION_START_NOTIFICATION_SERVICE));
    }

    public static PendingIntent getDeleteIntent(Context context) {
        return getPendingIntent(context, ACTION_DELETE_NOTIFICATION);
    }

    private static PendingIntent getPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, NotificationEventReceiver.class).setAction(action);
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for the same action and updates
        // its extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = null;
        if (ACTION_START_NOTIFICATION_SERVICE.equals(intent.getAction())) {
            serviceIntent = NotificationIntentService.createIntentStartNotificationService(context);
        } else if (ACTION_DELETE_NOTIFICATION.equals(intent.getAction())) {
            serviceIntent = NotificationIntentService.createWearActionIntentService(context);
        }
        // Unknown actions start nothing; startWakefulService takes a wake lock that the started
        // service has to release.
        if (serviceIntent != null) startWakefulService(context, serviceIntent);
    }
}

/*
 * Drives update notifications through AlarmManager. setupAlarm cancels any earlier alarm, then
 * sets a repeating RTC_WAKEUP broadcast to this receiver: the first fires five hours from now, and
 * later ones every five hours. onReceive turns the start action into a NotificationIntentService
 * start intent and the delete action into a delete intent. It launches either one with
 * startWakefulService, so the device stays awake until the service finishes. Both PendingIntents
 * use request code 0 and differ only by action, so each matches its own later lookup.
 */
package ani.appworld.th.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {
    /**
     * These actions must match the ones set in getStartPendingIntent and getDeleteIntent, or
     * onReceive ignores the broadcast.
     */
    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";

    // interval for showing successive notifications (in hours)
    private static final int NOTIFICATIONS_INTERVAL_IN_HOURS = 5;

    @Override
    public void onReceive(Context context, Intent intent) {
        try
        {
            String action = intent.getAction();
            Intent serviceIntent = null;

            // Any other action leaves serviceIntent null, and nothing is started.
            if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
                serviceIntent = NotificationIntentService.createStartIntent(context);
            } else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
                serviceIntent = NotificationIntentService.createDeleteIntent(context);
            }

            if (serviceIntent != null) {
                // Holds a wake lock until the service calls completeWakefulIntent, which
                // NotificationIntentService does in a finally block.
                startWakefulService(context, serviceIntent);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets an alarm to show updates notification
     */
    public static void setupAlarm(Context context) {

        // get the alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Built the same way as in removeAlarm, so cancel and setRepeating act on the same alarm.
        PendingIntent alarmIntent = getStartPendingIntent(context);

        // cancel any pending alarm
        alarmManager.cancel(alarmIntent);

        // schedule the alarm!
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                getTriggerAt(new Date()),
                NOTIFICATIONS_INTERVAL_IN_HOURS * AlarmManager.INTERVAL_HOUR,
                alarmIntent);
    }

    public static void removeAlarm(Context context) {
        // get the alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A PendingIntent with the same component, action and request code matches the scheduled
        // one, so it cancels that alarm.
        PendingIntent alarmIntent = getStartPendingIntent(context);

        // cancel any pending alarm
        alarmManager.cancel(alarmIntent);
    }

    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and replaces its extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the time NOTIFICATIONS_INTERVAL_IN_HOURS hours after the given date
     */
    private static long getTriggerAt(Date now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // A call at 09:00 returns 14:00 the same day. Calendar rolls over the date when needed, so
        // 22:00 gives 03:00 the next day.
        calendar.add(Calendar.HOUR, NOTIFICATIONS_INTERVAL_IN_HOURS);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the notification delete intent.
     */
    public static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        // Differs from the start PendingIntent only by action. That difference is enough to keep
        // the two separate despite the shared request code 0.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}

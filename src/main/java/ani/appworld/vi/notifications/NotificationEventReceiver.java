/*
 * Keeps a repeating AlarmManager alarm whose broadcasts come back to this receiver and are turned
 * into wakeful starts of NotificationIntentService. setupAlarm cancels any earlier alarm and sets
 * one that first fires five hours from now and then repeats every five hours; removeAlarm cancels
 * it. When the posted notification is dismissed, its delete PendingIntent also comes back here and
 * is forwarded with the delete action.
 */
package ani.appworld.vi.notifications;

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
        // Same component and request code as the start intent; only the action differs, and that
        // alone keeps the two PendingIntents apart, since actions take part in intent equality.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        // Because equal intents map to the same PendingIntent, removeAlarm and setupAlarm can
        // cancel the alarm with a newly built one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static long getTriggerAt(Date now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Adds the interval in hours, so a call at time t returns t plus 5 hours in milliseconds.
        calendar.add(Calendar.HOUR, NOTIFICATIONS_INTERVAL_IN_HOURS);
        return calendar.getTimeInMillis();
    }

    public static void removeAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(getStartPendingIntent(context));
    }

    public static void setupAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getStartPendingIntent(context);
        manager.cancel(pendingIntent);
        // RTC does not wake the device; a repeat that falls due while it sleeps is delivered when
        // it next wakes. The period is 5 times INTERVAL_HOUR.
        manager.setRepeating(AlarmManager.RTC,
                NotificationEventReceiver.getTriggerAt(new Date()),
                AlarmManager.INTERVAL_HOUR * NOTIFICATIONS_INTERVAL_IN_HOURS,
                pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String action = intent.getAction();
            Intent serviceIntent = null;
            if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
                serviceIntent = NotificationIntentService.createStartIntent(context);
            } else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
                serviceIntent = NotificationIntentService.createDeleteIntent(context);
            }
            if (serviceIntent != null) {
                // startWakefulService holds a wake lock until the service calls
                // completeWakefulIntent with this intent.
                startWakefulService(context, serviceIntent);
            }
        }catch(Throwable e) {e.printStackTrace();}
    }
}

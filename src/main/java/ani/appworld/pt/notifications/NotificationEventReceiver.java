/*
 * Schedules a repeating wake-up alarm that broadcasts back to this receiver. Each received start
 * or delete action becomes a NotificationIntentService intent, which is started under a wake lock.
 * setupAlarm and removeAlarm build the same PendingIntent (this class, the start action, request
 * code 0), so cancel in either one matches the alarm set earlier. The first alarm fires one
 * interval after setup, and then once per interval.
 */
package ani.appworld.pt.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

/**
 * Alarm-based scheduling (used up to Android N_MR1) that wakes the device every 5 hours and relays
 * start and delete actions to NotificationIntentService under a wake lock.
 */
public class NotificationEventReceiver extends WakefulBroadcastReceiver
{
    /**
     * This value is both the delay before the first alarm and the repeat period. Five hours is
     * 18,000,000 ms.
     */
    private static final int NOTIFICATIONS_INTERVAL_IN_HOURS = 5;
    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";

    public static void setupAlarm(Context context)
    {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getStartPendingIntent(context);
        // Cancelling first leaves a single schedule after repeated setup calls.
        alarmMgr.cancel(alarmIntent);
        // RTC_WAKEUP counts in wall-clock time and wakes the device. The L suffix keeps the
        // product 1000 × 60 × 60 × 5 = 18,000,000 in long arithmetic.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, getTriggerAt(new Date()), 1000L * 60 * 60 * NOTIFICATIONS_INTERVAL_IN_HOURS, alarmIntent);
    }

    public static void removeAlarm(Context context)
    {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancel matches an equal intent (same component and action) with the same request code,
        // so a newly built PendingIntent removes the one scheduled in setupAlarm.
        alarmMgr.cancel(getStartPendingIntent(context));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // A null or unknown action leaves serviceIntent null, so nothing is started. The
            // constants are on the left of equals, so a null action is safe.
            String action = intent.getAction();
            Intent serviceIntent = null;
            if (ACTION_START_NOTIFICATION_SERVICE.equals(action))
            {
                serviceIntent = NotificationIntentService.getStartIntent(context);
            }
            else if (ACTION_DELETE_NOTIFICATION.equals(action))
            {
                serviceIntent = NotificationIntentService.getDeleteIntent(context);
            }

            if (serviceIntent != null)
            {
                // Holds a wake lock until NotificationIntentService calls completeWakefulIntent.
                startWakefulService(context, serviceIntent);
            }
        }
        catch (Throwable e)
        {
            // Any failure, including one from starting the service, is only printed and does not
            // propagate out of onReceive.
            e.printStackTrace();
        }
    }

    /**
     * Builds a broadcast back to this receiver with the delete action. onReceive relays that
     * action to NotificationIntentService.getDeleteIntent.
     */
    public static PendingIntent getDeleteIntent(Context context)
    {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        // Same request code as the start intent; the action keeps the two apart.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getStartPendingIntent(Context context)
    {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns now plus the interval. For example, setup at 09:00 gives a first alarm at 14:00.
     */
    private static long getTriggerAt(Date now)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.HOUR, NOTIFICATIONS_INTERVAL_IN_HOURS);
        return calendar.getTimeInMillis();
    }
}

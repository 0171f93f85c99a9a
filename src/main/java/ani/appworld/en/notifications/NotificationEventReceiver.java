/*
 * Drives notifications on the alarm path. setupAlarm sets a repeating wake-up alarm that
 * broadcasts ACTION_START_NOTIFICATION_SERVICE to this receiver. onReceive turns that broadcast,
 * or the delete broadcast built by getDeleteIntent, into a NotificationIntentService start held
 * under a wake lock. removeAlarm cancels the alarm by matching the same pending intent.
 */
package ani.appworld.en.notifications;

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

	public static void setupAlarm(Context context) {
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent = getStartPendingIntent(context);
		// Cancelling first replaces any existing alarm instead of leaving an older schedule in
		// place.
		alarmMgr.cancel(alarmIntent);
		// The first fire is five hours from now, then it repeats every 18,000,000 ms, which is
		// five hours.
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, getTriggerAt(new Date()), 1000 * 60 * 60 * NOTIFICATIONS_INTERVAL_IN_HOURS, alarmIntent);
	}

	public static void removeAlarm(Context context) {
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent = getStartPendingIntent(context);
		alarmMgr.cancel(alarmIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			String action = intent.getAction();
			Intent serviceIntent = null;
			if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
				serviceIntent = NotificationIntentService.createStartIntent(context);
			}else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
				serviceIntent = NotificationIntentService.createDeleteIntent(context);
			}
			// Any other action starts nothing.
			if (serviceIntent != null) {
				// The wake lock taken here is released by NotificationIntentService when it
				// finishes handling the intent.
				startWakefulService(context, serviceIntent);
			}
		}catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static PendingIntent getDeleteIntent(Context context) {
		Intent intent = new Intent(context, NotificationEventReceiver.class);
		intent.setAction(ACTION_DELETE_NOTIFICATION);
		// Request code 0 with FLAG_UPDATE_CURRENT gives one pending intent per action; it differs
		// from the start intent only by its action.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent getStartPendingIntent(Context context) {
		Intent intent = new Intent(context, NotificationEventReceiver.class);
		intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static long getTriggerAt(Date now)
	{
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(now);
		// Called at 10:00, for example, this returns 15:00 the same day.
		calendar.add(Calendar.HOUR, NOTIFICATIONS_INTERVAL_IN_HOURS);

		return calendar.getTimeInMillis();
	}
}

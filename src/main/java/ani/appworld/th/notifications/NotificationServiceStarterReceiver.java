/*
 * When notifications are enabled in preferences, chooses how to schedule the periodic update
 * check: the AnimeThaiSource sync job on API 26 and above, or the repeating AlarmManager alarm
 * from NotificationEventReceiver on older versions.
 */
package ani.appworld.th.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ani.appworld.AppUtils;

import app.support.AnimeThaiSource;

/**
 * Schedules the periodic update check when notifications are enabled.
 */
public final class NotificationServiceStarterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
            if (AppUtils.getPreferences().isNotificationEnabled(context)) {
                // Above 25 means API 26 and up. API 25 and below use the alarm.
                if (Build.VERSION.SDK_INT > 25) {
                    AnimeThaiSource.getInstance().scheduleSyncJob(context);
                } else {
                    NotificationEventReceiver.setupAlarm(context);
                }
            }
    }

}

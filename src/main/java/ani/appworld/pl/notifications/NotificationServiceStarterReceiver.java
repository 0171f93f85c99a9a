/*
 * When notifications are enabled, schedules periodic update checks. On API 26 and up it uses the
 * FavoriteTracker job; on older versions it uses the 5-hour repeating alarm.
 */
package ani.appworld.pl.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ani.appworld.AppUtils;

import app.support.FavoriteTracker;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.getInstance().isNotificationsEnabled(context)) {
            // Above N_MR1 means API 26 (O) or later.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                FavoriteTracker.getInstance().scheduleJob(context);
            } else {
                NotificationEventReceiver.setupAlarm(context);
            }
        }
    }
}

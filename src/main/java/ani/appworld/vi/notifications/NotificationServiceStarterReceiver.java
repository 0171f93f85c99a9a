/*
 * When notifications are enabled in settings, sets up the periodic check again: on versions above
 * N_MR1 through NotificationScheduler, and on older ones through the five-hourly alarm of
 * NotificationEventReceiver. When they are disabled, it does nothing.
 */
package ani.appworld.vi.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ani.appworld.AppUtils;

import app.support.NotificationScheduler;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.getSettings().isNotificationsEnabled(context)) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                NotificationScheduler.getInstance().schedule(context);
            } else {
                NotificationEventReceiver.setupAlarm(context);
            }
        }
    }
}

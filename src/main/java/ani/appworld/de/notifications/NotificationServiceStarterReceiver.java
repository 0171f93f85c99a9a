/*
 * When notifications are enabled, books the next check through NotificationScheduler2 on API 26
 * and up, or through NotificationEventReceiver's repeating alarm on older versions.
 */
package ani.appworld.de.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ani.appworld.AppUtils;

import app.support.NotificationScheduler2;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.getInstance().isNotificationEnabled(context)) {
            // N_MR1 is API 25, so only Oreo and later take the scheduler path.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                NotificationScheduler2.getInstance().schedule(context);
            } else {
                NotificationEventReceiver.setupAlarm(context);
            }
        }
    }
}

/*
 * When notifications are enabled, sets up periodic update checks, through FollowManager scheduling
 * on newer Android versions and an alarm from NotificationEventReceiver on older ones.
 */
package ani.appworld.es.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ani.appworld.AppUtils;

import app.support.FollowManager;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(!AppUtils.getInstance().isNotificationEnabled(context)){
            return;
        }

        final int version = Build.VERSION.SDK_INT;
        // N_MR1 is API 25, so API 26 and up use FollowManager, while 25 and below use the alarm.
        if (version > Build.VERSION_CODES.N_MR1) {
            FollowManager.getInstance().scheduleUpdates(context);
        } else {
            NotificationEventReceiver.setupAlarm(context);
        }
    }
}

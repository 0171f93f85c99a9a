/*
 * When notifications are enabled, chooses the scheduling mechanism by API level: the AnimeTracker
 * job above N_MR1, otherwise the five-hour repeating alarm.
 */
package ani.appworld.ar.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ani.appworld.AppUtils;

import app.support.AnimeTracker;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.getInstance().isNotificationEnabled(context)) {
            // N_MR1 is API 25, so the job path covers API 26 and above.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                AnimeTracker.getInstance().scheduleJob(context);
            } else {
                NotificationEventReceiver.setupAlarm(context);
            }
        }
    }
}

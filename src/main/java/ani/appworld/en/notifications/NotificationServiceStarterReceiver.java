/*
 * On any broadcast, if notifications are enabled, schedules the sync job on API levels above N_MR1
 * and sets the repeating alarm on older ones; otherwise it does nothing.
 */
package ani.appworld.en.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ani.appworld.AppUtils;

import app.support.AnimeSiteManager;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppUtils.getInstance().isNotificationEnabled(context)) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                AnimeSiteManager.getInstance().scheduleSyncJob(context);
            }else {
                NotificationEventReceiver.setupAlarm(context);
            }
        }
    }
}

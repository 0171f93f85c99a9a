/*
 * When notifications are enabled, schedules the periodic update check: through SourceFinder's job
 * scheduling on API levels above N_MR1, and through NotificationEventReceiver's alarm on older
 * ones.
 */
package ani.appworld.pt.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ani.appworld.AppUtils;

import app.support.SourceFinder;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
            if (AppUtils.getInstance().isNotificationEnabled(context)) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    SourceFinder.getInstance().scheduleJob(context);
                } else {
                    NotificationEventReceiver.setupAlarm(context);
                }
            }
    }
}

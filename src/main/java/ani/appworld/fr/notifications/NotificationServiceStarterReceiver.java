/*
 * On any broadcast it receives, if notifications are enabled, starts the periodic checks: through
 * DownloadManager's job scheduling above API 25 (N_MR1), otherwise through
 * NotificationEventReceiver's alarm. When notifications are disabled it does nothing.
 */
package ani.appworld.fr.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ani.appworld.AppUtils;

import app.support.DownloadManager;

public final class NotificationServiceStarterReceiver
        extends BroadcastReceiver
{
    public void onReceive
            (
                    Context context,
                    Intent intent
            )
    {
        if(AppUtils.getInstance().isNotificationEnabled(context))
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
                {
                    DownloadManager.getInstance().scheduleJob(context);
                }
            } else {
                NotificationEventReceiver.setupAlarm(context);
            }
    }
}

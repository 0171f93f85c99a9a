/*
 * Starts periodic update checks when the auto-update setting is on. Android 8.0 and later use
 * AnimeIndoSource.scheduleJob, and older versions use an alarm set up by
 * NotificationEventReceiver.
 */
package ani.appworld.id.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ani.appworld.AppUtils;

import app.support.AnimeIndoSource;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (AppUtils.getSettings().isAutoUpdateEnabled(context))
        {
            // Greater than N_MR1 (API 25) means API 26, Android 8.0, or later.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            {
                AnimeIndoSource.getInstance().scheduleJob(context);
            }
            else
            {
                NotificationEventReceiver.setupAlarm(context);
            }
        }
    }
}

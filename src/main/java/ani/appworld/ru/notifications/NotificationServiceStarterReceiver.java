/*
 * When notifications are enabled in prefs, schedules update checks: through
 * AnimeUrls.scheduleUpdates on API 26 and later (above N_MR1, which is 25), and through
 * NotificationEventReceiver's repeating alarm on older versions.
 */
package ani.appworld.ru.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ani.appworld.AppUtils;

import app.support.AnimeUrls;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver
{
    @Override
     public void onReceive(Context context, Intent intent)
    {
        if(AppUtils.getPrefs().isNotificationsEnabled(context)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                AnimeUrls.getInstance().scheduleUpdates(context);
            } else {
                NotificationEventReceiver.setupAlarm(context);
            }
        }
    }
}

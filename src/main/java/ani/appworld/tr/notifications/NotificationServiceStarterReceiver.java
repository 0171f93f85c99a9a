/*
 * When notifications are enabled in the app database, starts periodic checks: through
 * TurkAnimeRepository.scheduleSync on API 26 and above, and through NotificationEventReceiver's
 * repeating alarm on older versions.
 */
package ani.appworld.tr.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ani.appworld.AppUtils;

import app.support.TurkAnimeRepository;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.getDatabase().isNotificationsEnabled(context)) {
            // An SDK above 25 means API 26 or later.
            if (Build.VERSION.SDK_INT > 25) {
                TurkAnimeRepository.getInstance().scheduleSync(context);
            } else {
                NotificationEventReceiver.setupAlarm(context);
            }
        }
    }
}

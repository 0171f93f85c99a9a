/*
 * Schedules the periodic notification check on any broadcast it receives, unless notifications are
 * turned off. API 25 and below use NotificationEventReceiver's repeating alarm, and later versions
 * use NotificationScheduler3's job.
 */
package ani.appworld.it.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ani.appworld.AppUtils;

import app.support.NotificationScheduler3;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        //If user has disabled notifications -> do nothing
        if (!AppUtils.getInstance().isNotificationsEnabled(context)) {
            return;
        }

        //Oreo and above use the job scheduler
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            NotificationEventReceiver.setupAlarm(context);
        } else {
            NotificationScheduler3.getInstance().scheduleJob(context);
        }
    }
}

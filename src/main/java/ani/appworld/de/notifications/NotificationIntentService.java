/*
 * Handles two actions on a worker thread. ACTION_START gathers every title NotificationScheduler2
 * reports as updated and posts one notification that lists them. ACTION_DELETE goes to
 * handleDelete. The stored FAVORITES and FOLLOW lists only gate the check. Titles are taken from
 * the scheduler, and finished or adult ones are skipped after their cover refresh. The
 * notification reopens Main with a flag extra. Dismissing it broadcasts back through
 * NotificationEventReceiver with the delete action. A wake lock taken by that receiver is released
 * when handling ends.
 */
package ani.appworld.de.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import ani.appworld.AppUtils;
import ani.appworld.de.activity.Main;
import ani.appworld.module.AnimeModel;

import io.presage.R;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.NotificationScheduler2;

public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_START");
        return intent;
    }

    public static Intent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_DELETE");
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The if blocks below are separate, but one action string can match only one of them.
            String action = intent.getAction();
            if ("ACTION_START".equals(action)) {
                notifyNewEpisodes();
            }
            if ("ACTION_DELETE".equals(action)) {
                handleDelete(intent);
            }
        } finally {
            // Runs even when handling throws; for intents not started through a wakeful receiver,
            // such as the one from AnimeJobService, no wake lock is held and the call just returns
            // false.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleDelete(Intent intent) {
    }

    private void notifyNewEpisodes() {
        // Nothing is checked or posted when notifications are not allowed.
        if (!AppUtils.canNotify(this)) {
            return;
        }

        final List<String> updates = new ArrayList<String>();

        try {
            ArrayList<String> favorites = AppUtils.getInstance().getStorage(this).getList("FAVORITES");
            ArrayList<String> follow = AppUtils.getInstance().getStorage(this).getList("FOLLOW");
            // A null FAVORITES list throws here and is caught below, which leaves updates empty so
            // nothing is posted.
            if ((follow != null) && (follow.size() > 0)) {
                favorites.addAll(follow);
            }
            if (favorites.size() == 0) {
                return;
            }

            // The merged list only decides whether to go on; the titles checked come from the
            // scheduler.
            final List<String> favoriteTitles = NotificationScheduler2.getInstance().getTitles();
            for (String title : favoriteTitles) {
                try {
                    AnimeModel anime = AnimeRepository.get(title);
                    AppUtils.updateCover(getApplicationContext(), title, anime.coverUrl);
                    if (AppUtils.isFinishedStatus(anime.status) || anime.isAdult) {
                        continue;
                    }
                    // Only titles for which the check reports a new episode are named in the
                    // notification.
                    boolean newUpdate = NotificationScheduler2.getInstance().checkForUpdate(title);
                    if (newUpdate) {
                        updates.add(title);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // No notification is posted when no title had an update or the check failed early.
        if (updates.size() == 0) {
            return;
        }

        // For updates ["A", "B"] the text is "A, B", shown both collapsed and expanded.
        String updateListString = TextUtils.join(", ", updates);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "AnimeWorld");
        // app_name is read through the imported R, while the other string comes from the app's own
        // R.
        mBuilder.setContentTitle(AppUtils.getString(R.string.app_name) + ": " + AppUtils.getString(ani.appworld.R.string.new_updates_available_title))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(updateListString))
                .setContentText(updateListString)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setColor(Color.parseColor("#E5FFCC"));

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        mBuilder.setSmallIcon(ani.appworld.R.drawable.logo_color_2);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), ani.appworld.R.mipmap.ic_launcher));

        Intent resultIntent = new Intent(this, Main.class);
        resultIntent.putExtra("Notification-Flag", true);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses any pending intent already there and
        // refreshes its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // Dismissal sends ACTION_DELETE_NOTIFICATION to NotificationEventReceiver, which starts
        // this service with ACTION_DELETE.
        mBuilder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

        // Channels exist only from API 26; creating one that already exists keeps the user's
        // settings for it.
        if (currentapiVersion >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("AnimeWorld_Channel_01", "AnimeWorld", importance);
            notificationChannel.setDescription("AnimeWorld");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.YELLOW);
            notificationChannel.enableVibration(true);
            // The pattern waits 100 ms and then vibrates for 250 ms.
            notificationChannel.setVibrationPattern(new long[]{100, 250});
            mNotifyMgr.createNotificationChannel(notificationChannel);

            // Replaces the "AnimeWorld" channel id passed to the builder with the channel just
            // created.
            mBuilder.setChannelId("AnimeWorld_Channel_01");
        }

        // A fixed id means each new notification replaces the previous one.
        int id = 1;
        mNotifyMgr.notify(id, mBuilder.build());
    }
}

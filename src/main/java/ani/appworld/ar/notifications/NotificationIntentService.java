/*
 * Handles the ACTION_START and ACTION_DELETE intents. On start, it proceeds only if notifications
 * are allowed and the saved FAVORITES and FOLLOW lists are not both empty. It then refreshes each
 * tracked title's cover and gathers the names whose update check reports new episodes. If any
 * names were gathered, it posts one notification listing them, which opens Main with a flag extra.
 * The wake lock from the starting receiver is released in a finally block whatever the action.
 */
package ani.appworld.ar.notifications;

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
import ani.appworld.ar.activity.Main;

import io.presage.R;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.AnimeTracker;
import ani.appworld.module.AnimeModel;

public class NotificationIntentService extends IntentService {

    private void handleDelete(Intent intent) {
    }

    public static Intent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_DELETE");
        return intent;
    }

    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_START");
        return intent;
    }

    private void showNotification() {
        if (!AppUtils.canShowNotifications(this)) return;

        List<String> notifies = new ArrayList<>();

        try {
            // The saved lists only gate whether checks run. They are replaced by the tracker's
            // names a few lines below.
            List<String> favs = AppUtils.getInstance().getPrefs(this).getStringList("FAVORITES");
            ArrayList<String> temp = AppUtils.getInstance().getPrefs(this).getStringList("FOLLOW");
            if (temp != null && temp.size() > 0) favs.addAll(temp);
            if (favs.size() == 0) return;

            favs = AnimeTracker.getInstance().getTrackedNames();

            for (String s : favs) {
                try {
                    AnimeModel model = AnimeRepository.load(s);

                    AppUtils.updateCover(getApplicationContext(), s, model.coverUrl);

                    // Because of short-circuit evaluation, checkForUpdate is called only for
                    // non-adult titles that have a first episode title.
                    if (!AppUtils.isEmpty(model.firstEpisodeTitle)
                            && !model.isAdult
                            && AnimeTracker.getInstance().checkForUpdate(s)) {
                        notifies.add(s);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Nothing is posted when no title reported new episodes.
        if (notifies.size() == 0) return;

        // For example, the names A and B give the text "A, B", used both as the short and the
        // expanded content.
        String text = TextUtils.join(", ", notifies);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "AnimeWorld");
        notificationBuilder.setContentTitle(AppUtils.getString(R.string.app_name)
                                + ": " + AppUtils.getString(R.string.PraTitle_New_Episodes))
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setContentText(text)
                        .setSound(RingtoneManager.getDefaultUri(
                                RingtoneManager.TYPE_NOTIFICATION))
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setColor(Color.parseColor("#E5FFCC"));
        // The SDK level is read once and used to decide whether a notification channel is needed.
        int sdkVersion = Build.VERSION.SDK_INT;
        notificationBuilder.setSmallIcon(R.drawable.ic_magnify);
        notificationBuilder.setLargeIcon(
                BitmapFactory.decodeResource(getResources(), io.presage.R.mipmap.ic_launcher));

        Intent resultIntent = new Intent(this, Main.class);
        // The extra lets Main tell that it was opened from this notification.
        resultIntent.putExtra("Notification-Flag", true);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every post.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);

        notificationBuilder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

        // On Android O and above, setChannelId below replaces the id passed to the builder
        // constructor.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            String channelId = "AnimeWorld_Channel_01";
            NotificationChannel channel = new NotificationChannel(channelId,
                    "AnimeWorld",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("AnimeWorld");
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 250});
            // Creating a channel whose id already exists leaves it in place, so calling this on
            // every post is harmless.
            notificationManager.createNotificationChannel(channel);

            notificationBuilder.setChannelId(channelId);
        }
        // The fixed id 1 makes each new post replace the previous notification instead of adding
        // another.
        notificationManager.notify(1, notificationBuilder.build());
    }

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            if ("ACTION_START".equals(action)) {
                showNotification();
            }
            if ("ACTION_DELETE".equals(action)) {
                handleDelete(intent);
            }
        } finally {
            // Runs even when showNotification throws. For intents not started through
            // startWakefulService, such as the one from AnimeJobService, there is no wake lock to
            // release and the call does nothing.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}

/*
 * Handles a start action and a delete action. The start action checks that notifications are
 * allowed and reads the FAVORITES and FOLLOW lists from storage. It then walks the tracker's ids,
 * saves each anime's latest episode count, and collects the non-finished, non-adult ids for which
 * markNotified returns true. Those ids are posted as one notification that opens Main with a flag.
 * The delete action does nothing, and every intent ends by releasing the wake lock that a wakeful
 * start may hold.
 */
package ani.appworld.pl.notifications;

import android.app.IntentService;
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
import ani.appworld.module.AnimeModel;
import ani.appworld.pl.activity.Main;

import io.presage.R;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.FavoriteTracker;

public class NotificationIntentService extends IntentService {
    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_DELETE = "ACTION_DELETE";

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        return intent;
    }

    public static Intent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }

    private void showNotification() {
        // When AppUtils.canNotify is false, nothing is fetched or saved.
        if (!AppUtils.canNotify(this))
            return;

        List<String> newEpisodes = new ArrayList<>();
        try {
            ArrayList<String> favourites = AppUtils.getInstance().getStorage(this).getList("FAVORITES");
            ArrayList<String> follow = AppUtils.getInstance().getStorage(this).getList("FOLLOW");

            // Follow entries are merged in, but only emptiness matters: an empty combined list
            // ends the run before any fetching.
            if (follow != null && follow.size() > 0)
                favourites.addAll(follow);
            if (favourites.size() == 0) return;

            // The loop walks the tracker's ids, not the merged list.
            for (String name : FavoriteTracker.getInstance().getTrackedIds()) {

                try {
                    AnimeModel model = AnimeRepository.getAnime(name);
                    AppUtils.saveLatestEpisode(getApplicationContext(), name, model.episodeCount);

                    String status = model.status;
                    if (AppUtils.isFinished(status) || model.isAdult) continue;
                    // Only ids for which markNotified returns true end up in the notification.
                    if (FavoriteTracker.getInstance().markNotified(name)) {
                        newEpisodes.add(name);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // No qualifying ids means no notification is posted.
        if (newEpisodes.size() == 0) {
            return;
        }

        // Example: ids "a" and "b" give "a, b", shown both as the collapsed text and as the
        // expanded big text.
        String content = TextUtils.join(", ", newEpisodes);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the channel id given here is replaced below with the channel
        // created there.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "AnimeWorld");
        builder.setContentTitle(AppUtils.getString(R.string.app_name) + ": " + AppUtils.getString(R.string.updates))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentText(content)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setColor(Color.parseColor("#E5FFCC"));


        builder.setSmallIcon(R.drawable.ic_round_smallicon_24);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round));


        Intent resultIntent = new Intent(this, Main.class);
        resultIntent.putExtra("Notification-Flag", true);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // Dismissing the notification broadcasts to NotificationEventReceiver, which starts this
        // service with the delete action.
        builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level
            NotificationChannel mChannel = new NotificationChannel("AnimeWorld_Channel_01", "AnimeWorld", importance);
            mChannel.setDescription("AnimeWorld");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.YELLOW);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 250});
            // Calling this again with the same id does not reset channel settings the user has
            // changed.
            notificationManager.createNotificationChannel(mChannel);
            builder.setChannelId("AnimeWorld_Channel_01"); // Channel ID
        }
        // The fixed id 1 makes each new update replace the previous notification instead of
        // stacking.
        notificationManager.notify(1, builder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            final String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                showNotification();
            }
            if (ACTION_DELETE.equals(action)) {
                handleDelete(intent);
            }
        } finally {
            // Runs even when handling throws; for intents started without a wake lock, such as
            // those from the job service, the call finds no lock and simply returns.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleDelete(Intent intent) {
    }
}

/*
 * Checks the user's favorite and followed anime for new episodes and posts one summary
 * notification. onHandleIntent dispatches by action: ACTION_START runs notifyNewEpisodes,
 * ACTION_DELETE goes to handleDeleteAction, and in both cases the wake lock from
 * NotificationEventReceiver is then released. notifyNewEpisodes reads both lists from the user
 * store and keeps only the recent names found in them. It syncs the unfinished, non-adult ones
 * through TurkAnimeRepository and collects each name whose sync returns true. Those names form the
 * notification text, and tapping the notification opens Main.
 */
package ani.appworld.tr.notifications;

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
import ani.appworld.tr.activity.Main;

import io.presage.R;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.TurkAnimeRepository;

public class NotificationIntentService extends IntentService {

    /**
     * onHandleIntent matches these strings with equals; AnimeJobService sets the same
     * "ACTION_START" text directly.
     */
    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_DELETE = "ACTION_DELETE";

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    public static Intent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }

    /**
     * NotificationEventReceiver uses this and starts the returned intent wakefully.
     */
    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            final String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                notifyNewEpisodes();
            }
            if (ACTION_DELETE.equals(action)) {
                handleDeleteAction(intent);
            }
        } finally {
            // Placed in finally so the wake lock is released even when the work throws; an intent
            // that was not started wakefully has no lock to release.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleDeleteAction(Intent intent) {
        // Do nothing for now
    }

    private void notifyNewEpisodes() {
        // With no connection the run ends before any list is read or any sync is tried.
        if (!AppUtils.hasConnection(this))
            return;

        final List<String> notificationArray = new ArrayList<>();
        try {
            ArrayList<String> tempanime = AppUtils.getDatabase().getUserStore(this).getList("FAVORITES");
            ArrayList<String> temanimeame = AppUtils.getDatabase().getUserStore(this).getList("FOLLOW");

            if (temanimeame != null && temanimeame.size() > 0) {
                // Favorites and follows are merged into one list, so a name in either one counts;
                // a name in both simply appears twice.
                tempanime.addAll(temanimeame);
            }

            if (tempanime.size() == 0)
                return;

            for (String name : TurkAnimeRepository.getInstance().getRecentNames()) {
                // Recent names that are not in the merged list are skipped.
                if (!tempanime.contains(name))
                    continue;
                try {
                    final AnimeModel anime = AnimeRepository.load(name);
                    AppUtils.updateEpisodes(getApplicationContext(), name, anime.episodeCount);
                    if (!AppUtils.isFinishedStatus(anime.status) && !anime.isAdult) {
                        // Only names whose sync reports true appear in the notification; an
                        // exception for one name is printed and the loop goes on.
                        if (TurkAnimeRepository.getInstance().syncAnime(name))
                            notificationArray.add(name);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (notificationArray.size() == 0)
            return;

        // Names are joined with ", ", so two updated titles A and B give "A, B".
        String notification_text = TextUtils.join(", ", notificationArray);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "AnimeWorld");
        mBuilder.setContentTitle(AppUtils.getString(R.string.app_name) + ": " + AppUtils.getString(R.string.updates))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification_text))
                .setContentText(notification_text)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setColor(Color.parseColor("#E5FFCC"));

        int SDK_INT = Build.VERSION.SDK_INT;
        mBuilder.setSmallIcon(R.drawable.ic_round_smallicon_24);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round));

        Intent intent = new Intent(this, Main.class);
        intent.putExtra("Notification-Flag", true);
        // Tapping opens Main with Notification-Flag set; FLAG_UPDATE_CURRENT replaces the extras
        // of an existing pending intent that has request code 1.
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Dismissing sends ACTION_DELETE_NOTIFICATION to NotificationEventReceiver, which routes
        // it back here as ACTION_DELETE.
        mBuilder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

        // API 26 and above need a channel; setChannelId replaces the "AnimeWorld" id given to the
        // builder.
        if (SDK_INT >= 26) {
            String CHANNEL_ID = "AnimeWorld_Channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "AnimeWorld",
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription("AnimeWorld");
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 250});
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId(CHANNEL_ID);
        }

        // The fixed id 1 means each new summary replaces the previous one instead of adding
        // another.
        mNotificationManager.notify(1, mBuilder.build());
    }

}

/*
 * Worker for a start action and a delete action; it is started wakefully, so onHandleIntent
 * releases the wake lock in its finally block. The start action returns early unless
 * AppUtils.canNotify allows notifications, then reads the FAVORITES and FOLLOW lists from the
 * settings store. For each id held by NotificationScheduler it refreshes the episode count and
 * collects the ongoing, non-adult ids that markNotified reports true for. The collected ids become
 * one notification with fixed id 1, which opens Main with a flag and reports dismissal through
 * NotificationEventReceiver.
 */
package ani.appworld.vi.notifications;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;
import ani.appworld.vi.activity.Main;

import app.support.AnimeRepository;
import app.support.NotificationScheduler;

import io.presage.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationIntentService extends IntentService {
    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_DELETE = "ACTION_DELETE";

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    /**
     * The action set here picks the branch in onHandleIntent; NotificationEventReceiver wraps this
     * intent in a wakeful start.
     */
    public static Intent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }

    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        return intent;
    }

    private void handleDeleteAction(Intent intent) {
    }

    private void showNewEpisodeNotification() {
        if(!AppUtils.canNotify(this)) return;

        // Gathers only the ids for which markNotified returned true, so an id is listed only when
        // the scheduler accepts it as newly notified.
        List<String> nefo = new ArrayList<>();

        try {
            List<String> alls = AppUtils.getSettings().listStore(this).getStringList("FAVORITES");
            ArrayList<String> folls = AppUtils.getSettings().listStore(this).getStringList("FOLLOW");
            if (folls != null && folls.size() > 0) {
                alls.addAll(folls);
            }
            if (alls.size() == 0) {
                return;
            }

            // A failure on one id skips only that id. A failure in the outer block ends the
            // gathering, but the ids collected so far are still posted.
            for (String id : NotificationScheduler.getInstance().getScheduledIds()) {
                try {
                    AnimeModel anime = AnimeRepository.getAnime(id);
                    AppUtils.updateEpisode(getApplicationContext(), id, anime.episodeCount);
                    if(!AppUtils.isFinished(anime.status) && !anime.isAdult){
                        if(NotificationScheduler.getInstance().markNotified(id)) {
                            nefo.add(id);
                        }
                    }
                } catch (Throwable e) { e.printStackTrace(); }
            }
        } catch (Throwable e) { e.printStackTrace(); }

        // With nothing collected, no notification is built or posted.
        if(nefo.size() == 0) return;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationChannelId = "AnimeWorld";
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, notificationChannelId);

        // The message is the ids joined with a comma and a space; for example, ids a and b give
        // "a, b".
        String message = TextUtils.join(", ", nefo);

        notification.setContentTitle(AppUtils.getString(R.string.app_name) + ": " + AppUtils.getString(R.string.updates))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setColor(Color.parseColor("#E5FFCC"));

        final int version = Build.VERSION.SDK_INT;

        notification.setSmallIcon(R.drawable.ic_round_smallicon_24);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round);
        notification.setLargeIcon(icon);

        Intent intent = new Intent(this, Main.class);
        intent.putExtra("Notification-Flag", true);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts and
        // refreshes its extras.
        PendingIntent activityIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(activityIntent);

        PendingIntent deletePendingIntent = NotificationEventReceiver.getDeleteIntent(this);
        notification.setDeleteIntent(deletePendingIntent);

        // From API 26 a notification needs a channel, so the channel is created here, and calling
        // this again with the same id is allowed. The builder is then switched to the channel id
        // with the suffix, in place of the one given to its constructor.
        if (version >= 26) {
            String name = "AnimeWorld";
            String description = "AnimeWorld";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(
                    notificationChannelId + "_Channel_01", name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.YELLOW);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 250});
            manager.createNotificationChannel(mChannel);
            notification.setChannelId(notificationChannelId + "_Channel_01");
        }
        // The fixed id 1 makes each new update replace the previous notification instead of adding
        // another.
        manager.notify(1, notification.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            final String action = intent.getAction();

            if (ACTION_START.equals(action)) {
                showNewEpisodeNotification();
            }
            if (ACTION_DELETE.equals(action)) {
                handleDeleteAction(intent);
            }
        } finally {
            // In finally, so the wake lock taken by the receiver is released even when handling
            // throws.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}

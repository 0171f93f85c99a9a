/*
 * Checks followed anime for updates and posts one notification listing them. The start action
 * refreshes every followed URL and collects those that FollowManager reports as newly updated. It
 * then builds a notification that opens Main and carries a delete intent from
 * NotificationEventReceiver. Each handled intent is passed to
 * WakefulBroadcastReceiver.completeWakefulIntent when done, and the two static factories build the
 * intents for the start and delete actions.
 */
package ani.appworld.es.notifications;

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
import ani.appworld.es.activity.Main;
import ani.appworld.module.AnimeModel;

import ani.appworld.R;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.FollowManager;

public class NotificationIntentService  extends IntentService {
    private static final String ACTION_START = "ACTION_START";

    private static final String ACTION_DELETE = "ACTION_DELETE";

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    public static Intent createIntentStartNotificationService(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        return intent;
    }

    public static Intent createWearActionIntentService(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The two actions are checked independently; an intent with any other action does nothing
        // but still reaches the finally block.
        try {
            final String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                showNotification();
            }
            if (ACTION_DELETE.equals(action)) {
                handleDeleteAction(intent);
            }
        } finally {
            // In finally so the wake lock from a wakeful start is released even when handling
            // throws.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleDeleteAction(Intent intent) {
    }

    private void showNotification() {
        if(!AppUtils.areNotificationsEnabled(NotificationIntentService.this)) return;

        List<String> updates = new ArrayList<>();
        try {
            ArrayList<String> list = AppUtils.getInstance().getStorage(NotificationIntentService.this).getList("FAVORITES");
            ArrayList<String> followList = AppUtils.getInstance().getStorage(NotificationIntentService.this).getList("FOLLOW");

            if (followList != null && followList.size() > 0) {
                list.addAll(followList);
            }

            // The favorites and follow lists only gate the check; the URLs that get refreshed come
            // from FollowManager.
            if(list.size() == 0) return;

            FollowManager fm = FollowManager.getInstance();
            List<String> urls = fm.getFollowed();

            for (String url : urls) {
                try {
                    AnimeModel anime2 = AnimeRepository.getAnime(url);

                    AppUtils.updateAnimeInfo(getApplicationContext(), url, anime2.episodes);

                    if (!AppUtils.isFinished(anime2.status) && !anime2.isAdult) {

                        // A URL is listed only when the entry is neither finished nor adult and
                        // markUpdated returns true.
                        if (fm.markUpdated(url)) {
                            updates.add(url);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }


        }catch(Throwable ee){
            ee.printStackTrace();
        }

        // No notification is posted when nothing changed, including when the whole check failed.
        if(updates.size() == 0) return;

        // For example two updated URLs a and b give the text "a, b", used as both the short and
        // the expanded content.
        String allUpdates = TextUtils.join(", ", updates);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "AnimeWorld");
        mBuilder.setContentTitle(AppUtils.getStringRes(R.string.app_name) + ": " + AppUtils.getStringRes(R.string.updates))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(allUpdates))
                .setContentText(allUpdates)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setColor(Color.parseColor("#E5FFCC"));

        mBuilder.setSmallIcon(R.drawable.ic_round_smallicon_24);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round));

        Intent newInt = new Intent(this, Main.class);
        newInt.putExtra("Notification-Flag", true);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses the same pending intent and refreshes its
        // Notification-Flag extra.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1, newInt, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        PendingIntent pendingWearIntent = NotificationEventReceiver.getDeleteIntent(this);
        mBuilder.setDeleteIntent(pendingWearIntent);
        // From Android 8 a channel is required; creating it with the same id on each call keeps
        // one channel, and setChannelId replaces the id given to the builder constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "AnimeWorld_Channel_01";
            NotificationChannel channel = new NotificationChannel(channelId, "AnimeWorld", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("AnimeWorld");
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 250});
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId(channelId);
        }

        // Fixed id 1, so a new update notification replaces the previous one instead of adding
        // another.
        mNotificationManager.notify(1, mBuilder.build());
    }
}

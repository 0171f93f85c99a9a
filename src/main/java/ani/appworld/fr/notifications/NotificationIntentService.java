/*
 * Handles ACTION_START by posting a single notification that lists the titles with new episodes.
 * It handles ACTION_DELETE through handleDeleteAction. On start, it first checks that
 * notifications are allowed and that the stored FAVORITES and FOLLOW lists are not both empty. It
 * then refreshes each tracked title and collects the titles for which DownloadManager reports an
 * update. The wakeful intent is completed in a finally block, whatever the action.
 */
package ani.appworld.fr.notifications;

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
import ani.appworld.fr.activity.Main;
import ani.appworld.module.AnimeModel;

import io.presage.R;

import java.util.ArrayList;

import app.support.AnimeRepository;
import app.support.DownloadManager;

public class NotificationIntentService extends IntentService {

    public static final String ACTION_START = "ACTION_START";

    public static final String ACTION_DELETE = "ACTION_DELETE";

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    /**
     * Builds the intent other components use to start an update check through this service.
     */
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

    private void showNewEpisodesNotification(){

        if(!AppUtils.canNotify(this))
            return;

        ArrayList<String> animeList = new ArrayList<>();

        try {
            // Unlike the update service, the lists come from the app's list store rather than from
            // intent extras.
            ArrayList<String> list = AppUtils.getInstance().listStore(this).getStringList("FAVORITES");
            ArrayList<String> list2 = AppUtils.getInstance().listStore(this).getStringList("FOLLOW");
            if(list2 != null && list2.size() > 0)
                list.addAll(list2);

            if (list.size() == 0) {
                return;
            }

            ArrayList<String> updateList = DownloadManager.getInstance().getTrackedTitles();
            for (String s : updateList) {
                try {
                    AnimeModel t = AnimeRepository.get(s);
                    AppUtils.updateAnimeInfo(getApplicationContext(), s, t.episodes);
                    if (!AppUtils.isNullOrEmpty(t.url) && !AppUtils.isFinished(t.status)) {
                        // A title is listed only when it has a URL, is not finished and
                        // checkForUpdate returns true.
                        if (DownloadManager.getInstance().checkForUpdate(s)) {
                            animeList.add(s);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e){
            e.printStackTrace();
        }

        if(animeList.size() == 0){
            return;
        }

        // For example, ["A", "B"] becomes "A, B", used as both the collapsed text and the expanded
        // big text.
        String allAnimes = TextUtils.join(", ", animeList);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later, setChannelId below replaces this channel id with
        // "AnimeWorld_Channel_01".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "AnimeWorld");
        builder.setContentTitle(AppUtils.getString(R.string.app_name) + ": " + AppUtils.getString(ani.appworld.R.string.updates))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(allAnimes))
                .setContentText(allAnimes)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setColor(Color.parseColor("#E5FFCC"));
        builder.setSmallIcon(ani.appworld.R.drawable.ic_round_smallicon_24);

        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), ani.appworld.R.mipmap.ic_launcher_round));
    
        /* For begin Main activity After Click on notification*/
    
        Intent contentIntent = new Intent(this, Main.class);
        contentIntent.putExtra("Notification-Flag", true);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time a notification is posted.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 1, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentPendingIntent);
    
        builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));
    
        // Notification channels exist only from API 26; calling createNotificationChannel again
        // with the same id is allowed on each post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chanelId = "AnimeWorld_Channel_01";
            NotificationChannel notificationChannel = new NotificationChannel(chanelId, "AnimeWorld", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("AnimeWorld");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.YELLOW);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 250});
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(chanelId);
        }
        // The fixed id 1 makes each new notification replace the one before instead of stacking.
        notificationManager.notify(1, builder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            final String action = intent.getAction();
            // An unknown or null action matches neither check and does nothing.
            if (ACTION_START.equals(action)) {
                showNewEpisodesNotification();
            }
            if (ACTION_DELETE.equals(action)) {
                handleDeleteAction(intent);
            }
        } finally {
            // Releases the wake lock when a WakefulBroadcastReceiver started this intent; for
            // other intents the call just returns false.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleDeleteAction(Intent intent){

    }
}

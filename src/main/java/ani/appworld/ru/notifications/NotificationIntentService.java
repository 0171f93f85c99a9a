/*
 * Handles ACTION_START by checking saved anime for updates and posting a single notification, and
 * ACTION_DELETE through an empty handler. It is started by NotificationEventReceiver, with a wake
 * lock held, and by AnimeJobService. An update check needs a network connection and at least one
 * favorite or followed entry in the user prefs. It then walks AnimeUrls' saved ids and lists in
 * the notification text each id it removes for an unfinished, non-adult anime. Tapping the
 * notification opens Main with "Notification-Flag", and dismissing it broadcasts the delete intent
 * back to the receiver.
 */
package ani.appworld.ru.notifications;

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

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;
import ani.appworld.ru.activity.Main;

import io.presage.R;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.AnimeUrls;

public class NotificationIntentService extends IntentService {


    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }



    /**
     * The action strings set by these factories must match the ones compared in onHandleIntent.
     */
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

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {

            String action = intent.getAction();

            if ("ACTION_START".equals(action)) {
                postUpdateNotification();
            }
            if ("ACTION_DELETE".equals(action)) {
                handleDeleteIntent(intent);
            }
        }finally {
            // In finally so the wake lock taken by the receiver is released even if handling
            // throws; for intents started without one, such as from AnimeJobService, the call does
            // nothing.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleDeleteIntent(Intent intent) {
    }

    private void postUpdateNotification() {

        // Offline: no check and no notification.
        if(!AppUtils.isOnline(this)){
            return;
        }

        List<String> updatedAnimes = new ArrayList();

        try {
            ArrayList<String> bookmarks = AppUtils.getPrefs().forUser(this).getStringList("FAVORITES");

            ArrayList<String> followings = AppUtils.getPrefs().forUser(this).getStringList("FOLLOW");
            if (followings != null && followings.size() > 0) {
                bookmarks.addAll(followings);
            }

            if (bookmarks.size() == 0)
                return;


            List<String> animeIds = AnimeUrls.getInstance().getSavedIds();

            for (String anime : animeIds) {

                try {
                    AnimeModel animeModel = AnimeRepository.loadAnime(anime);
                    AppUtils.updateAnimeInfo(getApplicationContext(), anime, animeModel.episodes);
                    if(!AppUtils.isFinished(animeModel.status) && !animeModel.isAdult){
                        // An id is listed only when removeSavedId reports it was removed, so it is
                        // not announced twice.
                        if(AnimeUrls.getInstance().removeSavedId(anime)) {
                            updatedAnimes.add(anime);
                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }

        }catch (Throwable e){
            e.printStackTrace();
        }

        // No updated ids means no notification.
        if(updatedAnimes.size() == 0)
            return;

        // Two ids "a" and "b" become the text "a, b".
        String msg = TextUtils.join(", ", updatedAnimes);
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id given here is replaced by setChannelId below on API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"AnimeWorld");
        builder.setContentTitle(AppUtils.getStr(R.string.app_name) + ": " + AppUtils.getStr(R.string.updates));
        builder.setAutoCancel(true);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        builder.setContentText(msg);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        builder.setColor(Color.parseColor("#E5FFCC"));

        builder.setSmallIcon(R.drawable.ic_round_smallicon_24);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round));

        Intent notificationIntent = new Intent(this, Main.class);
        notificationIntent.putExtra("Notification-Flag",true);

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent to Main across
        // notifications.
        PendingIntent contentIntent = PendingIntent.getActivity(this,1, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        // Dismissing the notification sends ACTION_DELETE_NOTIFICATION to
        // NotificationEventReceiver, which starts this service with ACTION_DELETE.
        builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            NotificationChannel channel = new NotificationChannel("AnimeWorld_Channel_01", "AnimeWorld", NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            channel.setDescription("AnimeWorld");
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            long[] pattern = { 100, 250 };
            channel.setVibrationPattern(pattern);
            channel.enableVibration(true);


            // Creating a channel that already exists does not duplicate it, so this can run on
            // every post.
            mNotificationManager.createNotificationChannel(channel);
            builder.setChannelId("AnimeWorld_Channel_01");
        }
        // Fixed id 1, so each new update notification replaces the previous one.
        mNotificationManager.notify(1,builder.build());

    }
}

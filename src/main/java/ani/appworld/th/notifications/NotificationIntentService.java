package ani.appworld.th.notifications;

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
import ani.appworld.module.AnimeModel;
import ani.appworld.th.activity.Main;

import io.presage.R;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.AnimeThaiSource;

/**
 * An {@link IntentService} that checks followed anime for new episodes
 * and shows an update notification.
 */
public class NotificationIntentService extends IntentService {

    /**
     * Builds the intent that runs the update check, with action "ACTION_START".
     */
    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_START");
        return intent;
    }

    /**
     * Builds the intent handled by handleDelete, with action "ACTION_DELETE".
     */
    public static Intent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_DELETE");
        return intent;
    }

    public NotificationIntentService() {

        super(NotificationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try
        {
            String action = intent.getAction();
            if ("ACTION_START".equals(action)) {
                showUpdateNotification();
            }
            if ("ACTION_DELETE".equals(action)) {
                handleDelete(intent);
            }
        }
        finally {
            // Always runs, even when the check throws, so the wake lock taken by the receiver is
            // released.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleDelete(final Intent intent) {

    }

    /**
     * Syncs every fetched title in the favourites or follow list that is not finished or
     * disabled, gathers the ones with new episodes, and posts one notification listing them.
     */
    private void showUpdateNotification()
    {
        if (!AppUtils.canNotify(this))
            return;
        // Declared outside the try so titles collected before a failure are still notified.
        List<String> toNotify = new ArrayList<>();
        try {
            ArrayList<String> list = AppUtils.getPreferences().getUserData(this).getStringList("FAVORITES");
            ArrayList<String> list1 = AppUtils.getPreferences().getUserData(this).getStringList("FOLLOW");
            // FOLLOW titles are added to FAVORITES; an empty total skips the whole check.
            if(list1!=null && list1.size()>0) list.addAll(list1);
            if(list.size()==0) return;
            List<String> animes = AnimeThaiSource.getInstance().fetchTitles();
            for (String title : animes) {
                if (!list.contains(title))
                    continue;
                try {
                    AnimeModel animeModel = AnimeRepository.load(title);
                    AppUtils.updateEpisode(getApplicationContext(), title, animeModel.episodeCount);
                    if (!AppUtils.isFinished(animeModel.status) && !animeModel.isAdult)
                    {
                        boolean newEpisode = AnimeThaiSource.getInstance().syncAnime(title);
                        if(newEpisode)
                        {
                            toNotify.add(title);
                        }
                    }
                } catch ( Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Nothing is posted unless at least one title reported a new episode.
        if(toNotify.size()==0)
            return;
        // Example: titles "A" and "B" give the text "A, B".
        String bigString = TextUtils.join(", ", toNotify);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id given here is replaced below by AnimeWorld_Channel_01 on API 26 and up.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "AnimeWorld");
        mBuilder.setContentTitle(AppUtils.getString(R.string.app_name) + ": " + AppUtils.getString(ani.appworld.R.string.updates))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigString))
                .setContentText( bigString)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setColor(Color.parseColor("#E5FFCC"))
        ;

    /*
     * Sets the small icon for the ticker
     */
        int apilevel = Build.VERSION.SDK_INT;
        mBuilder.setSmallIcon(ani.appworld.R.drawable.ic_round_smallicon_24);
        // Add an app icon
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), ani.appworld.R.mipmap.ic_launcher_round));

        // The Notification-Flag extra tells Main that it was opened from this notification.
        Intent intent = new Intent(this,Main.class);
        intent.putExtra("Notification-Flag",true);

    /*
    * Provide the resultIntent to the PendingIntent as an argument
    */
        PendingIntent intentNotification =
                PendingIntent.getActivity(
                        this,
                        1,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

    /*
     * Pass the notification intent to the PendingIntent as an argument
     */
        mBuilder.setContentIntent(intentNotification);
        // Dismissing the notification sends ACTION_DELETE through NotificationEventReceiver.
        mBuilder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));
/*
 * Creates a notification channel for newer versions of Android.
 */
        if (apilevel >= Build.VERSION_CODES.O) {

            // The channel must exist before notify on API 26 and up, or the notification is not
            // shown.
            String CHANNEL_2_ID = "AnimeWorld_Channel_01";
            CharSequence name = "AnimeWorld";

            String description = "AnimeWorld";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_2_ID, name, importance);
            notificationChannel.setDescription(description);

            // Set the Notification Channel light color to yellow
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.YELLOW);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 250});

            // Adds NotificationChannel to system. Attempting to create an existing notification
            // channel with its original values performs no operation, so it's safe to perform the
            // below sequence.
            mNotificationManager.createNotificationChannel(notificationChannel);

            mBuilder.setChannelId(CHANNEL_2_ID);
        }
/*
 * Builds an anonymous Notification object from the builder, and
 * passes it to the NotificationManager
 */
        mNotificationManager.notify(1, mBuilder.build());

    }
}

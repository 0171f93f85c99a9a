/*
 * Does the notification work on an IntentService worker thread. ACTION_START checks the titles
 * held by NotificationScheduler3 and posts one notification naming those with new updates;
 * ACTION_DELETE goes to a handler with an empty body. Intents arrive from
 * NotificationEventReceiver, which starts them wakefully, and from AnimeJobService.
 * completeWakefulIntent in a finally block releases the receiver's wake lock whatever the outcome.
 */
package ani.appworld.it.notifications;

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
import ani.appworld.it.activity.Main;
import ani.appworld.module.AnimeModel;

import io.presage.R;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.NotificationScheduler3;

public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    /**
     * Built by NotificationEventReceiver when a posted notification is dismissed.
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

    private void handleDeleteIntent(Intent intent) {
    }

    /**
     * Skipped entirely when offline. The merged FAVORITES and FOLLOW lists only gate the run, and
     * the titles checked come from the scheduler; per-title failures are logged so the other
     * titles still get checked.
     */
    private void showNotification() {
        if (AppUtils.isOnline(this)) {
            List<String> unnotifiedTitles = new ArrayList<>();
            try {
                ArrayList<String> favoritesList = AppUtils.getInstance().getPrefs(this).getList("FAVORITES");
                ArrayList<String> follow_list = AppUtils.getInstance().getPrefs(this).getList("FOLLOW");
                if (follow_list != null && follow_list.size() > 0)
                    favoritesList.addAll(follow_list);


                if (favoritesList.size() == 0)
                    return;

                for (String title : NotificationScheduler3.getInstance().getTitles()) {
                    try {
                        AnimeModel a = AnimeRepository.load(title);
                        AppUtils.updateAnimeInfo(getApplicationContext(), title, a.episodes);
                        // Finished titles have their info refreshed but are not announced; adult
                        // titles are skipped as well.
                        if (AppUtils.isFinishedAiring(a.status)) continue;

                        if (!a.isAdult) {
                            // A title is listed only when updateAnimeCache returns true, so one
                            // already notified is not repeated.
                            if (NotificationScheduler3.getInstance().updateAnimeCache(title)) {
                                unnotifiedTitles.add(title);
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }

            if(unnotifiedTitles.size()==0)
                return;

            // For updates to "A" and "B" the text is "A, B", used both as the collapsed text and
            // as the expanded big text.
            String title = TextUtils.join(", ", unnotifiedTitles);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService("notification");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "AnimeWorld");
            builder.setContentTitle(AppUtils.getString(R.string.app_name) + ": " + AppUtils.getString(R.string.updates)).setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(title)).setContentText(title).setSound(RingtoneManager.getDefaultUri(2)).setDefaults(1).setColor(Color.parseColor("#E5FFCC"));
            int sdkInt = Build.VERSION.SDK_INT;

            builder.setSmallIcon(R.drawable.ic_round_smallicon_24);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round));
            Intent intent = new Intent(this, Main.class);

            intent.putExtra("Notification-Flag", true);
            // Tapping opens Main with Notification-Flag set. FLAG_UPDATE_CURRENT refreshes the
            // extras of an existing pending intent with request code 1.
            builder.setContentIntent(PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            // Dismissal broadcasts ACTION_DELETE_NOTIFICATION to the receiver, which sends
            // ACTION_DELETE back to this service.
            builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));
            // On API 26 and later a notification needs a channel. Creating one with an existing id
            // does not duplicate it, and setChannelId replaces the id passed to the builder.
            if (sdkInt >= 26) {
                String channelId = "AnimeWorld_Channel_01";
                NotificationChannel channel = new NotificationChannel(channelId, "AnimeWorld", 3);
                channel.setDescription("AnimeWorld");
                channel.enableLights(true);
                channel.setLightColor(-256);
                channel.enableVibration(true);
                long[] vibrationPattern = new long[]{100L, 250L};
                channel.setVibrationPattern(vibrationPattern);
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId(channelId);
            }

            // The fixed id 1 means each new update notification replaces the previous one.
            notificationManager.notify(1, builder.build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            if ("ACTION_START".equals(action)) {
                this.showNotification();
            }


            if ("ACTION_DELETE".equals(action)) {
                this.handleDeleteIntent(intent);
            }
        } finally {
            // Runs even if the work throws, releasing the wake lock taken by startWakefulService;
            // intents not started that way have no lock to release.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }

    }


}

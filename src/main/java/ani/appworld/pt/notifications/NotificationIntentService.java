/*
 * Handles two intent actions: the start action checks tracked titles for updates and posts one
 * notification listing those that have one, while the delete action goes to handleDelete. The
 * static helpers build those two intents. Each handled intent is finished with
 * completeWakefulIntent, which releases the wake lock when the intent came through
 * WakefulBroadcastReceiver.
 */
package ani.appworld.pt.notifications;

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
import ani.appworld.pt.activity.Main;

import app.support.AnimeRepository;
import app.support.SourceFinder;

import io.presage.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationIntentService extends IntentService {
    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    /**
     * Intent that onHandleIntent routes to handleDelete.
     */
    public static Intent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_DELETE");
        return intent;
    }

    /**
     * Intent that makes onHandleIntent run showNotification.
     */
    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_START");
        return intent;
    }

    /**
     * Returns without posting when notifications are disabled, when the stored favourite and
     * follow lists are both empty, or when no tracked title reports an update.
     */
    private void showNotification() {
        if (!AppUtils.getInstance().isNotificationsEnabled(NotificationIntentService.this)) {
            return;
        }

        List<String> _contentList = new ArrayList<>();

        try {
            // A failure anywhere in reading the lists or looping is caught by the outer try,
            // keeping whatever titles were already collected.
            ArrayList<String> _favorites = AppUtils.getInstance().getStorage(this).getList("FAVORITES");
            ArrayList<String> _follow = AppUtils.getInstance().getStorage(this).getList("FOLLOW");
            if (_follow != null && _follow.size() > 0) {
                _favorites.addAll(_follow);
            }
            if (_favorites.size() == 0) {
                return;
            }

            for (String fav : SourceFinder.getInstance().getTrackedTitles()) {
                try {
                    AnimeModel item = AnimeRepository.find(fav);
                    AppUtils.updateAnimeCache(NotificationIntentService.this.getApplicationContext(), fav, item.firstEpisodeTitle);
                    // Titles with no URL or a finished status are skipped after their cache
                    // refresh, so they never appear in the notification.
                    if (AppUtils.isEmpty(item.url) || AppUtils.isFinished(item.status))
                        continue;

                    // Only titles whose update check returns true are listed.
                    if (SourceFinder.getInstance().checkUpdate(fav)) {
                        _contentList.add(fav);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (_contentList.size() == 0)
            return;

        // For titles A and B this gives "A, B", used both as the collapsed text and as the
        // expanded big text.
        String _contentText = TextUtils.join(", ", _contentList);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "AnimeWorld");
        notification.setContentTitle(AppUtils.getResString(R.string.app_name) + ": " + AppUtils.getResString(R.string.updates))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(_contentText))
                .setContentText(_contentText)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setColor(Color.parseColor("#E5FFCC"));

        notification.setSmallIcon(R.drawable.ic_round_smallicon_24);
        notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round));

        final Intent intent = new Intent(this, Main.class);
        intent.putExtra("Notification-Flag", true);
        // Tapping opens Main with the flag set; request code 1 with FLAG_UPDATE_CURRENT lets a new
        // posting update the extras of the existing pending intent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(pendingIntent);

        // Dismissing the notification fires the delete intent built by NotificationEventReceiver.
        final PendingIntent deleteIntent = NotificationEventReceiver.getDeleteIntent(NotificationIntentService.this);
        notification.setDeleteIntent(deleteIntent);

        // From Android O a notification needs a channel; setChannelId below replaces the ID given
        // to the builder, and creating an existing channel again leaves its settings, apart from
        // name and description, unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int NOTIFICATION_ID = 1;

            String CHANNEL_ID = "AnimeWorld_Channel_01";
            CharSequence name = "AnimeWorld";
            String Description = "AnimeWorld";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(Description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.YELLOW);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 250});
            notificationManager.createNotificationChannel(mChannel);

            notification.setChannelId(CHANNEL_ID);
            // Both branches use ID 1, so each new post replaces the previous update notification
            // instead of adding another.
            notificationManager.notify(NOTIFICATION_ID, notification.build());
        } else {
            notificationManager.notify(1, notification.build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            final String action = intent.getAction();
            if ("ACTION_START".equals(action)) {
                showNotification();
            }
            if ("ACTION_DELETE".equals(action)) {
                handleDelete(intent);
            }
        } finally {
            // In finally so the wake lock is released even when handling throws.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleDelete(Intent intent) {

    }
}

/*
 * Shows a single update notification for the titles the user keeps. An ACTION_START intent fetches
 * the latest titles from AnimeIndoSource and keeps those found in the user's FAVORITES and FOLLOW
 * settings lists. It refreshes their covers and collects the unfinished, non-adult ones for which
 * checkForUpdate returns true. Their names are joined into one notification that opens Main.
 * ACTION_DELETE intents go to onDeleteAction, and each intent's wake lock, if one was taken, is
 * released when handling ends.
 */
package ani.appworld.id.notifications;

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
import ani.appworld.id.activity.Main;
import ani.appworld.module.AnimeModel;

import io.presage.R;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeIndoSource;
import app.support.AnimeRepository;

public class NotificationIntentService extends IntentService
{
    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_DELETE = "ACTION_DELETE";

    /**
     * Builds the intent that routes to onDeleteAction; getStartIntent below does the same for
     * showNotification.
     */
    public static Intent getDeleteIntent(Context context)
    {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(NotificationIntentService.ACTION_DELETE);
        return intent;
    }

    public static Intent getStartIntent(Context context)
    {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(NotificationIntentService.ACTION_START);
        return intent;
    }

    public NotificationIntentService()
    {
        super(NotificationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            final String action = intent.getAction();
            if (ACTION_START.equals(action))
            {
                // The two checks are independent; an intent with another action, or none, only
                // reaches the finally block.
                showNotification();
            }

            if (ACTION_DELETE.equals(action))
            {
                onDeleteAction(intent);
            }
        }
        finally
        {
            // Runs even when handling throws, and releases the wake lock held for an intent
            // started through WakefulBroadcastReceiver.startWakefulService.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void onDeleteAction(Intent intent)
    {

    }

    private void showNotification()
    {
        // Nothing is fetched while notifications are turned off.
        if (AppUtils.areNotificationsEnabled(this) == false)
        {
            return;
        }

        List<String> result = new ArrayList<>();

        try
        {
            ArrayList<String> favorites = AppUtils.getSettings().forUser(this).getStringList("FAVORITES");
            ArrayList<String> follow = AppUtils.getSettings().forUser(this).getStringList("FOLLOW");

            if (follow != null && follow.size() > 0)
            {
                // Followed titles join the favourites, so a title in either list counts; a title
                // in both lists appears twice, but contains only checks whether it is present.
                favorites.addAll(follow);
            }

            if (favorites.size() == 0)
            {
                return;
            }

            List<String> list = AnimeIndoSource.getInstance().fetchLatestTitles();

            for (String title : list)
            {
                if (favorites.contains(title) == false)
                {
                    continue;
                }

                try
                {
                    AnimeModel anime = AnimeRepository.getAnime(title);
                    AppUtils.updateCover(getApplicationContext(), title, anime.coverUrl);

                    if (AppUtils.isFinished(anime.status) == false && anime.isAdult == false)
                    {
                        // Only titles for which the source reports an update go into the
                        // notification.
                        if (AnimeIndoSource.getInstance().checkForUpdate(title))
                        {
                            result.add(title);
                        }
                    }
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        // No notification is shown when nothing was updated, including when fetching failed.
        if (result.size() == 0)
        {
            return;
        }

        // For example, two updated titles A and B give the text "A, B".
        final String message = TextUtils.join(", ", result);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "AnimeWorld");
        builder.setContentTitle(AppUtils.getString(R.string.app_name) + ": " + AppUtils.getString(R.string.updates))
                .setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_SOUND).setColor(Color.parseColor("#E5FFCC"));

        builder.setSmallIcon(R.drawable.ic_round_smallicon_24);

        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round));

        Intent intent = new Intent(this, Main.class);
        intent.putExtra("Notification-Flag", true);

        // A fixed request code of 1 with FLAG_UPDATE_CURRENT reuses one pending intent and updates
        // its extras, rather than creating a new one each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

        // Android 8.0 and later need a channel; the id set here replaces the one given to the
        // builder's constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("AnimeWorld_Channel_01", "AnimeWorld", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("AnimeWorld");
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 250});

            manager.createNotificationChannel(channel);
            builder.setChannelId("AnimeWorld_Channel_01");
        }

        // The fixed id 1 means a new update notification replaces any earlier one still shown.
        manager.notify(1, builder.build());
    }
}

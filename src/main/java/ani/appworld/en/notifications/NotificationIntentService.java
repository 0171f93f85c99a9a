/*
 * Does the notification work on a background thread. ACTION_START checks each favourite or
 * followed title among the site's latest titles, syncs it, and posts one notification naming the
 * titles whose sync returned true. createStartIntent and createDeleteIntent build the two intents
 * that the receivers send. Every handled intent ends by releasing the wake lock its sender took.
 */
package ani.appworld.en.notifications;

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
import ani.appworld.en.activity.Main;
import ani.appworld.module.AnimeModel;

import app.support.AnimeRepository;
import app.support.AnimeSiteManager;

import io.presage.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationIntentService extends IntentService {
	
	public static Intent createStartIntent(Context context) {
		Intent intent = new Intent(context, NotificationIntentService.class);
		intent.setAction("ACTION_START");
		return intent;
	}

	public static Intent createDeleteIntent(Context context) {
		Intent intent = new Intent(context, NotificationIntentService.class);
		intent.setAction("ACTION_DELETE");
		return intent;
	}

	public NotificationIntentService() {
		super(NotificationIntentService.class.getSimpleName());
	}

	private void handleDeleteAction(Intent intent) {

	}

	private void showNewEpisodesNotification() {
		// Without a network, nothing is checked or posted.
		if(!AppUtils.isNetworkAvailable(this)) return;

		List<String> newEpisodes = new ArrayList<>();
		try {
			// Same title lists as the update service, but read from app storage rather than from
			// intent extras.
			ArrayList<String> favAnimeTitles = AppUtils.getInstance().getStorage(this).getStringList("FAVORITES");
			ArrayList<String> followAnimeTitles = AppUtils.getInstance().getStorage(this).getStringList("FOLLOW");
			if (followAnimeTitles != null && followAnimeTitles.size() > 0) {
				favAnimeTitles.addAll(followAnimeTitles);
			}

			if (favAnimeTitles.size() == 0) return;
			List<String> allAnimeTitles = AnimeSiteManager.getInstance().getLatestTitles();

			for (String animeTitle : allAnimeTitles) {
				if (!favAnimeTitles.contains(animeTitle)) continue;
				try {
					AnimeModel savedEpi = AnimeRepository.getAnime(animeTitle);
					AppUtils.saveLatestEpisode(getApplicationContext(), animeTitle, savedEpi.firstEpisodeTitle);
					// Only titles with a status and not marked adult are synced, and only a true
					// result counts as a new episode.
					if(!AppUtils.isEmpty(savedEpi.status) && !savedEpi.isAdult) {
						if (AnimeSiteManager.getInstance().syncAnime(animeTitle)) {
							newEpisodes.add(animeTitle);
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} catch (Throwable t) {
			// A failure here still lets the titles gathered so far be notified below.
			t.printStackTrace();
		}

		if(newEpisodes.size() == 0) return;

		// Titles A and B, for example, give the text "A, B", shown both collapsed and expanded.
		String animeTitles = TextUtils.join(", ", newEpisodes);

		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "AnimeWorld");

		builder.setContentTitle(AppUtils.getString(R.string.app_name) + ": " + AppUtils.getString(R.string.updates))
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(animeTitles))
				.setContentText(animeTitles)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setDefaults(Notification.DEFAULT_SOUND)
				.setColor(Color.parseColor("#E5FFCC"));

		builder.setSmallIcon(R.drawable.ic_round_smallicon_24);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round));
		Intent intent = new Intent(this, Main.class);
		intent.putExtra("Notification-Flag", true);
		// Tapping opens Main with Notification-Flag set; request code 1 and FLAG_UPDATE_CURRENT
		// update the same pending intent on each run.
		builder.setContentIntent(PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		// Dismissing the notification broadcasts ACTION_DELETE_NOTIFICATION to
		// NotificationEventReceiver.
		builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

		// Channels exist only from Android O; creating the same channel id again on each run keeps
		// the existing channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"AnimeWorld_Channel_01",
					"AnimeWorld",
					NotificationManager.IMPORTANCE_DEFAULT);

			// Configure the notification channel.
			channel.setDescription("AnimeWorld");
			channel.enableLights(true);
			channel.setLightColor(Color.YELLOW);
			channel.enableVibration(true);
			channel.setVibrationPattern(new long[]{100, 250});
			notificationManager.createNotificationChannel(channel);
			builder.setChannelId("AnimeWorld_Channel_01");
		}

		// Uses the fixed id 1, so each new notification replaces the previous one rather than
		// stacking.
		notificationManager.notify(1, builder.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String action = intent.getAction();
			if ("ACTION_START".equals(action)) {
				showNewEpisodesNotification();
			}

			if ("ACTION_DELETE".equals(action)) {
				handleDeleteAction(intent);
			}
		}
		finally {
			// Placed in finally so the wake lock is released even when handling throws.
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
}

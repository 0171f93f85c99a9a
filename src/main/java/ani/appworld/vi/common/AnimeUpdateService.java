/*
 * Background work started by an intent, limited by a timestamp kept in private preferences. When
 * the interval has passed, it writes the new timestamp, merges the FAVORITES and FOLLOW id lists
 * from the intent extras and returns if they are empty. Otherwise, for each id held by
 * NotificationScheduler, it refreshes the stored episode count and marks titles that are neither
 * finished nor adult as notified.
 */
package ani.appworld.vi.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.NotificationScheduler;

public class AnimeUpdateService extends IntentService {

    public AnimeUpdateService() {
        super(AnimeUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            SharedPreferences preferences = getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
            long lastCheck = preferences.getLong("Date-Check", 0);
            // Runs at most once every 8 hours
            if (lastCheck + 28800000 < System.currentTimeMillis()) {
                // The timestamp is written before the work, so if a later step throws, the next
                // run still waits for the full interval.
                preferences.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                List<String> alls = intent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> folls = intent.getStringArrayListExtra("FOLLOW");
                if (folls != null && folls.size() > 0) {
                    // The follow ids are appended to the list taken from the favourites extra.
                    alls.addAll(folls);
                }
                if (alls.size() == 0) {
                    return;
                }

                // The loop goes over the scheduler's ids, not the merged list; the merged list
                // only decides whether the loop runs. Each id has its own try, so one failing
                // lookup does not stop the rest.
                for (String id : NotificationScheduler.getInstance().getScheduledIds()) {
                    try {
                        AnimeModel anime = AnimeRepository.getAnime(id);
                        AppUtils.updateEpisode(this, id, anime.episodeCount);
                        if (!AppUtils.isFinished(anime.status) && !anime.isAdult) {
                            NotificationScheduler.getInstance().markNotified(id);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

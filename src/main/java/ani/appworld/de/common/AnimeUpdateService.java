/*
 * Refreshes covers and checks for new episodes in the background, at most once every 8 hours, with
 * the last run time kept in shared preferences. The timestamp is written before any work, so a run
 * that fails still holds off the next one for 8 hours. The FAVORITES and FOLLOW extras only gate
 * the run. The titles actually processed come from NotificationScheduler2. Each title gets its
 * cover updated, and then an update check unless it is finished or adult.
 */
package ani.appworld.de.common;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.NotificationScheduler2;

public class AnimeUpdateService extends IntentService {

    public AnimeUpdateService() {
        super(AnimeUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SharedPreferences sp = getSharedPreferences("AnimeGermanInfo", MODE_PRIVATE);
            long lastUpdate = sp.getLong("Date-Check", 0);
            // 8 * 60 * 60 * 1000 is 28,800,000 ms; a stored 0 makes the very first run pass.
            if (lastUpdate + (8 * 60 * 60 * 1000) < System.currentTimeMillis()) {
                sp.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                ArrayList<String> favorites = intent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> follow = intent.getStringArrayListExtra("FOLLOW");
                // An absent FAVORITES extra leaves favorites null, and the resulting exception
                // lands in the outer catch and ends the run.
                if ((follow != null) && (follow.size() > 0)) {
                    favorites.addAll(follow);
                }
                if (favorites.size() == 0) {
                    return;
                }

                final List<String> favoriteTitles = NotificationScheduler2.getInstance().getTitles();
                for (String title : favoriteTitles) {
                    // Each title has its own try, so one failing lookup or check does not stop the
                    // rest.
                    try {
                        AnimeModel anime = AnimeRepository.get(title);
                        AppUtils.updateCover(this, title, anime.coverUrl);
                        // The cover is refreshed before this skip, so finished and adult titles
                        // still get new covers.
                        if (AppUtils.isFinishedStatus(anime.status) || anime.isAdult) {
                            continue;
                        }
                        NotificationScheduler2.getInstance().checkForUpdate(title);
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

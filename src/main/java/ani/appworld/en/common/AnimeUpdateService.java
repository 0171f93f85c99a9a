/*
 * Background worker that runs its check at most once per eight hours, keeping the last-run time in
 * the AnimeOnlineInfo preferences under Date-Check. It walks the site's latest titles and picks
 * out each one found in the favourites or follow lists passed as intent extras. For each of those
 * it records the saved model's first episode title as the latest. It then syncs the title if the
 * model has a status and is not marked adult.
 */
package ani.appworld.en.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

import app.support.AnimeRepository;
import app.support.AnimeSiteManager;

import java.util.ArrayList;
import java.util.List;

public class AnimeUpdateService extends IntentService {

    public AnimeUpdateService() {
        super(AnimeUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SharedPreferences prefs = getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
            long lastSyncDateTime = prefs.getLong("Date-Check",0);
            // 8 * 60 * 60 * 1000 is 28,800,000 ms; a stored 0 on the first run always passes.
            if(lastSyncDateTime + (8 * 60 * 60 * 1000) < System.currentTimeMillis()) {

                // Stamped before the work, so a run that fails part-way still waits eight hours
                // before the next.
                prefs.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                ArrayList<String> favAnimeTitles = intent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> followAnimeTitles = intent.getStringArrayListExtra("FOLLOW");
                if (followAnimeTitles != null && followAnimeTitles.size() > 0) {
                    // Follows are merged into the favourites list. A title in both appears twice,
                    // but it is handled once per occurrence in the latest titles, since the loop
                    // walks that list.
                    favAnimeTitles.addAll(followAnimeTitles);
                }

                // Nothing to check when the user has no favorites or follows.
                if (favAnimeTitles.size() == 0) return;
                List<String> allAnimeTitles = AnimeSiteManager.getInstance().getLatestTitles();

                for (String animeTitle : allAnimeTitles) {
                    if (!favAnimeTitles.contains(animeTitle)) continue;
                    // The per-title try keeps one bad title from stopping the rest.
                    try {
                        AnimeModel savedEpi = AnimeRepository.getAnime(animeTitle);
                        AppUtils.saveLatestEpisode(AnimeUpdateService.this,animeTitle,savedEpi.firstEpisodeTitle);
                        if(!AppUtils.isEmpty(savedEpi.status) && !savedEpi.isAdult) {
                            AnimeSiteManager.getInstance().syncAnime(animeTitle);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}

/*
 * Refreshes stored episode counts for recently listed anime, at most once per eight-hour window,
 * and only when the starting intent carries a non-empty combined favorites and follows list. The
 * last check time is kept in private SharedPreferences. Each recent name is loaded, its episode
 * count updated and, when unfinished and not adult, synced through TurkAnimeRepository. Any
 * Throwable is printed, so a failure ends the run without crashing it.
 */
package ani.appworld.tr.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

import java.util.ArrayList;

import app.support.AnimeRepository;
import app.support.TurkAnimeRepository;

public class AnimeUpdateService extends IntentService {

    public AnimeUpdateService() {
        super(AnimeUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SharedPreferences pref = getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
            long last = pref.getLong("Date-Check", 0);
            // 28800000 ms is eight hours, so after a check at 10:00 the next run goes ahead only
            // after 18:00.
            long lastWeek = last + 28800000;
            long now = System.currentTimeMillis();

            if (lastWeek < now) {
                // The timestamp is written before the work starts, so a run that fails part-way
                // still waits out the full window.
                pref.edit().putLong("Date-Check", System.currentTimeMillis()).apply();
                ArrayList<String> tempanime = intent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> temanimeame = intent.getStringArrayListExtra("FOLLOW");

                if (temanimeame != null && temanimeame.size() > 0) {
                    tempanime.addAll(temanimeame);
                }

                if (tempanime.size() == 0)
                    return;

                for (String name : TurkAnimeRepository.getInstance().getRecentNames()) {
                    // Each name has its own try, so one failing load or sync does not stop the
                    // rest of the loop.
                    try {
                        final AnimeModel anime = AnimeRepository.load(name);
                        AppUtils.updateEpisodes(this, name, anime.episodeCount);
                        if (!AppUtils.isFinishedStatus(anime.status) && !anime.isAdult)
                            TurkAnimeRepository.getInstance().syncAnime(name);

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

/*
 * Refreshes cached anime data at most once every 8 hours, using a timestamp kept in private shared
 * preferences. When the interval has passed, the current time is stamped first. If the intent's
 * favourite and followed lists together are non-empty, the titles tracked by SourceFinder are
 * walked. Each title's cache entry is refreshed, and an update check is requested for titles that
 * have a URL and are not finished.
 */
package ani.appworld.pt.common;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

import app.support.AnimeRepository;
import app.support.SourceFinder;

import java.util.ArrayList;

public class AnimeUpdateService extends IntentService {

    public AnimeUpdateService() {
        super(AnimeUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SharedPreferences pref = getSharedPreferences("AnimeBrasilInfo", MODE_PRIVATE);
            long _time = pref.getLong("Date-Check", 0);
            long _expectedTime = _time + 28800000L;//8 hour
            if (_expectedTime < System.currentTimeMillis()) {
                // The stamp is written before the work runs, so even a pass that fails waits the
                // full interval before the next try.
                pref.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                ArrayList<String> _favorites = intent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> _follow = intent.getStringArrayListExtra("FOLLOW");
                if (_follow != null && _follow.size() > 0) {
                    _favorites.addAll(_follow);
                }
                // The merged list only decides whether the pass runs; the loop below walks
                // SourceFinder's tracked titles, not this list.
                if (_favorites.size() == 0) {
                    return;
                }

                for (String fav : SourceFinder.getInstance().getTrackedTitles()) {
                    // Each title has its own try, so one failing title does not stop the rest.
                    try {
                        AnimeModel item = AnimeRepository.find(fav);
                        AppUtils.updateAnimeCache(AnimeUpdateService.this, fav, item.firstEpisodeTitle);
                        if (!AppUtils.isEmpty(item.url) && !AppUtils.isFinished(item.status)) {
                            SourceFinder.getInstance().checkUpdate(fav);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}

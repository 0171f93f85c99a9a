/*
 * Background worker that runs its refresh at most once every 8 hours. It saves the latest episode
 * count for each id from FavoriteTracker and marks ids notified when the anime is neither finished
 * nor adult. The FAVORITES and FOLLOW extras only decide whether any work is done at all. The
 * start id travels inside the intent so each run can stop the service for its own start request.
 */
package ani.appworld.pl.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

import java.util.ArrayList;

import app.support.AnimeRepository;
import app.support.FavoriteTracker;

public class AnimeUpdateService extends IntentService {

    private static final String EXTRA_START_ID = "AnimeUpdateService.START_ID";

    public AnimeUpdateService() {
        super(AnimeUpdateService.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent receives only the intent, so the start id is copied into it to reach
        // stopSelf.
        if (intent != null) intent.putExtra(EXTRA_START_ID, startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            SharedPreferences preferences = getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
            // 60 * 60 * 8 * 1000 = 28,800,000 ms, which is 8 hours.
            long dateCheck = 60 * 60 * 8 * 1000L;
            if ((preferences.getLong("Date-Check", 0) + dateCheck) < System.currentTimeMillis()) {
                // The timestamp is written before any fetching, so a run that fails part-way still
                // blocks the next run for 8 hours.
                preferences.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                ArrayList<String> favourites = intent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> follow = intent.getStringArrayListExtra("FOLLOW");

                // Follow entries are appended to the favourites list, but only its emptiness is
                // checked; the loop below walks the tracker's ids, not these lists.
                if (follow != null && follow.size() > 0)
                    favourites.addAll(follow);
                if (favourites.size() == 0) return;

                for (String name : FavoriteTracker.getInstance().getTrackedIds()) {

                    try {
                        AnimeModel model = AnimeRepository.getAnime(name);
                        AppUtils.saveLatestEpisode(this, name, model.episodeCount);

                        String status = model.status;
                        // Finished or adult entries still get their episode count saved but are
                        // not marked; markNotified's result is ignored here.
                        if (AppUtils.isFinished(status) || model.isAdult) continue;
                        FavoriteTracker.getInstance().markNotified(name);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // stopSelf(startId) stops the service only if no later start request has arrived; a
        // missing extra gives -1.
        if (intent != null) stopSelf(intent.getIntExtra(EXTRA_START_ID, -1));
    }

}

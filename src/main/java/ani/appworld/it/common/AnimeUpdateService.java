/*
 * Runs on the IntentService worker thread to refresh stored info for the titles held by
 * NotificationScheduler3, at most once every 8 hours, judged by a timestamp in shared preferences.
 * The FAVORITES and FOLLOW extras only decide whether to run; the titles refreshed come from the
 * scheduler. onStartCommand stamps each intent with its start id so that onHandleIntent can stop
 * the service with the matching stopSelf call.
 */
package ani.appworld.it.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.NotificationScheduler3;

public class AnimeUpdateService extends IntentService {

    private static final String EXTRA_START_ID = "AnimeUpdateService.START_ID";

    public AnimeUpdateService() {
        super(AnimeUpdateService.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stashing the start id lets the worker thread call stopSelf(int), which stops the service
        // only when the id matches the latest start.
        if (intent != null) intent.putExtra(EXTRA_START_ID, startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SharedPreferences prefs = getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
            long last_check = prefs.getLong("Date-Check", 0);
            // 8 * 60 * 60 * 1000 = 28,800,000 ms; with a check stored at time T, a run proceeds
            // only after T + 28,800,000.
            if (last_check + 8 * 60 * 60 * 1000 < System.currentTimeMillis()) {
                // The stamp is written before the work, so a run that fails part way still waits
                // the full interval.
                prefs.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                //get titles from the intent extras
                ArrayList<String> favoritesList = intent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> follow_list = intent.getStringArrayListExtra("FOLLOW");
                if (follow_list != null && follow_list.size() > 0)
                    favoritesList.addAll(follow_list);

                //If nothing -> return
                if (favoritesList.size() == 0)
                    return;

                //Titles pending info
                List<String> pendingTitles = NotificationScheduler3.getInstance().getTitles();
                //cycle, and check notified or not based on status + isAdult

                for (String s : pendingTitles) {
                    // Each title is wrapped on its own, so one failing load or update does not
                    // stop the rest.
                    try {
                        AnimeModel a = AnimeRepository.load(s);
                        AppUtils.updateAnimeInfo(AnimeUpdateService.this, s, a.episodes);
                        // Finished titles get their info refreshed but skip the cache update;
                        // adult titles skip it too.
                        if (AppUtils.isFinishedAiring(a.status)) continue;

                        if (!a.isAdult) {
                            NotificationScheduler3.getInstance().updateAnimeCache(s);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (intent != null) stopSelf(intent.getIntExtra(EXTRA_START_ID, -1));
    }

}

/*
 * Background IntentService that refreshes cover images and triggers update checks for tracked
 * titles, at most once per window tracked by the "Date-Check" timestamp in private preferences.
 * The FAVORITES and FOLLOW extras only decide whether any work is done. The titles actually
 * processed come from AnimeTracker's tracked names. Each title is handled in its own try block, so
 * one failing title does not stop the others. The outer catch absorbs every other failure.
 */
package ani.appworld.ar.common;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.AnimeTracker;

public class AnimeUpdateService extends IntentService {

    public AnimeUpdateService() {
        super(AnimeUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SharedPreferences pref = getSharedPreferences("AnimeArabicInfo", MODE_PRIVATE);

            long last_update = pref.getLong("Date-Check", 0);

            // check at most once every 8 hours
            if (last_update + (8 * 60 * 60 * 1000) < System.currentTimeMillis()) {
                // The timestamp is written before any work begins, so a run that fails later still
                // waits the full 28,800,000 ms window. A missing key reads as 0, so the first run
                // always proceeds.
                pref.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                ArrayList<String> saved = intent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> temp = intent.getStringArrayListExtra("FOLLOW");
                // FOLLOW names are merged into the FAVORITES list. Only the combined size is used
                // afterwards.
                if (temp != null && temp.size() > 0) saved.addAll(temp);

                if (saved.size() == 0) {
                    return;
                }

                List<String> favs = AnimeTracker.getInstance().getTrackedNames();

                for (String s : favs) {
                    try {
                        AnimeModel model = AnimeRepository.load(s);
                        // The cover is refreshed for every tracked title, including adult titles
                        // and titles without a first episode.
                        AppUtils.updateCover(this, s, model.coverUrl);

                        // The update check runs only for non-adult titles that have a first
                        // episode title. Its result is not used here.
                        if (!AppUtils.isEmpty(model.firstEpisodeTitle) && !model.isAdult) {
                            AnimeTracker.getInstance().checkForUpdate(s);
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

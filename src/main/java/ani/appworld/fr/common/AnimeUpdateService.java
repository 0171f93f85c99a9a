/*
 * Background check that runs its work at most once per 8 hours, using a timestamp stored as
 * "Date-Check" in the "AnimeFrenchInfo" preferences. When due, it merges the "FAVORITES" and
 * "FOLLOW" string lists from the intent and stops if the result is empty. Otherwise it goes
 * through each title tracked by DownloadManager, refreshes its stored episode info, and checks for
 * updates on entries that have a URL and are not finished.
 */
package ani.appworld.fr.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

import java.util.ArrayList;

import app.support.AnimeRepository;
import app.support.DownloadManager;

public class AnimeUpdateService extends IntentService {

    public AnimeUpdateService() {
        super(AnimeUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SharedPreferences sharedPref = getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
            long l = sharedPref.getLong("Date-Check", 0);
            // 8 * 60 * 60 * 1000 = 28,800,000 ms; the default of 0 makes the very first run always
            // due.
            if ((l + (8 * 60 * 60 * 1000)) < System.currentTimeMillis()) {
                // The timestamp is saved before any work is done, so a run that returns early or
                // fails still waits a full interval.
                sharedPref.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                ArrayList<String> list = intent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> list2 = intent.getStringArrayListExtra("FOLLOW");
                if(list2 != null && list2.size() > 0)
                    list.addAll(list2);

                if (list.size() == 0) {
                    return;
                }
                ArrayList<String> updateList = DownloadManager.getInstance().getTrackedTitles();
                for (String s : updateList) {
                    // Failures are caught per title, so one bad entry does not stop the rest of
                    // the loop.
                    try {
                        AnimeModel t = AnimeRepository.get(s);
                        AppUtils.updateAnimeInfo(this, s, t.episodes);
                        if (!AppUtils.isNullOrEmpty(t.url) && !AppUtils.isFinished(t.status)) {
                            DownloadManager.getInstance().checkForUpdate(s);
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

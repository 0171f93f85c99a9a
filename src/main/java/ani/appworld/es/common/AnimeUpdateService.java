/*
 * Refreshes followed anime in the background at most once per 8 hours, using a timestamp kept in
 * shared preferences. When the interval has passed it stores the new time and checks that the
 * intent carries any favorites or followed entries. It then refreshes each URL that FollowManager
 * reports as followed, through AnimeRepository and AppUtils.updateAnimeInfo, and marks unfinished,
 * non-adult entries as updated. Failures are printed and do not stop the run.
 */
package ani.appworld.es.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.FollowManager;

public class AnimeUpdateService extends IntentService {
    public AnimeUpdateService() {
        super(AnimeUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent2) {
        try {
            SharedPreferences sharedPref = getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
            long dateCheck = sharedPref.getLong("Date-Check", 0);
            long currentTime = System.currentTimeMillis();
            // 8 hours in milliseconds: 1000*60*60*8 is 28,800,000.
            long _8HRS = 1000*60*60*8;

            // With no stored time the default 0 passes this check, so the first run always
            // refreshes.
            if(dateCheck + _8HRS< currentTime) {
                // Saved before any work, so a run that fails or has nothing to refresh still waits
                // the full interval before the next attempt.
                sharedPref.edit().putLong("Date-Check", currentTime).apply();

                ArrayList<String> list = intent2.getStringArrayListExtra("FAVORITES");
                ArrayList<String> follow = intent2.getStringArrayListExtra("FOLLOW");
                if (follow != null && follow.size() > 0) {
                    list.addAll(follow);
                }

                // The merged list only decides whether to go on; the loop below walks
                // FollowManager's followed URLs, not this list.
                if(list.size() == 0) return;

                FollowManager fm = FollowManager.getInstance();
                List<String> urls = fm.getFollowed();

                for (String url : urls) {
                    // Caught per URL so one failing entry does not stop the others.
                    try {
                        AnimeModel anime2 = AnimeRepository.getAnime(url);

                        AppUtils.updateAnimeInfo(this, url, anime2.episodes);

                        if (!AppUtils.isFinished(anime2.status) && !anime2.isAdult) {
                            // The return value is not used here, unlike in
                            // NotificationIntentService, which collects the URLs for which it
                            // returns true.
                            fm.markUpdated(url);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

        }catch(Throwable ee){
            ee.printStackTrace();
        }
    }
}

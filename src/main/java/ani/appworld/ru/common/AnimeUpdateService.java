/*
 * Background service that refreshes saved anime at most once every eight hours, tracked by a
 * "Date-Check" timestamp in the "AnimeRussianInfo" preferences. When due, it records the time,
 * then checks that the intent carries at least one favorite or followed entry. It then reloads
 * each id from AnimeUrls' saved list, updates its info, and removes the id when the anime is
 * neither finished nor adult. A failure for one id is printed and the loop moves on.
 */
package ani.appworld.ru.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.AnimeUrls;

public class AnimeUpdateService extends IntentService {

    public AnimeUpdateService() {
        super(AnimeUpdateService.class.getSimpleName());
    }


    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {

            SharedPreferences preferences = getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
            long update_delay = 8 * 60 * 60 * 1000; // 8 hours
            long last_checked = preferences.getLong("Date-Check", 0);

            // With the default of 0 the first run is always due; a check at 01:00 makes the next
            // one due only after 09:00.
            if ((last_checked + update_delay) < System.currentTimeMillis()) {

                // The time is stored before the work, so a run that fails still waits the full
                // delay.
                preferences.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                ArrayList<String> bookmarks = intent.getStringArrayListExtra("FAVORITES");

                ArrayList<String> followings = intent.getStringArrayListExtra("FOLLOW");
                if (followings != null && followings.size() > 0) {
                    // The merged list is only used to decide whether any saved entries exist.
                    bookmarks.addAll(followings);
                }

                if (bookmarks.size() == 0)
                    return;

                List<String> animeIds = AnimeUrls.getInstance().getSavedIds();

                for (String id : animeIds) {
                    try {

                        AnimeModel animeModel = AnimeRepository.loadAnime(id);
                        AppUtils.updateAnimeInfo(this, id, animeModel.episodes);
                        if(!AppUtils.isFinished(animeModel.status) && !animeModel.isAdult){
                            AnimeUrls.getInstance().removeSavedId(id);
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
            }


        }catch (Throwable e){
            e.printStackTrace();
        }
    }

}

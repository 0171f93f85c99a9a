/*
 * Refreshes stored anime data at most once per eight hours. The last run time is kept in the
 * "Date-Check" preference. The FAVORITES and FOLLOW intent extras are merged only to decide
 * whether there is anything to do. The loop then covers every title returned by fetchTitles. For
 * each title it loads the model, records its episode count, and syncs it when the status is not
 * finished and the anime is not adult.
 */
package ani.appworld.th.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.AnimeThaiSource;

public class AnimeUpdateService extends IntentService {
    public AnimeUpdateService() {
        super(AnimeUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent( Intent workIntent) {
        try {
            SharedPreferences dataSource = getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
            long lastCheckDate = dataSource.getLong("Date-Check", 0);
            // 60*60*8*1000 is 28,800,000 ms, or 8 hours. A check at 10:00 allows the next run
            // after 18:00. The time is saved before any work, so a failing run still waits out the
            // interval.
            if(lastCheckDate+(60*60*8*1000)< System.currentTimeMillis() )
            {
                dataSource.edit().putLong("Date-Check", System.currentTimeMillis()).apply();
            }
            else
            {
                return;
            }
            ArrayList<String> list = workIntent.getStringArrayListExtra("FAVORITES");
            ArrayList<String> list1 = workIntent.getStringArrayListExtra("FOLLOW");
            // FOLLOW entries are appended to the FAVORITES list, so the FAVORITES extra has to be
            // present.
            if(list1!=null && list1.size()>0) list.addAll(list1);
            if(list.size()==0) return;
            List<String> animes = AnimeThaiSource.getInstance().fetchTitles();
            for (String title : animes) {
                // Each title has its own try, so one failed load or sync does not stop the rest.
                try {
                    AnimeModel animeModel = AnimeRepository.load(title);
                    AppUtils.updateEpisode(AnimeUpdateService.this, title, animeModel.episodeCount);
                    if (!AppUtils.isFinished(animeModel.status) && !animeModel.isAdult)
                        AnimeThaiSource.getInstance().syncAnime(title);
                } catch ( Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        catch ( Throwable e)
        {
            e.printStackTrace();
        }
    }

}

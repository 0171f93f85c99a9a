/*
 * Checks for updates to the titles the user keeps, at most once per eight hours. The caller passes
 * the title lists as the FAVORITES and FOLLOW string-list extras, and the service merges them. It
 * fetches the latest titles from AnimeIndoSource and refreshes the stored cover of each kept title
 * found there. It then asks the source to check the unfinished, non-adult ones for updates; an
 * error on one title is printed and the loop moves on.
 */
package ani.appworld.id.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeIndoSource;
import app.support.AnimeRepository;

public class AnimeUpdateService extends IntentService
{
    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            SharedPreferences sharedPreferences = getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
            long value = sharedPreferences.getLong("Date-Check", 0);

            // 8 * 3600 * 1000 is 28,800,000 ms, or eight hours; a missing key reads as 0, so the
            // first run always proceeds.
            if ((value + (8 * 3600 * 1000)) < System.currentTimeMillis())
            {
                // The time is stored before fetching, so even if the fetch fails, the next run
                // waits another eight hours.
                sharedPreferences.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                ArrayList<String> titles = intent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> follow = intent.getStringArrayListExtra("FOLLOW");

                if (follow != null && follow.size() > 0)
                {
                    titles.addAll(follow);
                }

                if (titles.size() == 0)
                {
                    return;
                }

                List<String> list = AnimeIndoSource.getInstance().fetchLatestTitles();

                for (String title : list)
                {
                    // Titles in the latest list that the user does not keep are skipped.
                    if (!titles.contains(title))
                    {
                        continue;
                    }

                    try
                    {
                        AnimeModel anime = AnimeRepository.getAnime(title);
                        AppUtils.updateCover(this, title, anime.coverUrl);

                        if (AppUtils.isFinished(anime.status) == false && anime.isAdult == false)
                        {
                            AnimeIndoSource.getInstance().checkForUpdate(title);
                        }
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public AnimeUpdateService()
    {
        super(AnimeUpdateService.class.getSimpleName());
    }
}

/*
 * Shows one tr anime and its episodes. onCreate fetches the details on AppUtils.taskExecutor,
 * saves the filled model to AnimeRepository and redraws on the UI thread. onResume draws at once
 * with whatever the model holds, after taking watched flags from the stored copy. showAnime marks
 * the episode whose title Episode last saved under the anime's title in the AnimeTurkishInfo
 * preferences. The favorite and follow menu items each add or remove the title in a list kept by
 * listStore, then redraw their own icon.
 */
package ani.appworld.tr.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ani.appworld.AppUtils;
import ani.appworld.EpisodeListAdapter;
import ani.appworld.R;
import ani.appworld.module.AnimeModel;
import app.support.AnimeRepository;
import app.support.CoverImageLoader;
import app.support.TurkAnimeRepository;

/**
 * An anime of the tr source (AppUtils.currentAnime, handed on by SearchAdapter and AnimeAdapter):
 * its header and episode rows (EpisodeListAdapter, the last watched one marked), loaded through
 * TurkAnimeRepository.loadAnimeDetails. A tapped episode opens Episode; the menu toggles the title
 * in FAVORITES and FOLLOW.
 */
public class Detail extends AppCompatActivity
{
    private AnimeModel anime;
    private RecyclerView episodeList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tr_activity_detail);
        // The same object as AppUtils.currentAnime, not a copy, so what the fetch below fills in
        // is what Episode later reads from that field.
        anime = AppUtils.currentAnime;
        if (anime == null)
        {
            finish();
            return;
        }
        setTitle(anime.title);
        episodeList = findViewById(R.id.lstTrEpisodes);
        episodeList.setLayoutManager(new LinearLayoutManager(this));
        // The fetch runs off the main thread. The save comes after it so the stored copy is the
        // filled model. The redraw is posted back because views may only be touched on the UI
        // thread.
        AppUtils.taskExecutor.execute(() -> {
            TurkAnimeRepository.getInstance().loadAnimeDetails(anime.title, anime, anime.url);
            AnimeRepository.save(anime);
            runOnUiThread(this::showAnime);
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AnimeModel stored = AnimeRepository.find(anime.title);
        // Stored episodes carry the watched flags Episode saves, and those flags are matched by
        // position. So the stored episodes replace the in-memory ones only when the counts match:
        // 12 stored against 13 fetched keeps the fetched list.
        if (stored != null && stored.episodes.size() == anime.episodes.size())
        {
            anime.episodes = stored.episodes;
        }
        showAnime();
    }

    /** Header (cover, title, type/score/start, summary) and the episode rows, the last watched one marked. */
    private void showAnime()
    {
        ((TextView) findViewById(R.id.txtTrTitle)).setText(anime.title);
        ((TextView) findViewById(R.id.txtTrInfo)).setText(anime.type + "  " + anime.score + "  " + anime.releaseDate);
        ((TextView) findViewById(R.id.txtTrDescription)).setText(anime.description);
        new CoverImageLoader((ImageView) findViewById(R.id.imgTrCover)).executeOnExecutor(AppUtils.threadPool,
                anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        String last = getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE).getString(anime.title, "");
        int selected = -1;
        // There is no break, so with duplicate titles the last match wins: titles 1, 2, 2 with
        // last 2 selects index 2. No match leaves -1.
        for (int i = 0; i < anime.episodes.size(); i++)
        {
            if (anime.episodes.get(i).title.equals(last)) selected = i;
        }
        EpisodeListAdapter adapter = new EpisodeListAdapter(this, anime, selected, Detail.class, Episode.class);
        adapter.isLoading = false;
        episodeList.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        showToggle(menu.findItem(R.id.action_favorites), "FAVORITES");
        showToggle(menu.findItem(R.id.action_follow), "FOLLOW");
        return true;
    }

    private void showToggle(MenuItem item, String list)
    {
        boolean on = AppUtils.getInstance().listStore(this).getList(list).contains(anime.title);
        boolean favorite = item.getItemId() == R.id.action_favorites;
        item.setChecked(on);
        item.setIcon(favorite ? (on ? R.drawable.ic_baseline_favorite_24 : R.drawable.ic_baseline_favorite_border_24)
                : (on ? R.drawable.ic_baseline_notifications_active_24 : R.drawable.ic_baseline_notifications_none_24));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String list = item.getItemId() == R.id.action_favorites ? "FAVORITES" : item.getItemId() == R.id.action_follow ? "FOLLOW" : null;
        if (list == null)
        {
            return super.onOptionsItemSelected(item);
        }
        // A title already present is removed, turning the item off. Otherwise it is inserted at
        // the front, so the list runs newest first. The whole list is then written back.
        ArrayList<String> titles = AppUtils.getInstance().listStore(this).getList(list);
        if (!titles.remove(anime.title))
        {
            titles.add(0, anime.title);
        }
        AppUtils.getInstance().listStore(this).putList(list, titles);
        // The lists hold only titles; the model itself is kept in AnimeRepository, which find and
        // load look up by title.
        AnimeRepository.save(anime);
        showToggle(item, list);
        return true;
    }
}

package ani.appworld.pl.activity;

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
import ani.appworld.ListStore;
import ani.appworld.R;
import ani.appworld.module.AnimeModel;
import ani.appworld.pl.adapter.DetailAdapter;
import app.support.AnimeRepository;
import app.support.CoverImageLoader;
import app.support.FavoriteTracker;

/**
 * An anime of the site (handed over in AppUtils.currentAnime) and its episodes, read through
 * FavoriteTracker.loadDetails; the last episode opened (AnimePolishInfo, key = title) is
 * highlighted. Opening it clears the anime's new-episode mark; the menu adds it to or removes it
 * from FAVORITES and FOLLOW.
 */
public class Detail extends AppCompatActivity
{
    private AnimeModel anime;
    private DetailAdapter adapter;
    private RecyclerView lstDetail;
    private ListStore lists;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        anime = AppUtils.currentAnime;
        if (anime == null)
        {
            finish();
            return;
        }
        setContentView(R.layout.activity_detail_en);
        lists = new ListStore(this, "AnimePolish_preferences");
        lstDetail = findViewById(R.id.lstDetail);
        lstDetail.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DetailAdapter(this, anime, -1);
        lstDetail.setAdapter(adapter);
        showHeader();
        AppUtils.dataExecutor.execute(() -> {
            AppUtils.getInstance().refreshAnime(anime);
            FavoriteTracker.getInstance().loadDetails(anime);
            anime.fetched = false;
            AnimeRepository.saveAnime(anime);
            runOnUiThread(() -> {
                adapter.isLoading = false;
                showHeader();
                refreshData();
            });
        });
    }

    private void showHeader()
    {
        setTitle(anime.title);
        ((TextView) findViewById(R.id.txtAnime)).setText(anime.title);
        ((TextView) findViewById(R.id.txtUpdate)).setText(anime.status);
        ((TextView) findViewById(R.id.txtGenres)).setText(anime.genres);
        ((TextView) findViewById(R.id.txtDesc)).setText(anime.description);
        if (!AppUtils.isEmpty(anime.coverUrl))
        {
            new CoverImageLoader((ImageView) findViewById(R.id.imgAnime)).executeOnExecutor(AppUtils.imageExecutor,
                    anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        }
    }

    /** Reads the anime's stored state again (DetailAdapter calls this after a delete) and marks the last episode opened. */
    public void refreshData()
    {
        AppUtils.getInstance().refreshAnime(anime);
        String last = getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE).getString(anime.title, "");
        int pos = -1;
        for (int i = 0; i < anime.episodes.size(); i++)
        {
            if (anime.episodes.get(i).title.equals(last)) pos = i;
        }
        adapter.setSelectedPos(pos);
        adapter.notifyDataSetChanged();
        if (pos >= 0) lstDetail.scrollToPosition(pos);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!adapter.isLoading) refreshData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        menu.findItem(R.id.action_favorites).setChecked(lists.getList("FAVORITES").contains(anime.title));
        menu.findItem(R.id.action_follow).setChecked(lists.getList("FOLLOW").contains(anime.title));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String key = item.getItemId() == R.id.action_favorites ? "FAVORITES"
                : item.getItemId() == R.id.action_follow ? "FOLLOW" : null;
        if (key == null)
        {
            return super.onOptionsItemSelected(item);
        }
        ArrayList<String> list = lists.getList(key);
        if (!list.remove(anime.title))
        {
            list.add(0, anime.title);
        }
        lists.putList(key, list);
        AnimeRepository.saveAnime(anime);
        item.setChecked(list.contains(anime.title));
        return true;
    }
}

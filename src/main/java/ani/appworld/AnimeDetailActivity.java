package ani.appworld;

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

import ani.appworld.module.AnimeModel;
import app.support.AnimeRepository;
import app.support.CoverImageLoader;

/**
 * The Detail screen the en, pl and ar sources share (each gives its layout, source name, episode
 * rows and detail loader): an anime of the site (handed over in AppUtils.currentAnime) and its
 * episodes; the last episode opened (<source>Info, key = title) is highlighted. Opening it clears
 * the anime's new-episode mark; the menu adds it to or removes it from FAVORITES and FOLLOW.
 */
public abstract class AnimeDetailActivity<A extends RecyclerView.Adapter<?>> extends AppCompatActivity
{
    protected AnimeModel anime;
    protected A adapter;
    private boolean loading = true;
    private RecyclerView lstDetail;
    private ListStore lists;

    /** The layout: lstDetail, txtAnime, txtUpdate, txtGenres, txtDesc, imgAnime. */
    protected abstract int layout();

    /** The source's storage name ("AnimeOnline"): lists in <name>_preferences, last episode in <name>Info. */
    protected abstract String sourceName();

    /** The language's episode rows over anime. */
    protected abstract A createAdapter(AnimeModel anime);

    /** Reads the anime's page through the source (off the UI thread). */
    protected abstract void loadDetails(AnimeModel anime);

    /** The rows stop (or start) showing the loading row. */
    protected abstract void setLoading(A adapter, boolean loading);

    /** The rows highlight the episode at pos (-1: none). */
    protected abstract void setSelectedPos(A adapter, int pos);

    /** The genres line of the header. */
    protected String genresText(AnimeModel anime)
    {
        return anime.genres.trim();
    }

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
        setContentView(layout());
        lists = new ListStore(this, sourceName() + "_preferences");
        lstDetail = findViewById(R.id.lstDetail);
        lstDetail.setLayoutManager(new LinearLayoutManager(this));
        adapter = createAdapter(anime);
        lstDetail.setAdapter(adapter);
        showHeader();
        AppUtils.dataExecutor.execute(() -> {
            AppUtils.getInstance().refreshAnime(anime);
            loadDetails(anime);
            anime.fetched = false;
            AnimeRepository.saveAnime(anime);
            runOnUiThread(() -> {
                loading = false;
                setLoading(adapter, false);
                showHeader();
                refreshData();
            });
        });
    }

    protected void showHeader()
    {
        setTitle(anime.title);
        ((TextView) findViewById(R.id.txtAnime)).setText(anime.title);
        ((TextView) findViewById(R.id.txtUpdate)).setText((anime.status.trim() + " " + anime.updatedOn.trim()).trim());
        ((TextView) findViewById(R.id.txtGenres)).setText(genresText(anime));
        ((TextView) findViewById(R.id.txtDesc)).setText(anime.description);
        if (!AppUtils.isEmpty(anime.coverUrl))
        {
            new CoverImageLoader((ImageView) findViewById(R.id.imgAnime)).executeOnExecutor(AppUtils.imageExecutor,
                    anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        }
    }

    /** Reads the anime's stored state again (the rows call this after a delete) and marks the last episode opened. */
    public void refreshData()
    {
        AppUtils.getInstance().refreshAnime(anime);
        String last = getSharedPreferences(sourceName() + "Info", Context.MODE_PRIVATE).getString(anime.title, "");
        int pos = -1;
        for (int i = 0; i < anime.episodes.size(); i++)
        {
            if (anime.episodes.get(i).title.equals(last)) pos = i;
        }
        setSelectedPos(adapter, pos);
        adapter.notifyDataSetChanged();
        if (pos >= 0) lstDetail.scrollToPosition(pos);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!loading) refreshData();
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

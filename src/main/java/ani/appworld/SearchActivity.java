package ani.appworld;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ani.appworld.module.AnimeModel;

/**
 * The search host every language shares: a SearchView over a list of the language's own rows
 * (createAdapter). Each change of the text searches off the UI thread: by default the titles of the
 * source's catalogue (loadCatalogue, read once) that contain the text, case ignored; a source with
 * a search page overrides search.
 */
public abstract class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener
{
    protected final ArrayList<AnimeModel> arrAnime = new ArrayList<>();
    private List<AnimeModel> catalogue;
    private RecyclerView.Adapter<?> adapter;
    private SearchTask searchTask;

    /** The language's adapter over rows (the list this screen fills). */
    protected abstract RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows);

    /** The source's whole catalogue; called once, off the UI thread. */
    protected List<AnimeModel> loadCatalogue()
    {
        return Collections.emptyList();
    }

    /** The rows for query; called off the UI thread. */
    protected List<AnimeModel> search(String query)
    {
        synchronized (this)
        {
            if (catalogue == null) catalogue = new ArrayList<>(loadCatalogue());
        }
        String text = query.toLowerCase(Locale.ENGLISH);
        List<AnimeModel> out = new ArrayList<>();
        for (AnimeModel anime : catalogue)
        {
            if (anime.title.toLowerCase(Locale.ENGLISH).contains(text) && !out.contains(anime)) out.add(anime);
        }
        return out;
    }

    /** The rows are in place. */
    protected void onResults(RecyclerView.Adapter<?> adapter)
    {
        adapter.notifyDataSetChanged();
    }

    private static class SearchTask extends AsyncTask<String, Void, List<AnimeModel>>
    {
        private final WeakReference<SearchActivity> activityRef;

        private SearchTask(SearchActivity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AnimeModel> doInBackground(String... query)
        {
            SearchActivity activity = activityRef.get();
            return activity == null ? Collections.emptyList() : activity.search(query[0]);
        }

        @Override
        protected void onPostExecute(List<AnimeModel> rows)
        {
            SearchActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && !isCancelled())
            {
                activity.arrAnime.clear();
                activity.arrAnime.addAll(rows);
                activity.onResults(activity.adapter);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        RecyclerView animeListView = findViewById(R.id.animeList);
        adapter = createAdapter(arrAnime);
        animeListView.setLayoutManager(new LinearLayoutManager(this));
        animeListView.setAdapter(adapter);
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        SearchView searchView = findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.search_anime_hint));
        searchView.setOnQueryTextListener(this);
        onQueryTextChange("");
    }

    @Override
    public boolean onQueryTextSubmit(String text)
    {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String text)
    {
        if (searchTask != null) searchTask.cancel(true);
        searchTask = new SearchTask(this);
        searchTask.executeOnExecutor(AppUtils.taskExecutor, text == null ? "" : text.trim());
        return false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (searchTask != null) searchTask.cancel(true);
    }
}

package ani.appworld.id.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.id.adapter.SearchAdapter;
import ani.appworld.module.AnimeModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.support.AnimeIndoSource;

/**
 * Search over the site's whole catalogue (AnimeIndoSource.getAnimeList, loaded once): the rows
 * are the titles containing the typed text, case ignored; a row opens Detail (SearchAdapter).
 */
public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private final ArrayList<AnimeModel> arrAnime = new ArrayList<>();
    private final List<AnimeModel> catalogue = new ArrayList<>();
    private SearchAdapter searchAdapter;
    private SearchTask loadDataAsync;
    private String query = "";

    private static class SearchTask extends AsyncTask<Void, Void, List<AnimeModel>> {
        private final WeakReference<Search> activityRef;

        private SearchTask(Search activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AnimeModel> doInBackground(Void... voids) {
            return new ArrayList<>(AnimeIndoSource.getInstance().getAnimeList());
        }

        @Override
        protected void onPostExecute(List<AnimeModel> animeModels) {
            Search activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.catalogue.addAll(animeModels);
                activity.searchAdapter.isLoading = false;
                activity.filter();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        RecyclerView animeListView = findViewById(R.id.animeList);
        searchAdapter = new SearchAdapter(this, arrAnime, -1);
        animeListView.setLayoutManager(new LinearLayoutManager(this));
        animeListView.setAdapter(searchAdapter);
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        SearchView searchView = findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.search_anime_hint));
        searchView.setOnQueryTextListener(this);

        loadDataAsync = new SearchTask(this);
        loadDataAsync.executeOnExecutor(AppUtils.taskExecutor);
    }

    /** Shows the catalogue's titles that contain the query. */
    private void filter() {
        String text = query.toLowerCase(Locale.ENGLISH);
        arrAnime.clear();
        for (AnimeModel anime : catalogue) {
            if (anime.title.toLowerCase(Locale.ENGLISH).contains(text) && !arrAnime.contains(anime)) {
                arrAnime.add(anime);
            }
        }
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        query = text == null ? "" : text.trim();
        filter();
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }
}

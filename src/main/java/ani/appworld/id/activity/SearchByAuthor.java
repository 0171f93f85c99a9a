package ani.appworld.id.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.id.adapter.SearchAdapter;
import ani.appworld.module.AnimeModel;

import app.support.AnimeIndoSource;
import app.support.AnimeRepository;

/**
 * The anime by the author Detail put in AppUtils.searchAuthor: the site's catalogue
 * (AnimeIndoSource.getAnimeList) filtered to the titles whose author or alternate author (as
 * stored from their detail pages, or as the catalogue gives it) names that author, case ignored;
 * a row opens Detail (SearchAdapter).
 */
public class SearchByAuthor extends AppCompatActivity {

    private final ArrayList<AnimeModel> arrAnime = new ArrayList<>();
    private SearchAdapter searchAdapter;
    private View txtEmpty;
    private SearchTask loadDataAsync;

    private static class SearchTask extends AsyncTask<String, Void, List<AnimeModel>> {
        private final WeakReference<SearchByAuthor> activityRef;

        private SearchTask(SearchByAuthor activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AnimeModel> doInBackground(String... authors) {
            List<AnimeModel> found = new ArrayList<>();
            String author = authors[0];
            if (AppUtils.isBlank(author)) return found;
            for (AnimeModel anime : new ArrayList<>(AnimeIndoSource.getInstance().getAnimeList())) {
                AnimeModel stored = AnimeRepository.find(anime.title);
                AnimeModel model = stored != null ? stored : anime;
                if ((names(model.author, author) || names(model.alternateAuthor, author)) && !found.contains(model))
                    found.add(model);
            }
            return found;
        }

        /** True when the (comma-separated) authors text names author. */
        private static boolean names(String authors, String author) {
            if (AppUtils.isBlank(authors)) return false;
            for (String name : authors.split(",")) {
                if (name.trim().equalsIgnoreCase(author.trim())) return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(List<AnimeModel> animeModels) {
            SearchByAuthor activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            activity.arrAnime.addAll(animeModels);
            activity.searchAdapter.isLoading = false;
            activity.searchAdapter.notifyDataSetChanged();
            activity.txtEmpty.setVisibility(animeModels.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.search_by_author_title, AppUtils.searchAuthor));
        }

        RecyclerView animeListView = findViewById(R.id.lstSearchResult);
        txtEmpty = findViewById(R.id.txtSearchEmpty);
        searchAdapter = new SearchAdapter(this, arrAnime, -1);
        animeListView.setLayoutManager(new LinearLayoutManager(this));
        animeListView.setAdapter(searchAdapter);
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        loadDataAsync = new SearchTask(this);
        loadDataAsync.executeOnExecutor(AppUtils.dataExecutor, AppUtils.searchAuthor);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadDataAsync != null) loadDataAsync.cancel(true);
    }
}

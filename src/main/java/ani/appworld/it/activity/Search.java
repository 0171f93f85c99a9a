package ani.appworld.it.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.SearchActivity;
import ani.appworld.it.adapter.SearchAdapter;
import ani.appworld.module.AnimeModel;
import app.support.NotificationScheduler3;

/**
 * Search over the it site's catalogue (NotificationScheduler3.getAnimeList, read once): the rows are
 * the titles containing the typed text; a row opens Detail (SearchAdapter).
 */
public class Search extends SearchActivity {

    private SearchAdapter searchAdapter;

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows) {
        searchAdapter = new SearchAdapter(this, rows, -1);
        return searchAdapter;
    }

    @Override
    protected List<AnimeModel> loadCatalogue() {
        return NotificationScheduler3.getInstance().getAnimeList();
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter) {
        searchAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

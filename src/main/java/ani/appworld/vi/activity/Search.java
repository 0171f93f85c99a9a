package ani.appworld.vi.activity;

import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.SearchActivity;
import ani.appworld.vi.adapter.SearchAdapter;
import ani.appworld.module.AnimeModel;

import java.util.ArrayList;
import java.util.List;

import app.support.NotificationScheduler;

/**
 * Search over the site's whole catalogue (NotificationScheduler.getAnimeList, loaded once): the rows
 * are the titles containing the typed text, case ignored; a row opens Detail (SearchAdapter).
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
        return NotificationScheduler.getInstance().getAnimeList();
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter) {
        searchAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

package ani.appworld.th.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.SearchActivity;
import ani.appworld.module.AnimeModel;
import ani.appworld.th.adapter.SearchAdapter;
import app.support.AnimeThaiSource;

/**
 * Loads the full anime list once (AnimeThaiSource.getAnimeList) and filters it locally as the user
 * types; a row opens Detail (SearchAdapter).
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
        return AnimeThaiSource.getInstance().getAnimeList();
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter) {
        searchAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

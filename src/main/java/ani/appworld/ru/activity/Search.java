package ani.appworld.ru.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.SearchActivity;
import ani.appworld.module.AnimeModel;
import ani.appworld.ru.adapter.SearchAdapter;
import app.support.AnimeUrls;

/**
 * Search over the site's whole catalogue (AnimeUrls.getAnimeList, loaded once): the rows are the
 * titles containing the typed text; a row opens Detail (SearchAdapter).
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
        return AnimeUrls.getInstance().getAnimeList();
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter) {
        searchAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

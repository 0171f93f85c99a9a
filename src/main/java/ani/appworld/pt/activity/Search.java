package ani.appworld.pt.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ani.appworld.SearchActivity;
import ani.appworld.module.AnimeModel;
import ani.appworld.pt.adapter.SearchAdapter;
import app.support.SourceFinder;

/**
 * Main's search: the site's search page (SourceFinder.searchPageFormat) for the typed text; a
 * row opens Detail (SearchAdapter).
 */
public class Search extends SearchActivity {

    private SearchAdapter searchAdapter;

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows) {
        searchAdapter = new SearchAdapter(this, rows, -1);
        return searchAdapter;
    }

    @Override
    protected List<AnimeModel> search(String query) {
        return query.isEmpty() ? Collections.emptyList() : SourceFinder.getInstance().search(query);
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter) {
        searchAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

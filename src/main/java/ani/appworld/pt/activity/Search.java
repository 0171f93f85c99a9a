package ani.appworld.pt.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.SearchActivity;
import ani.appworld.module.AnimeModel;
import ani.appworld.pt.adapter.SearchAdapter;
import app.support.SourceFinder;

/**
 * Main's search box: the site's search page (SourceFinder.searchPageFormat) for the typed text; a
 * row opens Detail (SearchAdapter). Submitting hands the text to Main (AppUtils.searchQuery), whose
 * HomeFragment then pages through the search.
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
    public boolean onQueryTextSubmit(String text) {
        AppUtils.searchQuery = text.trim();
        setResult(RESULT_OK);
        finish();
        return true;
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter) {
        searchAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

/*
 * Replaces SearchActivity's catalogue filter with AnimeTracker's own search, so loadCatalogue is
 * not used for this source. Each text change in the base class runs this search off the UI thread.
 */
package ani.appworld.ar.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.SearchActivity;
import ani.appworld.ar.adapter.SearchAdapter;
import ani.appworld.module.AnimeModel;
import app.support.AnimeTracker;

/** Search through the site's list (AnimeTracker.search): the rows are its results; a row opens Detail (SearchAdapter). */
public class Search extends SearchActivity
{
    private SearchAdapter searchAdapter;

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows)
    {
        // Kept in a field so onResults can reach isLoading without casting the adapter it is
        // handed.
        searchAdapter = new SearchAdapter(this, rows, -1);
        return searchAdapter;
    }

    @Override
    protected List<AnimeModel> search(String query)
    {
        return AnimeTracker.getInstance().search(query);
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter)
    {
        // Cleared before the base class notifies the adapter, so the redraw shows the rows without
        // the loading state.
        searchAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

/*
 * Runs each query against the site's search page. The query is URL-encoded into
 * FavoriteTracker.searchUrlFormat, and the result page is parsed by the same loadList used for
 * list pages.
 */
package ani.appworld.pl.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.SearchActivity;
import ani.appworld.module.AnimeModel;
import ani.appworld.pl.adapter.SearchAdapter;
import app.support.FavoriteTracker;

/** Search through the site's search page (FavoriteTracker.searchUrlFormat); a row opens Detail (SearchAdapter). */
public class Search extends SearchActivity
{
    private SearchAdapter searchAdapter;

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows)
    {
        searchAdapter = new SearchAdapter(this, rows, -1);
        return searchAdapter;
    }

    @Override
    protected List<AnimeModel> search(String query)
    {
        return FavoriteTracker.getInstance().loadList(String.format(FavoriteTracker.searchUrlFormat, AppUtils.urlEncode(query)));
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter)
    {
        // Clears the adapter's loading row before the base class shows the results.
        searchAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

/*
 * Runs searches for the English source by filling the site's search URL and reusing
 * AnimeList.parseList, so results are read the same way as list pages. The adapter made in
 * createAdapter is kept so onResults can clear its loading flag.
 */
package ani.appworld.en.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ani.appworld.AppUtils;
import ani.appworld.SearchActivity;
import ani.appworld.en.adapter.SearchAdapter;
import ani.appworld.module.AnimeModel;
import app.support.AnimeSiteManager;

/**
 * Search through the site's search page (AnimeSiteManager.searchUrlFormat, first page): the
 * rows are its results; a row opens Detail (SearchAdapter).
 */
public class Search extends SearchActivity
{
    /**
     * Set in createAdapter; onResults relies on it being set there first.
     */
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
        // Only page 1 is fetched; the query is URL-encoded before it fills the format's first
        // slot.
        return AnimeList.parseList(String.format(Locale.ENGLISH, AnimeSiteManager.searchUrlFormat, AppUtils.urlEncode(query), 1));
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter)
    {
        searchAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

/*
 * Fills SearchResultActivity's hooks: the title, the result finder and the row adapter. find
 * filters the whole AnimeUrls catalogue with byAuthor, using AppUtils.searchAuthor. That field
 * must be set before this screen starts, and it also goes into the title string.
 */
package ani.appworld.ru.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.SearchResultActivity;
import ani.appworld.module.AnimeModel;
import ani.appworld.ru.adapter.SearchAdapter;
import app.support.AnimeUrls;

/**
 * The anime by the author Detail put in AppUtils.searchAuthor, from the site's catalogue
 * (AnimeUrls.getAnimeList); a row opens Detail (SearchAdapter).
 */
public class SearchByAuthor extends SearchResultActivity {

    private SearchAdapter searchAdapter;

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows) {
        searchAdapter = new SearchAdapter(this, rows, -1);
        return searchAdapter;
    }

    @Override
    protected CharSequence title() {
        return getString(R.string.search_by_author_title, AppUtils.searchAuthor);
    }

    @Override
    protected List<AnimeModel> find() {
        return byAuthor(AnimeUrls.getInstance().getAnimeList(), AppUtils.searchAuthor);
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter) {
        // Clears the loading flag of the adapter made in createAdapter before the base class
        // handles the results. This relies on createAdapter having run first; otherwise
        // searchAdapter is still null.
        searchAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

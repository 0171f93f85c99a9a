package ani.appworld.fr.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.SearchActivity;
import ani.appworld.fr.adapter.SearchAdapter;
import ani.appworld.module.AnimeModel;
import app.support.DownloadManager;

/**
 * Search over the site's catalogue (DownloadManager.refresh, read once): the rows are the titles
 * containing the typed text, case ignored; a row opens Detail (SearchAdapter).
 */
public class Search extends SearchActivity {

    private SearchAdapter searchAdapter;

    /** The site's catalogue (read from the site when not loaded yet). */
    static List<AnimeModel> catalogue() {
        if (AppUtils.allAnime.isEmpty()) DownloadManager.getInstance().refresh();
        return new ArrayList<>(AppUtils.allAnime);
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows) {
        searchAdapter = new SearchAdapter(this, rows, -1);
        return searchAdapter;
    }

    @Override
    protected List<AnimeModel> loadCatalogue() {
        return catalogue();
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter) {
        searchAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

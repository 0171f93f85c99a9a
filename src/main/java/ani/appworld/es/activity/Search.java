/*
 * Gives SearchActivity the es search screen's adapter and catalogue. The catalogue is
 * FollowManager's list for CATALOGUE_URL_FORMAT, and the adapter's isLoading flag is cleared when
 * results arrive.
 */
package ani.appworld.es.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.SearchActivity;
import ani.appworld.es.adapter.SearchAdapter;
import ani.appworld.module.AnimeModel;
import app.support.FollowManager;

/** Search over the es site's catalogue: the titles containing the typed text; a row opens Detail. */
public class Search extends SearchActivity {

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows) {
        return new SearchAdapter(this, rows, -1);
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter) {
        ((SearchAdapter) adapter).isLoading = false;
        // isLoading is already false by the time the base class handles the results.
        super.onResults(adapter);
    }

    @Override
    protected List<AnimeModel> loadCatalogue() {
        return FollowManager.getInstance().getAnimeList(FollowManager.CATALOGUE_URL_FORMAT);
    }
}

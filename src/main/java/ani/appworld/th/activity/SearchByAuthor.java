package ani.appworld.th.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.SearchResultActivity;
import ani.appworld.module.AnimeModel;
import ani.appworld.th.adapter.AnimeAdapter;
import app.support.AnimeThaiSource;

/**
 * The anime by the author Detail put in AppUtils.searchAuthor, from the site's catalogue
 * (AnimeThaiSource.getAnimeList); a row opens Detail (AnimeAdapter).
 */
public class SearchByAuthor extends SearchResultActivity {

    private AnimeAdapter animeAdapter;

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows) {
        animeAdapter = new AnimeAdapter(this, rows, -1, null);
        return animeAdapter;
    }

    @Override
    protected CharSequence title() {
        return getString(R.string.search_by_author_title, AppUtils.searchAuthor);
    }

    @Override
    protected List<AnimeModel> find() {
        return byAuthor(AnimeThaiSource.getInstance().getAnimeList(), AppUtils.searchAuthor);
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter) {
        animeAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

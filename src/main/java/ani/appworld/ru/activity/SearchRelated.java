package ani.appworld.ru.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.R;
import ani.appworld.SearchResultActivity;
import ani.appworld.module.AnimeModel;
import ani.appworld.ru.adapter.SearchAdapter;
import app.support.AnimeUrls;

/**
 * The anime related to the one whose page URL Detail passes as the "RelatedURL" extra: the titles
 * of the site's catalogue (AnimeUrls.getAnimeList) that this page links to; a row opens Detail
 * (SearchAdapter).
 */
public class SearchRelated extends SearchResultActivity {

    private SearchAdapter searchAdapter;

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows) {
        searchAdapter = new SearchAdapter(this, rows, -1);
        return searchAdapter;
    }

    @Override
    protected CharSequence title() {
        return getString(R.string.search_related_title);
    }

    @Override
    protected List<AnimeModel> find() {
        return relatedTo(getIntent().getStringExtra("RelatedURL"), AnimeUrls.getInstance().getAnimeList());
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter) {
        searchAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

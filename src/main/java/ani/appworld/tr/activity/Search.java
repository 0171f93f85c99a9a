package ani.appworld.tr.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.SearchActivity;
import ani.appworld.module.AnimeModel;
import ani.appworld.tr.adapter.SearchAdapter;
import app.support.TurkAnimeRepository;

/**
 * Search over the tr site's whole list (TurkAnimeRepository.getAnimeList, loaded once): the rows
 * are the titles containing the typed text; a row opens Detail (SearchAdapter).
 */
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
    protected List<AnimeModel> loadCatalogue()
    {
        return TurkAnimeRepository.getInstance().getAnimeList();
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter)
    {
        searchAdapter.isLoading = false;
        super.onResults(adapter);
    }
}

/*
 * Builds the pl source's home, favourites, follow and genre-filtered lists as paged fragments.
 * Each page URL is FavoriteTracker.listUrlFormat filled with the page number and the genre slug,
 * and FavoriteTracker.loadList turns that page into rows.
 */
package ani.appworld.pl.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ani.appworld.AnimeListFragment;
import ani.appworld.module.AnimeModel;
import ani.appworld.pl.adapter.SearchAdapter;
import app.support.FavoriteTracker;

/**
 * Main's home, favourites and follow sections over SearchAdapter rows; the home list and the
 * drawer's genre filters are FavoriteTracker's list pages (genre slug, empty for all).
 */
public class AnimeList extends AnimeListFragment
{
    public static AnimeList newInstance(int section, String genre)
    {
        AnimeList list = new AnimeList();
        Bundle args = new Bundle();
        // The genre travels in the arguments bundle, which survives the fragment being recreated;
        // loadPage reads it back from there.
        args.putString("genre", genre);
        list.setArguments(args);
        list.section(section);
        return list;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows)
    {
        return new SearchAdapter(getActivity(), rows, -1);
    }

    @Override
    protected void onRowsChanged(RecyclerView.Adapter<?> adapter, boolean more)
    {
        ((SearchAdapter) adapter).isLoading = more;
        // The more flag keeps the trailing loading row shown while further pages remain.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected List<AnimeModel> loadPage(int page)
    {
        // Locale.ROOT keeps the page number in ASCII digits whatever the device locale is.
        return FavoriteTracker.getInstance().loadList(String.format(Locale.ROOT, FavoriteTracker.listUrlFormat, page, getArguments().getString("genre")));
    }
}

package ani.appworld.ar.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.AnimeListFragment;
import ani.appworld.ar.adapter.SearchAdapter;
import ani.appworld.module.AnimeModel;
import app.support.AnimeTracker;

/**
 * Main's home, favourites and follow sections over SearchAdapter rows. The home list and the
 * drawer filters are AnimeTracker's list pages, narrowed by one filter (key, value).
 */
public class AnimeList extends AnimeListFragment
{
    /** A list of the given section; key and value pick the list pages' filter ("" for none). */
    public static AnimeList newInstance(int section, String key, String value)
    {
        AnimeList list = new AnimeList();
        Bundle args = new Bundle();
        args.putString("key", key);
        args.putString("value", value);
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
        adapter.notifyDataSetChanged();
    }

    @Override
    protected List<AnimeModel> loadPage(int page)
    {
        return AnimeTracker.getInstance().loadList(page, getArguments().getString("key"), getArguments().getString("value"));
    }
}

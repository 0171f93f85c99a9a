package ani.appworld;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.module.AnimeModel;
import app.support.AnimeRepository;

/**
 * Main's sections 1-3 for a language with no list screens of its own: the anime as rows of the
 * language's own adapter. Section 1 (home; 0 = a drawer filter, which keeps the filter's title)
 * reads the source's list pages, the next one when the list is scrolled to its end, until a page
 * comes back empty; sections 2 and 3 list the titles saved under FAVORITES and FOLLOW. A language
 * subclasses it with its adapter and its page loader.
 */
public abstract class AnimeListFragment extends Fragment
{
    public static final String ARG_SECTION = "section";

    protected final ArrayList<AnimeModel> rows = new ArrayList<>();
    protected RecyclerView.Adapter<?> adapter;
    private int page;
    private boolean loading;
    private boolean more = true;

    /** The language's adapter over rows. */
    protected abstract RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows);

    /** List page n (from 1) of the home list or of the drawer filter; empty past the last page. Off the UI thread. */
    protected abstract List<AnimeModel> loadPage(int page) throws Exception;

    /** Rows changed (UI thread); more: another page may follow. */
    protected void onRowsChanged(RecyclerView.Adapter<?> adapter, boolean more)
    {
        adapter.notifyDataSetChanged();
    }

    /** The stored anime of the titles saved in the source's list key (FAVORITES, FOLLOW). */
    protected List<AnimeModel> loadList(String key)
    {
        List<AnimeModel> out = new ArrayList<>();
        String file = AppUtils.sourceName(AppUtils.animeSource) + "_preferences";
        for (String title : new ListStore(MyApplication.getContext(), file).getList(key))
        {
            out.add(AnimeRepository.load(title));
        }
        return out;
    }

    /** Sets the section this list shows (1 home, 2 favourites, 3 follow, 0 a drawer filter). */
    public AnimeListFragment section(int section)
    {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putInt(ARG_SECTION, section);
        setArguments(args);
        return this;
    }

    protected int section()
    {
        return getArguments() == null ? 1 : getArguments().getInt(ARG_SECTION, 1);
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        if (section() != 0 && context instanceof MainDrawerActivity)
        {
            ((MainDrawerActivity) context).onSectionAttached(section());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        RecyclerView list = root.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = createAdapter(rows);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                if (!recyclerView.canScrollVertically(1) && more && !loading)
                {
                    load();
                }
            }
        });
        rows.clear();
        page = 0;
        more = section() <= 1;
        load();
        return root;
    }

    /** Sections 2 and 3 are read again on return (Detail may have changed the lists). */
    @Override
    public void onResume()
    {
        super.onResume();
        if (section() > 1 && page > 0 && !loading)
        {
            rows.clear();
            load();
        }
    }

    private void load()
    {
        loading = true;
        final int n = ++page;
        final int section = section();
        Handler ui = new Handler(Looper.getMainLooper());
        AppUtils.taskExecutor.execute(() -> {
            List<AnimeModel> got;
            try
            {
                got = section <= 1 ? loadPage(n) : loadList(section == 2 ? "FAVORITES" : "FOLLOW");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                got = new ArrayList<>();
            }
            final List<AnimeModel> result = got;
            ui.post(() -> {
                for (AnimeModel anime : result)
                {
                    if (!rows.contains(anime)) rows.add(anime);
                }
                more = section <= 1 && !result.isEmpty();
                loading = false;
                if (isAdded()) onRowsChanged(adapter, more);
            });
        });
    }
}

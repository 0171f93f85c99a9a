/*
 * Fills the shared drawer screen for the tr source. sectionFragment maps drawer sections to
 * fragments, and addFilterRows appends the home sort rows followed by the genre names.
 * onFilterPicked splits a picked row index back into a sort or a genre. A sort is saved as
 * ANIME_SORT and the home section is reopened; a genre goes into AppUtils.genreFilter before a new
 * HomeFragment is shown under the genre's name.
 */
package ani.appworld.tr.activity;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.MainDrawerActivity;
import ani.appworld.R;
import ani.appworld.tr.adapter.MyDrawerAdapter;
import app.support.TurkAnimeRepository;

/**
 * The screen Root opens for this source: the drawer (sections, the home list's orders, then the
 * site's genres) and the fragment container.
 */
public class Main extends MainDrawerActivity
{
    @Override
    protected RecyclerView.Adapter<?> createDrawerAdapter(List<String[]> items, String[] desc, int[] images, int selectedPosition)
    {
        return new MyDrawerAdapter(this, items, desc, images, selectedPosition);
    }

    @Override
    protected Runnable remoteConfig()
    {
        // A method reference, so nothing loads until the base screen runs it.
        return TurkAnimeRepository.getInstance()::loadConfig;
    }

    @Override
    protected Fragment sectionFragment(int section)
    {
        switch (section)
        {
            case 1:
                // The home section starts unfiltered, so any filters left by an earlier genre pick
                // are cleared first.
                AppUtils.typeFilter = "";
                AppUtils.genreFilter = "";
                AppUtils.yearFilter = "";
                AppUtils.statusFilter = "";
                return HomeFragment.newInstance();
            case 2:
                return FavoritesFragment.newInstance();
            case 3:
                return FollowFragment.newInstance();
            case 6:
                return SettingFragment.newInstance();
            default:
                return null;
        }
    }

    @Override
    protected void addFilterRows(List<String> rows)
    {
        rows.addAll(Arrays.asList(getResources().getStringArray(R.array.tr_home_sorts)));
        rows.addAll(Arrays.asList(TurkAnimeRepository.genreNames));
    }

    /** An order row: the home list in that order (ANIME_SORT); a genre row: the genre's list. */
    @Override
    protected void onFilterPicked(int index)
    {
        // Indices below recentSlugs.length are sorts, so tr_home_sorts must have exactly that many
        // rows. For example, with 3 sorts, index 4 picks genreIds[1] and genreNames[1].
        int sorts = TurkAnimeRepository.recentSlugs.length;
        if (index < sorts)
        {
            getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE).edit().putInt("ANIME_SORT", index).apply();
            showSection(1);
            return;
        }
        AppUtils.genreFilter = TurkAnimeRepository.genreIds[index - sorts];
        currentSection = 0;
        showFiltered(HomeFragment.newInstance(), TurkAnimeRepository.genreNames[index - sorts]);
    }

    @Override
    protected Class<? extends Activity> searchScreen()
    {
        return Search.class;
    }

    @Override
    protected int listMenu()
    {
        return R.menu.menu_tr_list;
    }
}

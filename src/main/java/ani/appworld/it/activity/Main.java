/*
 * Fills the it source's drawer and routes its picks. Section numbers map to the home, favourites,
 * follow and settings fragments, and a filter row's index is split into status, type, sort or
 * genre ranges. Filter state lives in AppUtils' static fields, which clearFilters blanks before
 * each pick so only one filter is active; the sort choice goes to the AnimeItalianInfo preferences
 * instead. NotificationScheduler3 supplies the type codes, the genre names and ids, and the remote
 * config loader.
 */
package ani.appworld.it.activity;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.MainDrawerActivity;
import ani.appworld.R;
import ani.appworld.it.adapter.MyDrawerAdapter;
import app.support.NotificationScheduler3;

/**
 * The screen Root opens for this source: the drawer (sections, then the site's filters: status,
 * type, sort, genres) and the fragment container. The source's remote config is read first.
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
        // Hands back a method reference, so the config loads only when the base class runs it.
        return NotificationScheduler3.getInstance()::loadConfig;
    }

    @Override
    protected Fragment sectionFragment(int section)
    {
        // Only sections 1, 2, 3 and 6 get a fragment; every other number falls to the default and
        // gets null.
        switch (section)
        {
            case 1:
                // Home shows the unfiltered list, so filters left by an earlier pick are blanked
                // first.
                clearFilters();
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

    private static void clearFilters()
    {
        AppUtils.genreFilter = "";
        AppUtils.typeFilter = "";
        AppUtils.statusFilter = "";
        AppUtils.searchQuery = "";
    }

    @Override
    protected void addFilterRows(List<String> rows)
    {
        // The order of these rows fixes the index ranges onFilterPicked decodes: status, then
        // type, then sort, then genres.
        rows.addAll(Arrays.asList(getResources().getStringArray(R.array.it_status_filters)));
        rows.addAll(Arrays.asList(getResources().getStringArray(R.array.it_type_filters)));
        rows.addAll(Arrays.asList(getResources().getStringArray(R.array.it_sort_filters)));
        rows.addAll(Arrays.asList(NotificationScheduler3.genreNames));
    }

    @Override
    protected void onFilterPicked(int index)
    {
        clearFilters();
        int types = NotificationScheduler3.typeCodes.length;
        // Status rows are indices 0 and 1, stored as that digit; the ranges below assume two
        // status rows, as many type rows as typeCodes, and two sort rows.
        if (index < 2)
        {
            AppUtils.statusFilter = String.valueOf(index);
        }
        else if (index < 2 + types)
        {
            AppUtils.typeFilter = NotificationScheduler3.typeCodes[index - 2];
        }
        else if (index < 4 + types)
        {
            getSharedPreferences("AnimeItalianInfo", MODE_PRIVATE).edit().putInt("ANIME_SORT", index - 1 - types).apply();
        }
        else
        {
            AppUtils.genreFilter = NotificationScheduler3.genreIds[index - 4 - types];
        }
        // Section 0 marks a filtered list rather than a drawer section.
        currentSection = 0;
        showFiltered(HomeFragment.newInstance(), filterRows.get(index));
    }

    @Override
    protected Class<? extends Activity> searchScreen()
    {
        return Search.class;
    }

    @Override
    protected int listMenu()
    {
        return R.menu.menu_it_list;
    }
}

/*
 * Fills MainDrawerActivity's hooks for the id source: the drawer adapter, the remote config
 * loader, the fragment for each section, the genre rows and the response to picking one, the
 * search screen and the list menu.
 */
package ani.appworld.id.activity;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.MainDrawerActivity;
import ani.appworld.R;
import ani.appworld.id.adapter.MyDrawerAdapter;
import app.support.AnimeIndoSource;

/**
 * The screen Root opens for this source: the drawer (sections, then the site's genres) and the
 * fragment container.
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
        // Returns a method reference; loadConfig runs only when the base class runs the Runnable.
        return AnimeIndoSource.getInstance()::loadConfig;
    }

    @Override
    protected Fragment sectionFragment(int section)
    {
        // Only sections 1, 2, 3 and 6 have fragments; others give null.
        switch (section)
        {
            // Home resets the sort, genre, year and status filters, so no earlier choice is left
            // in AppUtils.
            case 1:
                AppUtils.sortFilter = "";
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
        // genreNames supplies the visible rows, and onFilterPicked maps the same index into
        // genreSlugs, so the two arrays must stay parallel.
        rows.addAll(Arrays.asList(AnimeIndoSource.genreNames));
    }

    @Override
    protected void onFilterPicked(int index)
    {
        // The slug becomes the filter and the name becomes the heading; for index 2, both come
        // from element 2 of their arrays.
        AppUtils.genreFilter = AnimeIndoSource.genreSlugs[index];
        currentSection = 0;
        showFiltered(HomeFragment.newInstance(), AnimeIndoSource.genreNames[index]);
    }

    @Override
    protected Class<? extends Activity> searchScreen()
    {
        return Search.class;
    }

    @Override
    protected int listMenu()
    {
        return R.menu.menu_anime_list;
    }
}

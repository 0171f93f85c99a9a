/*
 * Fills MainDrawerActivity's hooks for this source: the drawer adapter, the section fragments, the
 * filter rows and the search screen. The filter rows are all genre names followed by all type
 * names. onFilterPicked maps a row index back to one of the two slug arrays, sets one URL filter,
 * clears the other, and then shows a new HomeFragment titled with the row's label.
 */
package ani.appworld.ru.activity;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.MainDrawerActivity;
import ani.appworld.R;
import ani.appworld.ru.adapter.MyDrawerAdapter;
import app.support.AnimeUrls;

/**
 * The screen Root opens for this source: the drawer (sections, then the site's genres and types,
 * HomeFragment's first and second URL filters) and the fragment container.
 */
public class Main extends MainDrawerActivity
{
    @Override
    protected RecyclerView.Adapter<?> createDrawerAdapter(List<String[]> items, String[] desc, int[] images, int selectedPosition)
    {
        return new MyDrawerAdapter(this, items, desc, images, selectedPosition);
    }

    @Override
    protected Fragment sectionFragment(int section)
    {
        switch (section)
        {
            case 1:
                // Section 1 clears all four shared filters so the home list starts unfiltered.
                AppUtils.queryFilter = "";
                AppUtils.firstUrlFilter = "";
                AppUtils.secondUrlFilter = "";
                AppUtils.extraFilter = "";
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
        // Genres must come before types, because onFilterPicked depends on this order. genreNames
        // must also match genreSlugs in length, and typeNames must match typeSlugs.
        rows.addAll(Arrays.asList(AnimeUrls.genreNames));
        rows.addAll(Arrays.asList(AnimeUrls.typeNames));
    }

    @Override
    protected void onFilterPicked(int index)
    {
        int genres = AnimeUrls.genreSlugs.length;
        // Example with 20 genres: row 3 gives firstUrlFilter = genreSlugs[3] and an empty
        // secondUrlFilter. Row 22 gives an empty firstUrlFilter and secondUrlFilter =
        // typeSlugs[2].
        AppUtils.firstUrlFilter = index < genres ? AnimeUrls.genreSlugs[index] : "";
        AppUtils.secondUrlFilter = index < genres ? "" : AnimeUrls.typeSlugs[index - genres];
        currentSection = 0;
        // filterRows.get(index) supplies the label of the picked row as the shown title.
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
        return R.menu.menu_ru_list;
    }
}

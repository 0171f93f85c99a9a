/*
 * Plugs this source into MainDrawerActivity by supplying the drawer adapter, the fragment for each
 * numbered section, the category rows and the search screen. Picking a category and submitting a
 * search both write the shared AppUtils.genreFilter and AppUtils.searchQuery, and each clears the
 * other, so a fresh HomeFragment sees at most one of them. Section 1 clears both, so the home list
 * is unfiltered. A search result comes back through onActivityResult under request code 1.
 */
package ani.appworld.pt.activity;

import android.app.Activity;
import android.content.Intent;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.MainDrawerActivity;
import ani.appworld.R;
import ani.appworld.pt.adapter.MyDrawerAdapter;
import app.support.SourceFinder;

/**
 * The screen Root opens for this source: the drawer (sections, then the site's categories) and
 * the fragment container. A category sets the filter HomeFragment pages through
 * (SourceFinder.categoryPageFormat); the search box opens Search, whose submitted text HomeFragment
 * then lists (SourceFinder.searchPageFormat).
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
        // Only sections 1, 2, 3 and 6 have a fragment here. Every other number, 4 and 5 included,
        // gets null.
        switch (section)
        {
            case 1:
                // Both filters are cleared so that a category or search chosen earlier does not
                // carry over into the plain home list.
                AppUtils.genreFilter = "";
                AppUtils.searchQuery = "";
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
        // Row i here becomes genreSlugs[i] in onFilterPicked, so genreNames and genreSlugs must
        // keep the same length and order.
        rows.addAll(Arrays.asList(SourceFinder.genreNames));
    }

    @Override
    protected void onFilterPicked(int index)
    {
        // The search query is cleared so that only the picked category applies to the new
        // HomeFragment.
        AppUtils.genreFilter = SourceFinder.genreSlugs[index];
        AppUtils.searchQuery = "";
        // Section 0 is none of the numbers sectionFragment handles, so the filtered list is not
        // tied to a drawer section.
        currentSection = 0;
        showFiltered(HomeFragment.newInstance(), SourceFinder.genreNames[index]);
    }

    @Override
    protected Class<? extends Activity> searchScreen()
    {
        return Search.class;
    }

    @Override
    protected int listMenu()
    {
        return R.menu.menu_anime_list_pt;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_search)
        {
            // Request code 1 is the value onActivityResult checks. On submit, Search fills
            // AppUtils.searchQuery and sets RESULT_OK before finishing.
            startActivityForResult(new Intent(this, Search.class), 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A search submitted in Search: HomeFragment lists the site's results for AppUtils.searchQuery. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search or an empty query leaves the current list as it is. Search trims the
        // text, so a query of only spaces also ends up empty and is skipped.
        if (requestCode == 1 && resultCode == RESULT_OK && !AppUtils.isNullOrEmpty(AppUtils.searchQuery))
        {
            // The category is cleared so the list shows the search alone, and the query text
            // doubles as the shown title.
            AppUtils.genreFilter = "";
            currentSection = 0;
            showFiltered(HomeFragment.newInstance(), AppUtils.searchQuery);
        }
    }
}

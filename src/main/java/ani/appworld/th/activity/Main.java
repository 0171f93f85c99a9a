/*
 * Fills MainDrawerActivity's hooks for this source and adds a remote-config step from
 * AnimeThaiSource. The filter rows are the category labels followed by the genre names. Picking a
 * row sets either a category (list URL and label) or a genre path in AppUtils, clears the other,
 * and shows a new SearchFragment. Section 1 clears all of these fields and the search query before
 * showing HomeFragment.
 */
package ani.appworld.th.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.MainDrawerActivity;
import ani.appworld.R;
import ani.appworld.th.adapter.MyDrawerAdapter;
import app.support.AnimeThaiSource;

/**
 * The screen Root opens for this source: the drawer (sections, then the site's categories and
 * genres, which open SearchFragment) and the fragment container.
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
        // Only a method reference is returned; the base class decides when applyRemoteConfig runs.
        return AnimeThaiSource.getInstance()::applyRemoteConfig;
    }

    @Override
    protected Fragment sectionFragment(int section)
    {
        switch (section)
        {
            case 1:
                AppUtils.listUrl = "";
                AppUtils.selectedCategory = "";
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
        // Categories come first, then genres, and onFilterPicked maps indexes by this order.
        // thaiLabels must line up with categoryUrls, and genreNames with genrePaths.
        rows.addAll(Arrays.asList(AnimeThaiSource.thaiLabels));
        rows.addAll(Arrays.asList(AnimeThaiSource.genreNames));
    }

    @Override
    protected void onFilterPicked(int index)
    {
        int categories = AnimeThaiSource.thaiLabels.length;
        // Example with 6 categories: row 2 sets listUrl = categoryUrls[2] and selectedCategory =
        // thaiLabels[2] with no genre. Row 8 clears both and sets genreFilter = genrePaths[2].
        boolean category = index < categories;
        AppUtils.listUrl = category ? AnimeThaiSource.categoryUrls[index] : "";
        AppUtils.selectedCategory = category ? AnimeThaiSource.thaiLabels[index] : "";
        AppUtils.genreFilter = category ? "" : AnimeThaiSource.genrePaths[index - categories];
        currentSection = 0;
        showFiltered(SearchFragment.newInstance(), filterRows.get(index));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Sections 2 and 3 (favourites and follows) add the list menu's items on top of the main
        // menu.
        if (currentSection == 2 || currentSection == 3)
        {
            getMenuInflater().inflate(R.menu.menu_anime_list, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_search)
        {
            // Search is started without asking for a result, so nothing is read back from it here.
            startActivity(new Intent(this, Search.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Supplies the English source's hooks to MainDrawerActivity. Sections 1 to 3 each get an AnimeList
 * with their own section number and the same default list page. addFilterRows fills the drawer
 * rows and filterUrls in step, so row i and entry i describe the same filter. onFilterPicked reads
 * that entry to open a filtered AnimeList; header rows carry null and do nothing.
 */
package ani.appworld.en.activity;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.MainDrawerActivity;
import ani.appworld.R;
import ani.appworld.en.adapter.MyDrawerAdapter;
import app.support.AnimeSiteManager;

/**
 * The screen Root opens for this source: the drawer and the fragment container. Home is the
 * site's default list page; the drawer's filters are AnimeSiteManager's other list pages, under
 * the status, genre and alphabetic headers MyDrawerAdapter draws.
 */
public class Main extends MainDrawerActivity
{
    /** Per filter row: {url format, path}, or null for a header row. */
    private final List<String[]> filterUrls = new ArrayList<>();

    @Override
    protected RecyclerView.Adapter<?> createDrawerAdapter(List<String[]> items, String[] desc, int[] images, int selectedPosition)
    {
        return new MyDrawerAdapter(this, items, desc, images, selectedPosition);
    }

    @Override
    protected Runnable remoteConfig()
    {
        // A method reference, so the config load runs only when the base class invokes it.
        return AnimeSiteManager.getInstance()::loadRemoteConfig;
    }

    @Override
    protected Fragment sectionFragment(int section)
    {
        switch (section)
        {
            case 1:
            case 2:
            case 3:
                // One fragment class serves all three sections; the section number tells them
                // apart, and each gets listPagePaths[3] as its path.
                return AnimeList.newInstance(section, AnimeSiteManager.animeListUrlFormat, AnimeSiteManager.listPagePaths[3]);
            case 6:
                return SettingFragment.newInstance();
            default:
                return null;
        }
    }

    /**
     * Each call adds exactly one entry to rows and to filterUrls, which keeps their indexes
     * aligned.
     */
    private void addFilter(List<String> rows, String title, String format, String path)
    {
        rows.add(title);
        // A null format marks a header row, and its path is ignored.
        filterUrls.add(format == null ? null : new String[]{format, path});
    }

    @Override
    protected void addFilterRows(List<String> rows)
    {
        String list = AnimeSiteManager.animeListUrlFormat;
        addFilter(rows, getString(R.string.en_latest_update), list, AnimeSiteManager.listPagePaths[0]);
        addFilter(rows, getString(R.string.en_most_popular), list, AnimeSiteManager.listPagePaths[1]);
        addFilter(rows, getString(R.string.praStatus), null, null);
        // Status pages use the status page name with a leading slash as their path.
        addFilter(rows, getString(R.string.en_completed), list, "/" + AnimeSiteManager.statusPageNames[0]);
        addFilter(rows, getString(R.string.en_ongoing), list, "/" + AnimeSiteManager.statusPageNames[1]);
        addFilter(rows, getString(R.string.praGenre), null, null);
        // Genre row i pairs genreNames[i] with genreSlugs[i], so the slug array must be at least
        // as long as the names.
        for (int i = 0; i < AnimeSiteManager.genreNames.length; i++)
        {
            addFilter(rows, AnimeSiteManager.genreNames[i], AnimeSiteManager.genreUrlFormat, AnimeSiteManager.genreSlugs[i]);
        }
        addFilter(rows, getString(R.string.praAlphabet), null, null);
        // Adds 26 rows, A to Z; row "C", for example, opens alphaListUrlFormat with path "c".
        for (char c = 'A'; c <= 'Z'; c++)
        {
            addFilter(rows, String.valueOf(c), AnimeSiteManager.alphaListUrlFormat, String.valueOf(c).toLowerCase());
        }
    }

    @Override
    protected void onFilterPicked(int index)
    {
        // index comes from the drawer's filter rows, which match filterUrls one to one.
        String[] url = filterUrls.get(index);
        if (url == null)
        {
            return;
        }
        // The filtered list is shown as section 0, the same number that is given to the AnimeList.
        currentSection = 0;
        showFiltered(AnimeList.newInstance(0, url[0], url[1]), filterRows.get(index));
    }

    @Override
    protected Class<? extends Activity> searchScreen()
    {
        return Search.class;
    }
}

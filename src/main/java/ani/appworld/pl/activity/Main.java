/*
 * Sets up the pl source's drawer. Sections up to 3 open AnimeList with no genre and section 6
 * opens settings, while each filter row is a FavoriteTracker genre name whose index picks the
 * matching slug.
 */
package ani.appworld.pl.activity;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import ani.appworld.MainDrawerActivity;
import ani.appworld.pl.adapter.MyDrawerAdapter;
import app.support.FavoriteTracker;

/**
 * The screen Root opens for this source: the drawer and the fragment container. Home is the
 * site's list; the drawer's filters are its genres (FavoriteTracker.genreNames).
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
        if (section == 6) return SettingFragment.newInstance();
        // Every section number up to 3 maps to AnimeList; 4, 5 and any number above 6 get null.
        return section <= 3 ? AnimeList.newInstance(section, "") : null;
    }

    @Override
    protected void addFilterRows(List<String> rows)
    {
        rows.addAll(Arrays.asList(FavoriteTracker.genreNames));
    }

    @Override
    protected void onFilterPicked(int index)
    {
        // Section 0 marks a filtered list; genreNames and genreSlugs must stay index-aligned for
        // the right slug to be used.
        currentSection = 0;
        showFiltered(AnimeList.newInstance(0, FavoriteTracker.genreSlugs[index]), filterRows.get(index));
    }

    @Override
    protected Class<? extends Activity> searchScreen()
    {
        return Search.class;
    }
}

package ani.appworld.ar.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.MainDrawerActivity;
import ani.appworld.R;
import ani.appworld.ar.adapter.MyDrawerAdapter;
import app.support.AnimeTracker;

/**
 * The screen Root opens for this source: the drawer and the fragment container. Home is the
 * site's whole list; the drawer's filters narrow it by status, type, genre or first letter, under
 * the headers MyDrawerAdapter draws.
 */
public class Main extends MainDrawerActivity
{
    /** Per filter row: {key, value}, or null for a header row. */
    private final List<String[]> filters = new ArrayList<>();

    @Override
    protected RecyclerView.Adapter<?> createDrawerAdapter(List<String[]> items, String[] desc, int[] images, int selectedPosition)
    {
        return new MyDrawerAdapter(this, items, desc, images, selectedPosition);
    }

    @Override
    protected Fragment sectionFragment(int section)
    {
        if (section >= 1 && section <= 3) return AnimeList.newInstance(section, "", "");
        return section == 6 ? SettingFragment.newInstance() : null;
    }

    private void addFilter(List<String> rows, String title, String key, String value)
    {
        rows.add(title);
        filters.add(key == null ? null : new String[]{key, value});
    }

    @Override
    protected void addFilterRows(List<String> rows)
    {
        // Rows 5 and 6 are the status filters; row 7 is the first header MyDrawerAdapter keeps unclickable.
        for (int i = 0; i < AnimeTracker.statusNames.length; i++)
        {
            addFilter(rows, AnimeTracker.statusNames[i], "status", AnimeTracker.statusValues[i]);
        }
        addFilter(rows, getString(R.string.praType), null, null);
        for (String type : AnimeTracker.typeNames) addFilter(rows, type, "type", type);
        addFilter(rows, getString(R.string.praGenre), null, null);
        for (String genre : AnimeTracker.genreNames) addFilter(rows, genre, "genre", genre);
        addFilter(rows, getString(R.string.praAlphabet), null, null);
        for (char c = 'A'; c <= 'Z'; c++) addFilter(rows, String.valueOf(c), "letter", String.valueOf(c));
    }

    @Override
    protected void onFilterPicked(int index)
    {
        String[] filter = filters.get(index);
        if (filter == null) return;
        currentSection = 0;
        showFiltered(AnimeList.newInstance(0, filter[0], filter[1]), filterRows.get(index));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_search)
        {
            startActivity(new Intent(this, Search.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

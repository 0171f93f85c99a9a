/*
 * Supplies the Spanish source's hooks to MainDrawerActivity. addFilterRows fills the drawer rows
 * and the parallel filters list through addRows, one entry per row, so onFilterPicked can look a
 * row up by index. A pick writes one shared AppUtils filter field, or the stored ANIME_SORT, and
 * then opens a new HomeFragment. The sort menu items store OTHER_SORT and redraw the current
 * section.
 */
package ani.appworld.es.activity;

import android.app.Activity;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.MainDrawerActivity;
import ani.appworld.R;
import ani.appworld.es.adapter.MyDrawerAdapter;
import app.support.FollowManager;

/**
 * The screen Root opens for this source: the drawer (sections, then the site's filters: genres,
 * types, status, years and the list's sort order) and the fragment container. A picked filter
 * narrows the list together with those picked before; Home from the drawer clears them.
 */
public class Main extends MainDrawerActivity
{
    /** For each filter row: what it sets ("genre", "type", "status", "year", "sort") and the value; null for a header. */
    private final List<String[]> filters = new ArrayList<>();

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
                // Clears every field that onFilterPicked can set, so Home starts unfiltered; the
                // stored ANIME_SORT order is kept.
                AppUtils.genreFilter = "";
                AppUtils.typeFilter = "";
                AppUtils.statusFilter = "";
                AppUtils.yearFilter = "";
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

    /**
     * A null header adds no header row, as for the genres. Names and values are paired by index,
     * so values must be at least as long as names.
     */
    private void addRows(List<String> rows, String header, String kind, String[] names, String[] values)
    {
        if (header != null)
        {
            rows.add(header);
            // The null keeps filters aligned with rows and makes the header row do nothing when
            // picked.
            filters.add(null);
        }
        for (int i = 0; i < names.length; i++)
        {
            rows.add(names[i]);
            filters.add(new String[]{kind, values[i]});
        }
    }

    @Override
    protected void addFilterRows(List<String> rows)
    {
        addRows(rows, null, "genre", FollowManager.GENRE_NAMES, FollowManager.GENRE_SLUGS);
        // Types and years use their display names as their values.
        addRows(rows, getString(R.string.praType), "type", FollowManager.TYPES, FollowManager.TYPES);
        addRows(rows, getString(R.string.praStatus), "status", FollowManager.STATUS_NAMES, FollowManager.STATUS_CODES);
        addRows(rows, getString(R.string.es_year), "year", FollowManager.YEARS, FollowManager.YEARS);
        // Sort rows carry their index as text; the third order becomes "2", which onFilterPicked
        // parses back into ANIME_SORT.
        String[] orders = new String[FollowManager.SORT_ORDERS.length];
        for (int i = 0; i < orders.length; i++) orders[i] = String.valueOf(i);
        addRows(rows, getString(R.string.es_sort), "sort", FollowManager.SORT_NAMES, orders);
    }

    @Override
    protected void onFilterPicked(int index)
    {
        String[] filter = filters.get(index);
        // A header row was picked.
        if (filter == null) return;
        switch (filter[0])
        {
            case "genre":
                AppUtils.genreFilter = filter[1];
                break;
            case "type":
                AppUtils.typeFilter = filter[1];
                break;
            case "status":
                AppUtils.statusFilter = filter[1];
                break;
            case "year":
                AppUtils.yearFilter = filter[1];
                break;
            // Only the "sort" kind reaches this branch. It stores the order under ANIME_SORT
            // instead of setting a filter field.
            default:
                getSharedPreferences("AnimeSpanishInfo", MODE_PRIVATE).edit().putInt("ANIME_SORT", Integer.parseInt(filter[1])).apply();
        }
        // The filtered list is shown as section 0, outside the drawer's own sections.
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
        return R.menu.menu_es_list;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Both items store OTHER_SORT, the order the favourites and follow lists use.
        if (id == R.id.es_sort_title || id == R.id.es_sort_date)
        {
            // The favourites and follow lists sort by OTHER_SORT: 1 title, 2 date.
            getSharedPreferences("AnimeSpanishInfo", MODE_PRIVATE).edit().putInt("OTHER_SORT", id == R.id.es_sort_title ? 1 : 2).apply();
            // Redraws the current section so its list is shown in the new order.
            showSection(currentSection);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

package ani.appworld.de.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.MainDrawerActivity;
import ani.appworld.R;
import ani.appworld.de.adapter.MyDrawerAdapter;
import app.support.NotificationScheduler2;

/**
 * The screen Root opens for this source: the drawer (sections, then the site's status and genre
 * filters) and the fragment container; the menu searches the site and sorts the list shown
 * (ANIME_SORT for the site's list, OTHER_SORT for favourites and follow).
 */
public class Main extends MainDrawerActivity
{
    /** HomeFragment syncs the site's cookie filter through CookieSyncManager, which needs its instance first. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CookieSyncManager.createInstance(this);
        super.onCreate(savedInstanceState);
    }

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
                AppUtils.otherFilter = "";
                AppUtils.genreFilter = "";
                AppUtils.statusFilter = "";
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

    /** The status filters (Laufend, Abgeschlossen), then the genres. */
    @Override
    protected void addFilterRows(List<String> rows)
    {
        rows.addAll(Arrays.asList(NotificationScheduler2.statusNames));
        rows.addAll(Arrays.asList(NotificationScheduler2.genreNames));
    }

    /** A status or a genre (as the site's cookie filter takes it) narrows the site's list. */
    @Override
    protected void onFilterPicked(int index)
    {
        int statuses = NotificationScheduler2.statusNames.length;
        if (index < statuses)
        {
            AppUtils.statusFilter = NotificationScheduler2.statusValues[index];
        }
        else
        {
            AppUtils.genreFilter = "\"" + NotificationScheduler2.genreNames[index - statuses].toLowerCase().replace(' ', '-') + "\":1";
        }
        currentSection = 0;
        showFiltered(HomeFragment.newInstance(), filterRows.get(index));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_de_main, menu);
        if (currentSection == 2 || currentSection == 3)
        {
            getMenuInflater().inflate(R.menu.menu_de_list, menu);
        }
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
        if (item.getItemId() == R.id.m_sort)
        {
            chooseSort();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The site's list: ANIME_SORT indexes NotificationScheduler2.sortValues; the stored lists: OTHER_SORT 1 title, 2 update time, 3 as stored. */
    private void chooseSort()
    {
        boolean lists = currentSection == 2 || currentSection == 3;
        String key = lists ? "OTHER_SORT" : "ANIME_SORT";
        int offset = lists ? 1 : 0;
        int checked = getSharedPreferences("AnimeGermanInfo", MODE_PRIVATE).getInt(key, lists ? 3 : 0) - offset;
        new AlertDialog.Builder(this)
                .setTitle(R.string.de_sort)
                .setSingleChoiceItems(lists ? R.array.de_list_sort_names : R.array.de_sort_names, checked, (dialog, which) -> {
                    getSharedPreferences("AnimeGermanInfo", MODE_PRIVATE).edit().putInt(key, which + offset).apply();
                    dialog.dismiss();
                    // The shown screen is opened again in the new order.
                    Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
                    if (current instanceof HomeFragment || current instanceof FavoritesFragment || current instanceof FollowFragment)
                    {
                        Fragment again = current instanceof HomeFragment ? HomeFragment.newInstance()
                                : current instanceof FavoritesFragment ? FavoritesFragment.newInstance() : FollowFragment.newInstance();
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, again).commit();
                    }
                })
                .show();
    }
}

package ani.appworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the 13 language Main activities share: the drawer built from the language's drawer
 * adapter, the fragment container (view id container) and the sections the fragments report
 * through onSectionAttached (1 home, 2 favourites, 3 follow, 6 settings).
 */
public abstract class MainDrawerActivity extends AppCompatActivity
{
    /** Sections in drawer order: row i opens SECTIONS[i]. */
    protected static final int[] SECTIONS = {1, 2, 3, 6};
    private static final int[] SECTION_TITLES = {R.string.menu_home, R.string.menu_favorites,
            R.string.menu_follow, R.string.menu_settings};

    protected DrawerLayout drawerLayout;
    protected RecyclerView drawerList;
    protected final List<String[]> menuItems = new ArrayList<>();
    protected int currentSection;

    /** True when a new-episode notification opened this screen (extra Notification-Flag). */
    protected boolean openedFromNotification;

    /** Drawer rows after the sections: a header row, then the language's filters (genres). */
    protected final List<String> filterRows = new ArrayList<>();

    /** A section or filtered screen was opened (the drawer may be used while the config loads). */
    private boolean screenShown;

    /** The language's MyDrawerAdapter over the drawer rows, with the selected row. */
    protected abstract RecyclerView.Adapter<?> createDrawerAdapter(List<String[]> items, String[] desc,
                                                                  int[] images, int selectedPosition);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The source's download and cover folders, which the lists and settings read.
        String name = AppUtils.sourceName(AppUtils.animeSource);
        AppUtils.prepareFolders(this, name + "_DL", name + "_CV");
        setContentView(R.layout.activity_main_drawer);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer_list);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        for (int title : SECTION_TITLES)
        {
            menuItems.add(new String[]{getString(title)});
        }
        addFilterRows(filterRows);
        if (!filterRows.isEmpty())
        {
            menuItems.add(new String[]{getString(R.string.praGenre)});
            for (String filter : filterRows)
            {
                menuItems.add(new String[]{filter});
            }
        }
        drawerList.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> onDrawerItemClick(position)));
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        openedFromNotification = getIntent().getBooleanExtra("Notification-Flag", false);
        int first = openedFromNotification ? 3 : 1;
        if (savedInstanceState != null && getSupportFragmentManager().findFragmentById(R.id.container) != null)
        {
            // The restored screen stays as it was before the recreation; it attached before the
            // drawer existed, so its row is marked here.
            onSectionAttached(currentSection);
            return;
        }
        Runnable config = remoteConfig();
        if (config == null || savedInstanceState != null)
        {
            showSection(first);
            return;
        }
        // The source's remote config is read first, off the UI thread; the section opens after it.
        AppUtils.taskExecutor.execute(() -> {
            try
            {
                config.run();
            }
            finally
            {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed() && !screenShown) showSection(first);
                });
            }
        });
    }

    /** The source's remote-config loader, run once as this screen starts; null where it has none. */
    protected Runnable remoteConfig()
    {
        return null;
    }

    /** Called by the fragments when they attach: marks the section's drawer row and title. */
    public void onSectionAttached(int section)
    {
        currentSection = section;
        if (drawerList == null)
        {
            return;
        }
        int row = rowOf(section);
        if (row >= 0)
        {
            setTitle(menuItems.get(row)[0]);
        }
        drawerList.setAdapter(createDrawerAdapter(menuItems, new String[0], new int[0], row));
    }

    /** The language's screen for a section, or null where it has none. */
    protected Fragment sectionFragment(int section)
    {
        return null;
    }

    /** The language's drawer filters (genre names), listed under a header after the sections. */
    protected void addFilterRows(List<String> rows)
    {
    }

    /** A drawer filter was picked: index into the rows addFilterRows gave. */
    protected void onFilterPicked(int index)
    {
    }

    /** Opens a section's screen in the container; the screen reports its section when it attaches. */
    protected void showSection(int section)
    {
        screenShown = true;
        Fragment fragment = sectionFragment(section);
        if (fragment == null)
        {
            onSectionAttached(section);
            return;
        }
        currentSection = section;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        invalidateOptionsMenu();
    }

    /** Replaces the container's screen with a filtered one, titled by the filter. */
    protected void showFiltered(Fragment fragment, String title)
    {
        screenShown = true;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        setTitle(title);
        invalidateOptionsMenu();
    }

    protected void onDrawerItemClick(int position)
    {
        if (position >= 0 && position < SECTIONS.length)
        {
            showSection(SECTIONS[position]);
        }
        else if (position > SECTIONS.length && position <= SECTIONS.length + filterRows.size())
        {
            onFilterPicked(position - SECTIONS.length - 1);
        }
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private static int rowOf(int section)
    {
        for (int i = 0; i < SECTIONS.length; i++)
        {
            if (SECTIONS[i] == section)
            {
                return i;
            }
        }
        return -1;
    }

    /** The language's search screen, opened by the action bar's search (null: no search action). */
    protected Class<? extends Activity> searchScreen()
    {
        return null;
    }

    /** The options the language's Favorites / Follow lists handle, shown while one of them is (0: none). */
    protected int listMenu()
    {
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (searchScreen() != null)
        {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        if ((currentSection == 2 || currentSection == 3) && listMenu() != 0)
        {
            getMenuInflater().inflate(listMenu(), menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_search && searchScreen() != null)
        {
            startActivity(new Intent(this, searchScreen()));
            return true;
        }
        if (item.getItemId() == android.R.id.home)
        {
            if (drawerLayout.isDrawerOpen(GravityCompat.START))
            {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            else
            {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

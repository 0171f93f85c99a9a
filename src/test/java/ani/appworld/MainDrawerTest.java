/*
 * Robolectric tests for the navigation drawer of the de source's Main activity and for the drawer
 * adapter. Each test builds the activity, or the adapter on a bare RecyclerView, and forces a
 * fixed-size layout so the rows exist as child views. They then check the item count, the titles,
 * the restored section and the row styling. The static site URL in AppUtils is set before every
 * test and cleared after it, so no test sees another's value.
 */
package ani.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.de.activity.Main;
import ani.appworld.id.adapter.MyDrawerAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class MainDrawerTest
{
    /** de Main's home list asks its site: a closed local port stands for it, so nothing leaves this machine. */
    @Before
    public void noSite()
    {
        AppUtils.siteServerUrl = "http://127.0.0.1:9";
    }

    @After
    public void siteBack()
    {
        // Clears the static URL so the value set in noSite does not stay for the next test.
        AppUtils.siteServerUrl = null;
    }

    /**
     * Measures and lays the list out at exactly 600 by 3000 pixels. Without a layout pass the
     * RecyclerView attaches no rows and getChildAt would return null. The tall height gives room
     * for many rows at once.
     */
    private static RecyclerView laidOut(RecyclerView list)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 3000);
        return list;
    }

    @Test
    public void mainShowsDrawerAndContainer()
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView drawer = laidOut(main.findViewById(R.id.drawer_list));

        // The drawer holds every fixed section, one extra row, and then one row per filter, so its
        // count is SECTIONS.length + 1 + filterRows.size().
        assertEquals(MainDrawerActivity.SECTIONS.length + 1 + main.filterRows.size(), drawer.getAdapter().getItemCount());
        assertNotNull(main.findViewById(R.id.container));
        assertEquals("Home", main.getTitle().toString());
        assertEquals("Home", ((TextView) drawer.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());

        // Calling onSectionAttached directly with index 6 switches the title to Settings without
        // any drawer click.
        main.onSectionAttached(6);
        assertEquals("Settings", main.getTitle().toString());
    }

    @Test
    public void aNotificationOpensTheFollowedList()
    {
        // A launch intent carrying Notification-Flag true opens the Follow section instead of
        // Home.
        Intent intent = new Intent().putExtra("Notification-Flag", true);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();

        assertEquals("Follow", main.getTitle().toString());
    }

    /** A rotation recreates Main from its saved state: the section the user opened stays. */
    @Test
    public void theOpenedSectionStaysAfterARotation()
    {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        controller.get().onDrawerItemClick(1);
        // The section change is applied through the fragment manager, so the main looper is idled
        // before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Favorites", controller.get().getTitle().toString());

        // recreate() runs the same save-and-restore cycle as a configuration change, and the
        // looper is idled again so the restored fragment is attached.
        Main main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Favorites", main.getTitle().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof ani.appworld.de.activity.FavoritesFragment);
    }

    /** Rows past 7 are section headers when their title is one of the header strings. */
    @Test
    public void drawerRowsPastSevenAreHeadersByTitle()
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        List<String[]> rows = new ArrayList<>();
        // Eight filler rows take positions 0 to 7, so the genre header lands at position 8 and
        // "Action" at 9 is an ordinary row under it.
        for (int i = 0; i < 8; i++)
        {
            rows.add(new String[]{"Row " + i});
        }
        rows.add(new String[]{main.getString(R.string.praGenre)});
        rows.add(new String[]{"Action"});
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        // The final argument 2 matches row 2, which the assertion below expects to carry the
        // selection colour.
        list.setAdapter(new MyDrawerAdapter(main, rows, new String[0], new int[0], 2));
        laidOut(list);

        TypedValue selected = new TypedValue();
        main.getTheme().resolveAttribute(R.attr.color_drawer_selection, selected, true);
        assertEquals(selected.data, ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
        // Both row 7 and the header at 8 come out non-clickable.
        assertFalse(list.getChildAt(7).isClickable());
        assertFalse(list.getChildAt(8).isClickable());
        // The row under a header has a smaller title text than the header itself.
        assertTrue(((TextView) list.getChildAt(9).findViewById(R.id.tvTitle)).getTextSize()
                < ((TextView) list.getChildAt(8).findViewById(R.id.tvTitle)).getTextSize());
    }
}

package ani.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import ani.appworld.es.activity.Main;
import app.support.FollowManager;
import site.SiteServer;

/** The Spanish source's jobs, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class SpanishSourceTest
{
    private Application app;
    private SiteServer site;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "ES").commit();
        AppUtils.animeSource = "es";
    }

    @After
    public void tearDown()
    {
        site.stop();
        AppUtils.siteServerUrl = null;
    }

    private static List<String> titles(RecyclerView list)
    {
        return IndonesianSourceTest.titles(list);
    }

    private static Main started() throws InterruptedException
    {
        Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
        IndonesianSourceTest.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    /** The drawer row of a filter named name (after the sections and the genre header). */
    private static int filterRow(Main main, String name)
    {
        return MainDrawerActivity.SECTIONS.length + 1 + main.filterRows.indexOf(name);
    }

    private static void scrolledToEnd(RecyclerView list) throws ReflectiveOperationException
    {
        Method state = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        state.setAccessible(true);
        state.invoke(list, RecyclerView.SCROLL_STATE_DRAGGING);
        state.invoke(list, RecyclerView.SCROLL_STATE_IDLE);
    }

    @Test
    public void browseShowsTheSitePagesAndDrawerFiltersNarrowThem() throws Exception
    {
        Main main = started();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        IndonesianSourceTest.waitUntil(() -> titles(list).size() >= 4);
        assertEquals(Arrays.asList("Sombras de Toledo", "Capitán Tormenta", "Robots de Barrio", "La Cocina de Marta"), titles(list));
        scrolledToEnd(list);
        IndonesianSourceTest.waitUntil(() -> titles(list).size() >= 6);
        assertEquals(site.requests().toString(), 6, titles(list).size());

        main.onDrawerItemClick(filterRow(main, "Acción"));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView genre = main.findViewById(R.id.recyclerView);
        IndonesianSourceTest.waitUntil(() -> titles(genre).size() >= 2);
        assertEquals(Arrays.asList("Sombras de Toledo", "Capitán Tormenta"), titles(genre));
        assertEquals("Acción", main.getTitle().toString());

        // A second filter narrows the genre's list; the sort order comes from ANIME_SORT.
        main.onDrawerItemClick(filterRow(main, "Título"));
        main.onDrawerItemClick(filterRow(main, "2026"));
        main.onDrawerItemClick(filterRow(main, "TV"));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView narrowed = main.findViewById(R.id.recyclerView);
        IndonesianSourceTest.waitUntil(() -> titles(narrowed).size() >= 2);
        assertEquals(Arrays.asList("Capitán Tormenta", "Sombras de Toledo"), titles(narrowed));
        assertTrue(site.requests().contains("animeespanol.example/browse?genre=acci%C3%B3n&type=TV&status=&year=2026&order=title&page=1"));
        main.onDrawerItemClick(filterRow(main, "Concluido"));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView none = main.findViewById(R.id.recyclerView);
        IndonesianSourceTest.waitUntil(() -> none.getAdapter().getItemCount() == 0);
        assertTrue(site.requests().stream().anyMatch(r -> r.contains("status=concluido")));
        assertTrue(titles(none).isEmpty());
    }
}

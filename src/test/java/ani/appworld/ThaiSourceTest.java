package ani.appworld;

import static ani.appworld.IndonesianSourceTest.titles;
import static ani.appworld.IndonesianSourceTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ani.appworld.th.activity.Main;
import ani.appworld.th.activity.Search;
import app.support.AnimeThaiSource;
import site.SiteServer;

/** The Thai source's jobs, from its Main, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class ThaiSourceTest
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
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "TH").commit();
        AppUtils.animeSource = "th";
        AppUtils.animeList.clear();
    }

    @After
    public void tearDown()
    {
        site.stop();
        AppUtils.siteServerUrl = null;
    }

    private static void scrolledToEnd(RecyclerView list) throws ReflectiveOperationException
    {
        Method state = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        state.setAccessible(true);
        state.invoke(list, RecyclerView.SCROLL_STATE_DRAGGING);
        state.invoke(list, RecyclerView.SCROLL_STATE_IDLE);
    }

    @Test
    public void browseShowsTheSitePagesAndACategoryOrGenreNarrowsThem() throws Exception
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 9);
        List<String> first = titles(list);
        assertEquals(9, first.size());
        assertEquals("Talat Nam", first.get(0));

        scrolledToEnd(list);
        waitUntil(() -> titles(list).size() >= 11);
        assertEquals(11, titles(list).size());
        assertTrue(titles(list).containsAll(first));

        int dubbed = MainDrawerActivity.SECTIONS.length + 1 + 1;
        main.onDrawerItemClick(dubbed);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView category = main.findViewById(R.id.animeList);
        waitUntil(() -> titles(category).size() >= 5);
        assertEquals("พากย์ไทย", main.getTitle().toString());
        assertEquals(Arrays.asList("Maew Nak Sueb", "Muay Lek", "Nak Dontri", "Rong Rian Mek", "Talat Nam"), titles(category));

        int comedy = Arrays.asList(AnimeThaiSource.genreNames).indexOf("Comedy (ตลก)");
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + AnimeThaiSource.thaiLabels.length + comedy);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView genre = main.findViewById(R.id.animeList);
        waitUntil(() -> titles(genre).size() >= 3);
        assertEquals(Arrays.asList("Hun Yon Na", "Maew Nak Sueb", "Talat Nam"), titles(genre));
    }

    @Test
    public void searchFiltersTheWholeListFromTheListHost() throws InterruptedException
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        Search search = Robolectric.buildActivity(Search.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        waitUntil(() -> titles(list).size() >= 11);

        search.onQueryTextChange("MAEW");
        waitUntil(() -> titles(list).size() == 1);

        assertEquals(Arrays.asList("Maew Nak Sueb"), titles(list));
    }
}

package ani.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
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

import java.util.Arrays;
import java.util.List;

import ani.appworld.fr.activity.Main;
import app.support.DownloadManager;
import site.SiteServer;

/** The French source's jobs, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class FrenchSourceTest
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
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "FR").commit();
        AppUtils.animeSource = "fr";
        AppUtils.allAnime.clear();
    }

    @After
    public void tearDown()
    {
        site.stop();
        AppUtils.siteServerUrl = null;
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        IndonesianSourceTest.waitUntil(done);
    }

    private static List<String> titles(RecyclerView list)
    {
        return IndonesianSourceTest.titles(list);
    }

    @Test
    public void homeShowsTheLatestReleasesAndAGenreOfTheDrawerNarrowsTheCatalogue() throws Exception
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 4);
        // Latest releases first; the upcoming episode is not out, so the sword anime is not newest.
        assertEquals(Arrays.asList("L'Ombre du Phare", "La Lame d'Argent", "Le Club de Robotique",
                "Le Café des Chats", "La Route des Étoiles"), titles(list));

        int comedy = Arrays.asList(DownloadManager.genres).indexOf("Comédie");
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + comedy);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView filtered = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(filtered).size() >= 2);
        assertEquals("Comédie", main.getTitle().toString());
        // The whole catalogue (two pages of the site), sorted by score, narrowed to the genre.
        assertEquals(Arrays.asList("Le Club de Robotique", "Le Café des Chats"), titles(filtered));
        assertEquals(5, AppUtils.allAnime.size());
    }
}

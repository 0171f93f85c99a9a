/*
 * Robolectric tests for the two source pickers, Root and RootTV. Each test builds the activity,
 * reads or clicks rows of its 14-row list, then checks three things: which activity started, the
 * "ANIME-SOURCE" and "ANIME-SOURCE-NAME" values in the RootInfo preferences, and the static
 * AppUtils.animeSource. Favourite counts come from each source's own "<Name>_preferences"
 * FAVORITES string, whose titles are joined by SEPARATOR. Root works on threads that sleep between
 * steps, so every row click is followed by waitForNextActivity, which keeps draining the main
 * looper. waitForNextActivity and row are package-level so RussianSourceTest can reuse them.
 */
package ani.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RootTest
{
    /**
     * Separator between titles in a FAVORITES string, and the shown count is the number of pieces.
     * For example, "Naruto"+SEPARATOR+"Bleach" shows as 2, and a single title with no separator
     * shows as 1.
     */
    private static final String SEPARATOR = "\u201a\u2017\u201a";

    /**
     * Robolectric application that every test uses for preferences, permissions and system
     * services.
     */
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Granted by default; the permission test near the end denies it again so RootTV has a
        // reason to show its explanation dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AppUtils.animeSource is static and outlives a test; clearing it means a later assertion
        // of "id" can only come from the pick made in that test.
        AppUtils.animeSource = null;
    }

    /**
     * Preferences file holding the picked source code and its display name, read by several tests.
     */
    private SharedPreferences rootInfo()
    {
        return app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the activity starts another one (Root's threads sleep between steps). */
    static Intent waitForNextActivity(Activity activity) throws InterruptedException
    {
        // Up to 200 rounds of idling plus a 50 ms sleep, about ten seconds in all, before giving
        // up with null. Tests that expect nothing to open assert on that null, so they always
        // spend the full wait.
        for (int i = 0; i < 200; i++)
        {
            // Idling runs whatever the background threads have posted to the main thread since the
            // last round, so a start posted from there becomes visible to the next check.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric removes the intent from its queue when returning it, so each started
            // activity is seen once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
            {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a child of the list, so any
     * position can be checked even when the list has not laid it out.
     */
    static View row(ListView list, int position)
    {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsTheFourteenSourcesWithTheirFavouriteCounts()
    {
        // AnimeIndo gets two titles and AnimeOnline gets one; every other source has no FAVORITES
        // and must show 0.
        app.getSharedPreferences("AnimeIndo_preferences", Context.MODE_PRIVATE).edit()
                .putString("FAVORITES", "Naruto" + SEPARATOR + "Bleach").commit();
        app.getSharedPreferences("AnimeOnline_preferences", Context.MODE_PRIVATE).edit()
                .putString("FAVORITES", "One Piece").commit();

        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView list = root.findViewById(R.id.lstAnime);

        assertEquals(14, list.getAdapter().getCount());
        // No source is saved yet, so the launch layout is expected to stay hidden while the list
        // is shown.
        assertEquals(View.GONE, root.findViewById(R.id.layoutLaunch).getVisibility());
        // Row 5 is the Indonesian source with two favourites, row 2 is the one with a single
        // favourite, and row 0 has none.
        View id = row(list, 5);
        assertEquals("Anime Indonesia", ((TextView) id.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("2", ((TextView) id.findViewById(R.id.tvCount)).getText().toString());
        assertEquals("1", ((TextView) row(list, 2).findViewById(R.id.tvCount)).getText().toString());
        assertEquals("0", ((TextView) row(list, 0).findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void pickingASourceSavesItAndOpensItsMain() throws InterruptedException
    {
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView list = root.findViewById(R.id.lstAnime);

        // Picking row 5 must store the upper-case code "ID" and the display name, and set the
        // lower-case "id" in AppUtils.animeSource before the id Main opens.
        list.performItemClick(row(list, 5), 5, 0);
        Intent next = waitForNextActivity(root);

        assertNotNull(next);
        assertEquals(ani.appworld.id.activity.Main.class.getName(), next.getComponent().getClassName());
        assertEquals("ID", rootInfo().getString("ANIME-SOURCE", ""));
        assertEquals("Anime Indonesia", rootInfo().getString("ANIME-SOURCE-NAME", ""));
        assertEquals("id", AppUtils.animeSource);
    }

    @Test
    public void pickingWhileOfflineShowsTheDialogAndSavesNothing() throws InterruptedException
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default-network flag and the active network info are both cleared, so connectivity
        // reads as offline whichever of the two the activity checks.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView list = root.findViewById(R.id.lstAnime);

        list.performItemClick(row(list, 1), 1, 0);
        // Nothing opens within the full wait; the dialog and the still-empty preference then show
        // that the pick was refused.
        assertNull(waitForNextActivity(root));

        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", rootInfo().getString("ANIME-SOURCE", ""));
    }

    @Test
    public void aSavedSourceOpensByItselfOnTheNextStart() throws InterruptedException
    {
        // Stored source with an out-of-date name: startup must open the de Main with no click and
        // overwrite the name with the current one.
        rootInfo().edit().putString("ANIME-SOURCE", "DE").putString("ANIME-SOURCE-NAME", "old name").commit();

        Root root = Robolectric.buildActivity(Root.class).setup().get();
        Intent next = waitForNextActivity(root);

        assertNotNull(next);
        assertEquals(ani.appworld.de.activity.Main.class.getName(), next.getComponent().getClassName());
        assertEquals("Anime auf Deutsch", rootInfo().getString("ANIME-SOURCE-NAME", ""));
    }

    @Test
    public void theComingSoonRowIgnoresClicks() throws InterruptedException
    {
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView list = root.findViewById(R.id.lstAnime);
        // Row 13 is the last of the 14 and is drawn disabled. performItemClick still calls the
        // listener, so the test checks that the activity itself ignores this position.
        View zh = row(list, 13);

        assertFalse(zh.isEnabled());
        list.performItemClick(zh, 13, 0);

        assertNull(waitForNextActivity(root));
        assertEquals(View.GONE, root.findViewById(R.id.layoutLaunch).getVisibility());
        assertFalse(rootInfo().contains("ANIME-SOURCE"));
    }

    @Test
    public void rootTvListsAndOpensTheSameWay() throws InterruptedException
    {
        // Three titles for the Thai source, expected as "3" on row 9 of RootTV's list, which uses
        // its own view ids.
        app.getSharedPreferences("AnimeThai_preferences", Context.MODE_PRIVATE).edit()
                .putString("FAVORITES", "A" + SEPARATOR + "B" + SEPARATOR + "C").commit();
        RootTV tv = Robolectric.buildActivity(RootTV.class).setup().get();
        ListView list = tv.findViewById(R.id.sourceList);

        assertEquals(14, list.getAdapter().getCount());
        View th = row(list, 9);
        assertEquals("3", ((TextView) th.findViewById(R.id.sourceFav)).getText().toString());

        list.performItemClick(th, 9, 0);
        Intent next = waitForNextActivity(tv);

        assertNotNull(next);
        assertEquals(ani.appworld.th.activity.Main.class.getName(), next.getComponent().getClassName());
        assertEquals("TH", rootInfo().getString("ANIME-SOURCE", ""));
        // Only checks that some name was stored, not its text.
        assertTrue(rootInfo().getString("ANIME-SOURCE-NAME", "").length() > 0);
    }

    @Test
    public void rootTvPickingWhileOfflineShowsTheDialogAndSavesNothing() throws InterruptedException
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        RootTV tv = Robolectric.buildActivity(RootTV.class).setup().get();
        ListView list = tv.findViewById(R.id.sourceList);

        list.performItemClick(row(list, 1), 1, 0);
        assertNull(waitForNextActivity(tv));

        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", rootInfo().getString("ANIME-SOURCE", ""));
    }

    /** Backing out of the permission explanation still asks for the permission, so the start goes on. */
    @Test
    public void rootTvAsksForThePermissionWhenItsExplanationIsCancelled()
    {
        // The permission is denied and the package manager reports that a rationale should be
        // shown, so RootTV offers its explanation first. The rationale flag must be set on the
        // controller's activity before setup runs onCreate.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<RootTV> controller = Robolectric.buildActivity(RootTV.class);
        shadowOf(controller.get().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        RootTV tv = controller.setup().get();

        // Cancels the dialog, as a back press would, instead of pressing one of its buttons.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(shadowOf(tv).getLastRequestedPermission());
    }

    /** The skip decision of the update checks that read the status (AppUtils.isFinished) over each source's status words in stubs/site/data; tr's pages give none. */
    @Test
    public void theUpdateChecksSkipATitleItsSiteCallsFinishedAndFetchAnAiringOne()
    {
        // Each row gives a source code, then that site's finished word, then its airing word. The
        // code is passed as the assertion message, so a failure names the source.
        String[][] finishedThenAiring = {
                {"de", "Abgeschlossen", "Laufend"}, {"es", "Concluido", "En emisi\u00f3n"},
                {"fr", "Termin\u00e9", "En cours"}, {"id", "Completed", "Ongoing"}, {"it", "Finito", "In corso"},
                {"pl", "Completed", "Emitowane"}, {"pt", "Completo", "Em lan\u00e7amento"},
                {"ru", "\u0412\u044b\u0448\u0435\u043b", "\u041e\u043d\u0433\u043e\u0438\u043d\u0433"},
                {"th", "\u0e08\u0e1a\u0e41\u0e25\u0e49\u0e27", "\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e08\u0e1a"},
                {"vi", "Ho\u00e0n th\u00e0nh", "\u0110ang chi\u1ebfu"}};
        for (String[] words : finishedThenAiring)
        {
            assertTrue(words[0], AppUtils.isFinished(words[1]));
            assertFalse(words[0], AppUtils.isFinished(words[2]));
        }
    }
}

/*
 * Robolectric tests that drive the German source's activities and services against a local
 * SiteServer, and a SyncServer where sync is tested. They cover browsing and drawer filters,
 * sorting, search, the detail and player screens, favourites and follow lists, settings, sync,
 * cleaning and new-episode notifications. setUp starts the site on a free port, points
 * AppUtils.siteServerUrl at it, selects "DE" in the RootInfo preferences and clears
 * AppUtils.cookieMap. tearDown stops whatever servers ran and puts AppUtils back. Waiting and
 * reading rows go through IndonesianSourceTest's static helpers, which idle the main looper and
 * lay out lists so their rows exist.
 */
package ani.appworld;

import static org.junit.Assert.assertNotSame;
import android.webkit.RenderProcessGoneDetail;
import static ani.appworld.IndonesianSourceTest.scrolledToEnd;
import static ani.appworld.IndonesianSourceTest.rowWithIcon;
import static ani.appworld.IndonesianSourceTest.titles;
import static ani.appworld.IndonesianSourceTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ani.appworld.de.activity.Detail;
import ani.appworld.de.activity.Episode;
import ani.appworld.de.activity.Main;
import ani.appworld.de.activity.Search;
import ani.appworld.de.activity.SettingFragment;
import ani.appworld.de.common.AnimeUpdateService;
import ani.appworld.de.notifications.AnimeJobService;
import ani.appworld.de.notifications.NotificationIntentService;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.EpisodesHolder;
import ani.appworld.module.SettingHolder;
import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.NotificationScheduler2;
import site.SiteServer;
import sync.SyncServer;

/** The German source's jobs, from its Main, on the stand-in site (stubs/site/data/de.json). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class GermanSourceTest
{
    /**
     * The Robolectric application, taken anew in each setUp; preferences, permissions and system
     * services are all reached through it.
     */
    private Application app;
    /**
     * The local site, started in setUp and stopped in tearDown; tests also read its recorded
     * requests and call releaseUpcoming on it.
     */
    private SiteServer site;
    /**
     * Set only by the sync test. tearDown checks it for null, so tests that never start a sync
     * server skip that part of the teardown.
     */
    private SyncServer sync;
    /**
     * The AppUtils.syncServerUrl in force before the sync test replaced it, so tearDown can put it
     * back.
     */
    private String syncUrl;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so code that checks this permission finds it
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 lets the system pick a free port; site.url() then gives the address actually
        // bound.
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        // commit() writes synchronously, so the activities built later in the test already read
        // "DE" as the chosen source.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "DE").commit();
        AppUtils.animeSource = "de";
        // The cookie map is static and outlives a single test, so clearing it here keeps one
        // test's cookies out of the next.
        AppUtils.cookieMap.clear();
    }

    @After
    public void tearDown()
    {
        site.stop();
        // AppUtils.siteServerUrl is static, so it is reset here to keep the stopped server's
        // address out of later tests.
        AppUtils.siteServerUrl = null;
        if (sync != null)
        {
            sync.stop();
            // Restores the URL saved before the sync test changed it; tests that never set sync
            // leave AppUtils.syncServerUrl untouched.
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    private static Main started(Intent intent) throws InterruptedException
    {
        // setup() runs Main through create, start and resume. The first screen is attached later,
        // so the wait below polls until R.id.container holds a fragment. waitUntil returns quietly
        // after its time limit, so a Main that never attaches a fragment is still returned.
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    private static Main mainShowing(int drawerRow) throws InterruptedException
    {
        // Waits for the first screen before clicking, so the drawer's own fragment replaces an
        // attached one instead of racing it.
        Main main = started(new Intent());
        main.onDrawerItemClick(drawerRow);
        // The drawer click queues work on the main looper; idling runs it, so the chosen screen is
        // attached before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static RecyclerView list(Main main)
    {
        // Looked up on each call rather than kept, so callers always read the view that Main
        // currently holds under this id.
        return main.findViewById(R.id.recyclerView);
    }

    /** A stand-in anime by title and slug, with its page URL. */
    private static AnimeModel anime(String title, String slug)
    {
        // Only the title and the page URL are set; the loadDetail calls and the screens tested
        // here fill in genres and episodes from the site page. The slug picks which page is
        // served, e.g. "de-eisenfaust" is requested as .../anime/de-eisenfaust.
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        anime.url = "https://www.anime-loads.org/anime/" + slug;
        return anime;
    }

    private ListStore lists()
    {
        // A new ListStore on each call, all over the same "AnimeGerman_preferences" file, where
        // the tests keep the FAVORITES, FOLLOW and DOWNLOAD lists.
        return new ListStore(app, "AnimeGerman_preferences");
    }

    /** Picks an item of Main's menu (the list menu too while Favorites or Follow is shown), as a tap would. */
    private static void pick(Main main, int id)
    {
        // A MenuBuilder filled by Main's own onCreateOptionsMenu holds the same items a real
        // options menu would. findItem returns null for an id that menu does not contain.
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        // Dispatching through onMenuItemSelected with FEATURE_OPTIONS_PANEL follows the same path
        // a tap in the options panel takes.
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    @Test
    public void browseShowsTheSitePagesAndTheDrawerFiltersNarrowThem() throws Exception
    {
        // The default screen is the site's browse list, loaded page by page from the local site.
        Main main = started(new Intent());
        waitUntil(() -> titles(list(main)).size() >= 10);
        List<String> first = titles(list(main));
        // The first page shows exactly ten titles. The wait asks for at least ten, so an eleventh
        // title would fail this assertion.
        assertEquals(10, first.size());
        assertEquals("Die kleine Bäckerei", first.get(0));

        // Faking the end of a scroll asks the list for its next page. The second page adds two
        // titles, for twelve in all, and the first page's titles are kept.
        scrolledToEnd(list(main));
        waitUntil(() -> titles(list(main)).size() >= 12);
        assertEquals(12, titles(list(main)).size());
        assertTrue(titles(list(main)).containsAll(first));

        int statuses = NotificationScheduler2.statusNames.length;
        int comedy = Arrays.asList(NotificationScheduler2.genreNames).indexOf("Comedy");
        // Drawer rows run as follows: the sections, one more row, the status rows, then the genre
        // rows. With, say, four sections, three statuses and Comedy at genre index 2, the row
        // picked is 4 + 1 + 3 + 2 = 10.
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + statuses + comedy);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> titles(list(main)).size() == 4);
        assertEquals("Comedy", main.getTitle().toString());
        // A TreeSet drops repeats and sorts, so the check does not depend on the order or on
        // repeated rows of the filtered list.
        assertEquals(Arrays.asList("Die kleine Bäckerei", "Drachenpost", "Kirschblütensommer", "Nordlicht-Akademie"),
                new ArrayList<>(new java.util.TreeSet<>(titles(list(main)))));

        // SECTIONS.length + 1 is the first status row, which the title check below shows is
        // "Laufend". Two of the four Comedy titles also carry this status.
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> titles(list(main)).size() == 2);
        assertEquals("Laufend", main.getTitle().toString());
        assertEquals(new java.util.HashSet<>(Arrays.asList("Die kleine Bäckerei", "Drachenpost")), new java.util.HashSet<>(titles(list(main))));
    }

    @Test
    public void aHomeListLeftWhileItsPageWontLoadStopsPollingForIt() throws Exception
    {
        // With the site stopped before Main starts, the home page never loads and a thread is left
        // waiting in HtmlSource.waitForContent.
        site.stop();
        Main main = started(new Intent());
        waitUntil(() -> pageWaiter() != null);
        // The waiter is captured before the screen changes, so its CPU time can still be read
        // after the home list is left.
        Thread loader = pageWaiter();

        // Row 1 replaces the home list, which cancels the home list's pending page load.
        main.onDrawerItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // getThreadCpuTime reports nanoseconds of CPU time. The check below allows under
        // 200,000,000 ns, i.e. 0.2 s, over a 1 s sleep.
        long before = threads.getThreadCpuTime(loader.getId());
        Thread.sleep(1000);
        // The cancelled load may still wait, but idly: a loop that polls again at once takes most of a core.
        assertTrue(threads.getThreadCpuTime(loader.getId()) - before < 200_000_000L);
    }

    /** The thread that waits in HtmlSource for a page's content, if one does. */
    private static Thread pageWaiter()
    {
        // Scans the stack of every live thread for a frame in HtmlSource.waitForContent. Returns
        // the first match or null; the map has no set order, so with several waiters any one of
        // them may be returned.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> Arrays.stream(thread.getValue()).anyMatch(frame ->
                frame.getClassName().equals(HtmlSource.class.getName()) && frame.getMethodName().equals("waitForContent")))
                .map(java.util.Map.Entry::getKey).findFirst().orElse(null);
    }

    @Test
    public void theSortChosenInMainOrdersTheSiteList() throws Exception
    {
        Main main = started(new Intent());
        waitUntil(() -> titles(list(main)).size() >= 10);
        // Opens Main's sort dialog. Clicking item 1 below stands for choosing the second sort
        // value.
        pick(main, R.id.m_sort);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The list may still show the unsorted page for a while, so the wait also asks for the
        // expected first title, which shows the re-sorted page has arrived.
        waitUntil(() -> titles(list(main)).size() >= 10 && titles(list(main)).get(0).equals("Die kleine Bäckerei"));

        // The chosen index is stored under ANIME_SORT in AnimeGermanInfo, as 1 for the second
        // item.
        assertEquals(1, app.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).getInt("ANIME_SORT", 0));
        List<String> sorted = new ArrayList<>(titles(list(main)));
        List<String> expected = new ArrayList<>(sorted);
        java.util.Collections.sort(expected);
        assertEquals(expected, sorted);
        // The request that loaded the list carried the site value at the same index of
        // NotificationScheduler2.sortValues, e.g. sortValues[1] for item 1.
        assertTrue(site.requests().stream().anyMatch(r -> r.contains("sort=" + NotificationScheduler2.sortValues[1])));
    }

    @Test
    public void searchFillsTheListFromTheSiteSearch() throws InterruptedException
    {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        // Calls the query callback directly instead of typing. The site's search for "stern"
        // answers with one title.
        search.onQueryTextChange("stern");
        waitUntil(() -> titles(list).size() == 1);

        assertEquals(Arrays.asList("Sternenwacht"), titles(list));
        // A click on a result sets AppUtils.currentAnime and starts Detail; both results are
        // checked below.
        list.getChildAt(0).performClick();
        assertEquals(Detail.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Sternenwacht", AppUtils.currentAnime.title);
    }

    @Test
    public void detailShowsTheAnimeAndAnEpisodePlaysIsMarkedWatchedAndShownAsLast() throws InterruptedException
    {
        // Detail reads the anime to show from the static AppUtils.currentAnime, so it is set
        // before the activity is built.
        AppUtils.currentAnime = anime("Eisenfaust", "de-eisenfaust");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        // The wait goes through the repository rather than the view, because the episodes are
        // saved there once the page is read; idling then lets the screen bind them.
        waitUntil(() -> AnimeRepository.load("Eisenfaust").episodes.size() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView episodes = detail.findViewById(R.id.listDeEpisode);

        assertEquals("Eisenfaust", ((TextView) detail.findViewById(R.id.txtDeTitle)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.txtDeInfo)).getText().toString().contains("Laufend"));
        // Called only to measure and lay out the episode list, so that
        // findViewHolderForAdapterPosition below finds a bound holder.
        titles(episodes);
        assertEquals(3, episodes.getAdapter().getItemCount());

        ((EpisodesHolder) episodes.findViewHolderForAdapterPosition(1)).contentLayout.performClick();
        // A click on adapter position 1, the second row, starts Episode with an intent that is
        // then replayed into a real Episode.
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Episode.class.getName(), play.getComponent().getClassName());
        Episode episode = Robolectric.buildActivity(Episode.class, play).setup().get();
        // Playback is under way once the media for episode 2 is requested, which shows position 1
        // maps to episode number 2.
        waitUntil(() -> site.requests().stream().anyMatch(r -> r.startsWith("media/de-eisenfaust/2/")));

        assertTrue(site.requests().contains("www.anime-loads.org/anime/de-eisenfaust/episode/2"));
        assertTrue(site.requests().stream().anyMatch(r -> r.startsWith("media/de-eisenfaust/2/")));
        // AnimeGermanInfo keeps the last watched episode's title under the anime's title as key.
        assertEquals("Episode 2", app.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).getString("Eisenfaust", ""));
        assertTrue(AnimeRepository.load("Eisenfaust").episodes.get(1).watched);
        episode.finish();

        // A fresh Detail, still reading AppUtils.currentAnime, shows the stored last episode
        // behind the "Zuletzt gesehen: " prefix.
        Detail again = Robolectric.buildActivity(Detail.class).setup().get();
        assertEquals("Zuletzt gesehen: Episode 2", ((TextView) again.findViewById(R.id.txtDeLast)).getText().toString());
    }

    @Test
    public void thePlayerStartedWithoutAHandedOverAnimePlaysTheStoredOne() throws InterruptedException
    {
        AnimeModel anime = anime("Eisenfaust", "de-eisenfaust");
        // loadDetail fetches the anime's page and fills its episodes, returning true on success;
        // it runs on the test thread here.
        assertTrue(NotificationScheduler2.getInstance().loadDetail(anime));
        AnimeRepository.save(anime);
        // With no current anime the player has to load the anime named by the "AnimeName" extra
        // from the repository.
        AppUtils.currentAnime = null;

        Robolectric.buildActivity(Episode.class, new Intent(app, Episode.class)
                .putExtra("iPosEpisode", 1).putExtra("AnimeName", "Eisenfaust")).setup();
        waitUntil(() -> site.requests().stream().anyMatch(r -> r.startsWith("media/de-eisenfaust/2/")));
        // The stored last-watched title equals episode position 1's title, which proves that the
        // stored anime was the one played.
        assertEquals(anime.episodes.get(1).title, app.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).getString("Eisenfaust", ""));
    }

    @Test
    public void anEpisodeSwitchedToInThePlayerStaysWhenThePlayerIsRecreated() throws InterruptedException
    {
        AnimeModel anime = anime("Eisenfaust", "de-eisenfaust");
        assertTrue(NotificationScheduler2.getInstance().loadDetail(anime));
        AnimeRepository.save(anime);
        AppUtils.currentAnime = anime;
        ActivityController<Episode> player = Robolectric.buildActivity(Episode.class, new Intent(app, Episode.class)
                .putExtra("iPosEpisode", 1).putExtra("AnimeName", "Eisenfaust")).setup();
        waitUntil(() -> site.requests().stream().anyMatch(r -> r.startsWith("media/de-eisenfaust/2/")));

        // Next moves to the episode whose media is under /3/. The assertions below expect
        // episodes.get(0)'s title, so position 0 holds episode 3 and the list runs newest first.
        player.get().findViewById(R.id.btnExoNext2).performClick();
        waitUntil(() -> site.requests().stream().anyMatch(r -> r.startsWith("media/de-eisenfaust/3/")));
        // recreate() destroys the player and builds it again, as a configuration change would. The
        // player must then keep the episode reached with Next, not the one in the launch intent.
        player.recreate();

        assertEquals(anime.episodes.get(0).title, app.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).getString("Eisenfaust", ""));
        // The button reads current over total, here 3 of 3 episodes.
        assertEquals("3/3", ((TextView) player.get().findViewById(R.id.btnEpisode)).getText().toString());
    }

    @Test
    public void aSortPickedWhileTheSettingsAreShownLeavesTheSettingsShown() throws InterruptedException
    {
        // Drawer row 3 shows SettingFragment, as the assertion below confirms.
        Main main = mainShowing(3);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingFragment);
        pick(main, R.id.m_sort);
        // Picks the second sort, as in the sort test above. Here it must leave the settings screen
        // in place instead of swapping in a browse list.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingFragment);
    }

    @Test
    public void favouritesAndFollowAreToggledInDetailListedInMainAndCountedByRoot() throws InterruptedException
    {
        AppUtils.currentAnime = anime("Mondsee", "de-mondsee");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        // The same Detail toggles both lists for Mondsee. A second Detail, built after
        // currentAnime changes, adds only Drachenpost to favourites.
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        shadowOf(detail).clickMenuItem(R.id.action_follow);
        AppUtils.currentAnime = anime("Drachenpost", "de-drachenpost");
        shadowOf(Robolectric.buildActivity(Detail.class).setup().get()).clickMenuItem(R.id.action_favorites);
        // The expected order puts Drachenpost first, although Mondsee was added first.
        assertEquals(Arrays.asList("Drachenpost", "Mondsee"), lists().getList("FAVORITES"));
        assertEquals(Arrays.asList("Mondsee"), lists().getList("FOLLOW"));

        // OTHER_SORT is read by the favourites and follow screens; it is set to 1 before they are
        // shown.
        app.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).edit().putInt("OTHER_SORT", 1).commit();
        // Row 1 lists the favourites and row 2 the follow list. Each is a fresh Main, so neither
        // screen depends on the other.
        Main main = mainShowing(1);
        waitUntil(() -> titles(list(main)).size() >= 2);
        assertEquals(Arrays.asList("Drachenpost", "Mondsee"), titles(list(main)));
        Main follow = mainShowing(2);
        waitUntil(() -> titles(list(follow)).size() >= 1);
        assertEquals(Arrays.asList("Mondsee"), titles(list(follow)));

        // Removing the chosen source lets Root start without one, the same state the change-source
        // flow in settings leaves behind.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        // Row 1 of Root's source list is the German source; its count of 2 matches the two
        // favourites added above.
        assertEquals("2", ((TextView) RootTest.row(sources, 1).findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void theFollowMenuShowsUpdatesOnlyAndDeletesTickedTitles() throws InterruptedException
    {
        List<String> followed = Arrays.asList("Eisenfaust", "Mondsee", "Stahlherz");
        // Three titles are followed, but only Mondsee is saved with fetched set to true.
        lists().putList("FOLLOW", new ArrayList<>(followed));
        for (String title : followed)
        {
            AnimeModel anime = anime(title, "x");
            anime.fetched = title.equals("Mondsee");
            AnimeRepository.save(anime);
        }
        Main main = mainShowing(2);
        waitUntil(() -> titles(list(main)).size() >= 3);

        // The first pick narrows the list to fetched titles only, leaving Mondsee; the second pick
        // brings all three back.
        pick(main, R.id.m_all_anime);
        waitUntil(() -> titles(list(main)).size() == 1);
        assertEquals(Arrays.asList("Mondsee"), titles(list(main)));
        pick(main, R.id.m_all_anime);
        waitUntil(() -> titles(list(main)).size() == 3);

        // Edit mode turns row clicks into ticks. The titles call lays the list out so child 2, the
        // third row, exists to be clicked.
        pick(main, R.id.m_edit);
        titles(list(main));
        list(main).getChildAt(2).performClick();
        pick(main, R.id.m_edit_delete);
        // The delete acts only on the ticked title, so two rows remain; the FOLLOW list is
        // rewritten without it and DataChanged is set in AnimeGermanInfo.
        waitUntil(() -> titles(list(main)).size() == 2);
        assertEquals(Arrays.asList("Eisenfaust", "Mondsee"), lists().getList("FOLLOW"));
        assertTrue(app.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).getBoolean("DataChanged", false));
    }

    @Test
    public void theCleanOptionNamedFavouritesEmptiesTheFavouritesAndKeepsTheFollowList() throws InterruptedException
    {
        lists().putList("FAVORITES", new ArrayList<>(Arrays.asList("Stahlherz")));
        lists().putList("FOLLOW", new ArrayList<>(Arrays.asList("Stahlherz")));

        Main main = mainShowing(3);
        // The cache row opens a dialog of cleaning choices; its entries are read from the dialog's
        // adapter.
        rowWithIcon(main.findViewById(R.id.recycler_gchooser), R.drawable.ic_cache).itemView.performClick();
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        int favourites = 0;
        while (!options.getAdapter().getItem(favourites).toString().equals("Favoriten löschen")) favourites++;
        options.performItemClick(null, favourites, favourites);
        // Cleaning runs off the test thread, so the wait polls the stored list until it is empty;
        // FOLLOW must still hold the same title.
        waitUntil(() -> lists().getList("FAVORITES").isEmpty());

        assertEquals(Arrays.asList("Stahlherz"), lists().getList("FOLLOW"));
    }

    @Test
    public void theSharedWebViewIsReplacedOnceItsRendererIsGone()
    {
        MyWebView gone = MyWebView.getSharedWebView();
        // Calls the WebViewClient's onRenderProcessGone directly, with a detail that reports no
        // crash and priority 0.
        shadowOf(gone).getWebViewClient().onRenderProcessGone(gone, new RenderProcessGoneDetail()
        {
            @Override
            public boolean didCrash()
            {
                return false;
            }

            @Override
            public int rendererPriorityAtExit()
            {
                return 0;
            }
        });

        // After the callback, getSharedWebView must hand out a new instance instead of the one
        // whose renderer is gone.
        assertNotSame(gone, MyWebView.getSharedWebView());
    }

    @Test
    public void settingsSwitchNotificationsSignInStopsAtGoogleRemoveAdsStaysUnpaidAndChangeSourceGoesToRoot() throws InterruptedException
    {
        Main main = mainShowing(3);
        RecyclerView rows = main.findViewById(R.id.recycler_gchooser);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        SettingHolder notifications = rowWithIcon(rows, R.drawable.ic_enable_notifications);
        // Turning the switch off leaves no pending job; turning it on again enables notifications
        // and schedules AnimeJobService.
        notifications.switchButton.setChecked(false);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        notifications.switchButton.setChecked(true);
        assertTrue(AppUtils.getInstance().isNotificationEnabled(main));
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // Sign-in starts Play services' sign-in activity for a result; the test stops at that
        // intent.
        main.findViewById(R.id.layoutLogin).performClick();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // No purchase is possible in the test environment, so ads stay on and a toast reports it.
        rowWithIcon(rows, R.drawable.ic_subscribe).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdManager.adsRemoved);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Purchase is not available right now"));

        // The change-source row asks for confirmation. The positive button clears ANIME-SOURCE in
        // RootInfo and starts Root.
        rowWithIcon(rows, R.drawable.ic_animeindo).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncMergesTheServerBackupWithTheLocalListsAndUploadsTheResult() throws Exception
    {
        // Started on a free port; the URL in force before is kept in syncUrl for tearDown.
        sync = SyncServer.start(0);
        syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        String email = "leser@example.com";
        app.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
        lists().putList("FAVORITES", new ArrayList<>(Arrays.asList("Mondsee")));
        // The server's backup holds Mondsee, while the local favourites are then changed to
        // Stahlherz only.
        assertTrue(AppUtils.uploadBackup("AnimeGerman", email));
        lists().putList("FAVORITES", new ArrayList<>(Arrays.asList("Stahlherz")));

        Main main = mainShowing(3);
        main.findViewById(R.id.btnSync).performClick();
        // The server copy gains the local title only after the sync has merged and uploaded, so
        // this wait marks the sync's end.
        waitUntil(() -> String.valueOf(sync.stored("AnimeGerman", email).get("FAVORITES")).contains("Stahlherz"));

        String uploaded = String.valueOf(sync.stored("AnimeGerman", email).get("FAVORITES"));
        // Both the uploaded list and the local list end up holding both titles, the server's and
        // the local one.
        assertTrue(uploaded.contains("Mondsee") && uploaded.contains("Stahlherz"));
        assertTrue(lists().getList("FAVORITES").containsAll(Arrays.asList("Mondsee", "Stahlherz")));
    }

    @Test
    public void aNewEpisodeOfAFollowedTitlePostsTheNotificationThatOpensMain() throws Exception
    {
        lists().putList("FOLLOW", new ArrayList<>(Arrays.asList("Sternenwacht", "Eisenfaust")));
        for (AnimeModel anime : Arrays.asList(anime("Sternenwacht", "de-sternenwacht"), anime("Eisenfaust", "de-eisenfaust")))
        {
            // Details are loaded and saved before release, so the first check below finds nothing
            // new and posts nothing.
            assertTrue(NotificationScheduler2.getInstance().loadDetail(anime));
            AnimeRepository.save(anime);
        }
        AppUtils.getInstance().setNotificationsEnabled(app, true);
        Robolectric.buildIntentService(NotificationIntentService.class, NotificationIntentService.getStartIntent(app)).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // releaseUpcoming publishes the site's held-back episodes; from here on Sternenwacht has a
        // new episode.
        site.releaseUpcoming();
        // onStartJob is called with a null JobParameters. It schedules AnimeJobService again and
        // starts NotificationIntentService, whose intent is taken and handled by hand below.
        Robolectric.buildService(AnimeJobService.class).create().get().onStartJob(null);
        Intent check = shadowOf(app).getNextStartedService();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationIntentService.class, check).create().handleIntent();

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Only one notification is posted, naming Sternenwacht; Eisenfaust gets none, and the
        // title is then marked fetched in the repository.
        assertEquals(1, posted.size());
        assertEquals("Sternenwacht", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(AnimeRepository.load("Sternenwacht").fetched);
        // The content intent must open Main with Notification-Flag set to true.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));
    }

    @Test
    public void cleanDownloadsResetsTheStateTheEpisodeRowsShow() throws InterruptedException
    {
        AnimeModel anime = anime("Stahlherz", "de-stahlherz");
        assertTrue(NotificationScheduler2.getInstance().loadDetail(anime));
        // Marks the first episode with downloadState 2 and downloaded bytes, and flags the anime
        // as downloaded, so the cleaning has state to reset.
        anime.episodes.get(0).downloadState = 2;
        anime.episodes.get(0).downloadedBytes = 1000;
        anime.downloaded = true;
        AnimeRepository.save(anime);
        lists().putList("DOWNLOAD", new ArrayList<>(Arrays.asList("Stahlherz")));

        Main main = mainShowing(3);
        rowWithIcon(main.findViewById(R.id.recycler_gchooser), R.drawable.ic_cache).itemView.performClick();
        // Item 1 of the cache dialog is the downloads choice. It resets the episode's
        // downloadState to 0 and clears the anime's downloaded flag.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> AnimeRepository.load("Stahlherz").episodes.get(0).downloadState == 0);

        assertEquals(0, AnimeRepository.load("Stahlherz").episodes.get(0).downloadState);
        assertFalse(AnimeRepository.load("Stahlherz").downloaded);
    }

    @Test
    public void aNewEpisodeTheUpdateServiceReadFirstIsStillAnnouncedByTheNotification() throws Exception
    {
        ArrayList<String> follow = new ArrayList<>(Arrays.asList("Sternenwacht"));
        lists().putList("FOLLOW", follow);
        AnimeModel anime = anime("Sternenwacht", "de-sternenwacht");
        assertTrue(NotificationScheduler2.getInstance().loadDetail(anime));
        AnimeRepository.save(anime);
        // Released before the update service runs, so it is AnimeUpdateService that first sees the
        // new episode.
        site.releaseUpcoming();

        Intent update = new Intent(app, AnimeUpdateService.class)
                .putStringArrayListExtra("FAVORITES", new ArrayList<>())
                .putStringArrayListExtra("FOLLOW", follow);
        // AnimeUpdateService reads the two lists from the intent extras; after it runs, the anime
        // is already marked fetched.
        Robolectric.buildIntentService(AnimeUpdateService.class, update).create().handleIntent();
        assertTrue(AnimeRepository.load("Sternenwacht").fetched);
        // The notification service runs after the title was already marked fetched, and must still
        // post for it.
        Robolectric.buildIntentService(NotificationIntentService.class, NotificationIntentService.getStartIntent(app)).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Sternenwacht", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}

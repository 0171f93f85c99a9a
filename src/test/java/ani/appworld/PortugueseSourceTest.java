/*
 * Robolectric tests that drive the Portuguese source's activities, fragments and services against
 * a local SiteServer, and in the sync tests a SyncServer. setUp starts the site server on a free
 * port, points AppUtils at it, stores PT as the chosen source and clears the static genre and
 * search fields; tearDown stops the servers and restores the sync URL. Helpers build AnimeModel
 * values under HOST, open Main through Root or straight onto a drawer row, and open Detail once
 * its details are read. Tests check results through views, site.requests(), the ListStore lists,
 * AnimeRepository and the shadowed notification and job services. AppUtils statics are shared by
 * every test, so each test relies on setUp resetting them.
 */
package ani.appworld;

import java.util.concurrent.CountDownLatch;
import org.robolectric.android.controller.ActivityController;
import static ani.appworld.IndonesianSourceTest.scrolledToEnd;
import static ani.appworld.IndonesianSourceTest.rowWithIcon;
import static ani.appworld.IndonesianSourceTest.titles;
import static ani.appworld.IndonesianSourceTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ani.appworld.module.AnimeModel;
import ani.appworld.module.SettingHolder;
import ani.appworld.pt.activity.Detail;
import ani.appworld.pt.activity.Episode;
import ani.appworld.pt.activity.Main;
import ani.appworld.pt.activity.Search;
import ani.appworld.pt.common.AnimeUpdateService;
import ani.appworld.pt.notifications.AnimeJobService;
import ani.appworld.pt.notifications.NotificationIntentService;
import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.SourceFinder;
import site.SiteServer;
import sync.SyncServer;

/** The Portuguese (Brazil) source's jobs, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class PortugueseSourceTest
{
    /**
     * Requests the site receives are recorded as this host plus the path, e.g. HOST + "/page/2",
     * even though AppUtils.siteServerUrl sends them to the local server.
     */
    private static final String HOST = "animesbrasil.example";
    private Application app;
    private SiteServer site;
    /**
     * Set only by tests that need a reachable sync server; tearDown uses a non-null value to know
     * it must stop it and put the saved URL back.
     */
    private SyncServer sync;
    /**
     * The AppUtils.syncServerUrl in force before a test replaced it, restored in tearDown.
     */
    private String syncUrl;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Code that checks WRITE_EXTERNAL_STORAGE sees it granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 lets the system choose a free port; url() then reports the address actually
        // bound.
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        // commit() writes synchronously, so the source is stored before any activity built
        // afterwards reads RootInfo.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "PT").commit();
        AppUtils.animeSource = "pt";
        // These statics outlive a test; a category picked or a search submitted earlier would
        // otherwise narrow the next test's home list.
        AppUtils.genreFilter = "";
        AppUtils.searchQuery = "";
    }

    @After
    public void tearDown()
    {
        site.stop();
        // Cleared so no later code can reach a stopped server through this URL.
        AppUtils.siteServerUrl = null;
        // Only the sync tests assign sync; the unreachable-server test keeps its server in a local
        // variable and restores the URL itself.
        if (sync != null)
        {
            sync.stop();
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    /**
     * Fills in only the title and the URL, which ends in /anime/ plus the slug; e.g. slug
     * pt-padaria-da-lua gives the URL the search test expects after tapping that title.
     */
    private static AnimeModel anime(String title, String slug)
    {
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        anime.url = "https://" + HOST + "/anime/" + slug;
        return anime;
    }

    private static ListStore lists()
    {
        // A fresh ListStore over the preference file holding this source's FAVORITES and FOLLOW
        // lists, so each call reads what the app last wrote.
        return new ListStore(RuntimeEnvironment.getApplication(), "AnimeBrasil_preferences");
    }

    /** Main as Root opens it when "Brasil Anime" is picked, once its first screen is attached. */
    private Main pickedInRoot() throws InterruptedException
    {
        // setUp stored PT; removing it leaves Root with no remembered source, so the test can pick
        // one from its list.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        // The same position is used to fetch the row view and as the click position; the id passed
        // is 0.
        sources.performItemClick(RootTest.row(sources, 8), 8, 0);
        // The Intent Root starts is reused to build Main, so Main receives whatever extras Root
        // put on it.
        Intent opens = RootTest.waitForNextActivity(root);
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, opens).setup().get();
        // setup() returns before the first fragment is attached, so the test polls until the
        // container holds one.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    /**
     * Builds Main without an Intent and switches to a drawer row; in these tests row 0 is the home
     * list, 1 favourites, 2 follow and 3 settings.
     */
    private static Main mainShowing(int drawerRow) throws InterruptedException
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        main.onDrawerItemClick(drawerRow);
        // Runs the fragment transaction the drawer click posted, so the new screen's views can be
        // found right away.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Detail of a site anime, once its episodes are read. */
    private static Detail detailOf(String title, String slug) throws InterruptedException
    {
        // Detail takes the anime to show from this static field; tapping a search result sets the
        // same field before Detail starts.
        AppUtils.currentAnime = anime(title, slug);
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView rows = detail.findViewById(R.id.lstDetail);
        // Genres appear only once the anime's page has been read, so a non-empty genre field means
        // the episode rows are ready too.
        waitUntil(() -> ((TextView) detail.findViewById(R.id.txtGenres)).length() > 0);
        // Called with its result unused, as the other tests do before reading rows by position.
        titles(rows);
        return detail;
    }

    @Test
    public void rootOpensTheHomePagesAndACategoryNarrowsThem() throws Exception
    {
        Main main = pickedInRoot();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The home list first holds the three titles of page one.
        waitUntil(() -> titles(list).size() >= 3);
        assertEquals(Arrays.asList("Guardiões do Cerrado", "Capoeira Estelar", "Robô do Sertão"), titles(list));

        // Scrolling to the end makes the list ask for the next page; the two more titles and the
        // recorded /page/2 request confirm it.
        scrolledToEnd(list);
        waitUntil(() -> titles(list).size() >= 5);
        assertEquals(5, titles(list).size());
        assertTrue(site.requests().contains(HOST + "/page/2"));

        // indexOf returns -1 if genreNames lacks this name, which would click a row outside the
        // genres.
        int comedy = Arrays.asList(SourceFinder.genreNames).indexOf("Comédia");
        // Genre rows start one past the last section row, in the order of SourceFinder.genreNames.
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + comedy);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView filtered = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(filtered).size() >= 2);
        assertEquals("Comédia", main.getTitle().toString());
        assertEquals(Arrays.asList("Padaria da Lua", "Robô do Sertão"), titles(filtered));
    }

    @Test
    public void searchListsTheSiteResultsAndARowOpensDetail() throws InterruptedException
    {
        Main main = mainShowing(0);
        shadowOf(main).clickMenuItem(R.id.action_search);
        // Main starts Search for a result, so the Intent is taken from the for-result queue, not
        // the plain started-activity queue.
        Intent opens = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Search.class.getName(), opens.getComponent().getClassName());

        Search search = Robolectric.buildActivity(Search.class, opens).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        // Typing filters on each change without submitting; "lua" matches one title.
        search.onQueryTextChange("lua");
        // Waits for exactly one row, so a list still showing unfiltered results does not pass.
        waitUntil(() -> titles(list).size() == 1);
        assertEquals(Arrays.asList("Padaria da Lua"), titles(list));
        list.getChildAt(0).performClick();
        assertEquals(Detail.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertEquals("https://" + HOST + "/anime/pt-padaria-da-lua", AppUtils.currentAnime.url);

        // Submitted, the text goes back to Main, whose home list pages through the site's search.
        search.onQueryTextSubmit("capoeira");
        // The result carries no data, so Main must get the submitted text from shared state rather
        // than the Intent.
        shadowOf(main).receiveResult(opens, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView home = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(home).size() >= 1);
        assertEquals(Arrays.asList("Capoeira Estelar"), titles(home));
        // The submitted query reaches the site as its search path.
        assertTrue(site.requests().contains(HOST + "/?s=capoeira"));
    }

    @Test
    public void detailShowsTheAnimeAndAnEpisodePlaysAndIsRememberedThere() throws InterruptedException
    {
        Detail detail = detailOf("Guardiões do Cerrado", "pt-guardioes-do-cerrado");
        assertEquals("Guardiões do Cerrado", ((TextView) detail.findViewById(R.id.txtAnime)).getText().toString());
        // Several genres are shown joined with a comma and a space.
        assertEquals("Ação, Aventura", ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());
        RecyclerView rows = detail.findViewById(R.id.lstDetail);
        assertEquals(3, rows.getAdapter().getItemCount());

        // Position 1 is the second episode, which is why the video request ends in ep-2 and the
        // media path holds /2/.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Episode.class.getName(), play.getComponent().getClassName());
        Episode episode = Robolectric.buildActivity(Episode.class, play).setup().get();
        StyledPlayerView player = episode.findViewById(R.id.playerView);
        waitUntil(() -> player.getPlayer() != null);

        assertTrue(site.requests().contains(HOST + "/video/pt-guardioes-do-cerrado-ep-2"));
        assertTrue(player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/media/pt-guardioes-do-cerrado/2/1.mp4"));
        // Episode index 1 in the repository matches list position 1, so playing marks that one
        // episode watched.
        assertTrue(AnimeRepository.loadAnime("Guardiões do Cerrado").episodes.get(1).watched);
        episode.finish();

        // A new Detail reads the watched flag back from the repository rather than from the closed
        // activity.
        Detail again = detailOf("Guardiões do Cerrado", "pt-guardioes-do-cerrado");
        RecyclerView marked = again.findViewById(R.id.lstDetail);
        titles(marked);
        // The casts assume each row's background is a ColorDrawable; watched rows are light gray,
        // others transparent.
        assertEquals(Color.LTGRAY, ((ColorDrawable) marked.findViewHolderForAdapterPosition(1).itemView.getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) marked.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
    }

    @Test
    public void aPlayerDestroyedBeforeItsLinksArriveStartsNoPlayer() throws InterruptedException
    {
        Detail detail = detailOf("Guardiões do Cerrado", "pt-guardioes-do-cerrado");
        RecyclerView rows = detail.findViewById(R.id.lstDetail);
        // The click only starts Episode; the link fetch begins when Episode is set up, after every
        // executor thread is blocked.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The links are fetched on dataExecutor: its threads are held until the player is gone.
        CountDownLatch hold = new CountDownLatch(1);
        // One blocking task per possible thread keeps the pool busy, so the fetch waits in the
        // queue.
        for (int i = 0; i < AppUtils.dataExecutor.getMaximumPoolSize(); i++)
        {
            AppUtils.dataExecutor.execute(() -> {
                try { hold.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            });
        }
        ActivityController<Episode> episode = Robolectric.buildActivity(Episode.class, shadowOf(detail).getNextStartedActivity()).setup();
        StyledPlayerView player = episode.get().findViewById(R.id.playerView);
        // The activity runs its whole shutdown while its fetch is still queued.
        episode.pause().stop().destroy();
        // Taken before release: the blocking tasks plus at least the fetch must finish, e.g. 10
        // done and a pool of 4 means waiting for more than 14.
        long done = AppUtils.dataExecutor.getCompletedTaskCount();
        hold.countDown();
        waitUntil(() -> AppUtils.dataExecutor.getCompletedTaskCount() > done + AppUtils.dataExecutor.getMaximumPoolSize());

        // The fetch that completes after destroy must not attach a player to the destroyed view.
        assertNull(player.getPlayer());
    }

    @Test
    public void favouritesAndFollowToggledInDetailAreListedInMainAndCountedByRoot() throws InterruptedException
    {
        Detail detail = detailOf("Padaria da Lua", "pt-padaria-da-lua");
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        // Only this title is followed, while both titles become favourites.
        shadowOf(detail).clickMenuItem(R.id.action_follow);
        detail = detailOf("Cartas de São Luís", "pt-cartas-de-sao-luis");
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        // With OTHER_SORT at 1 the favourites come back newest first, the reverse of the order
        // they were added.
        app.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE).edit().putInt("OTHER_SORT", 1).commit();

        Main main = mainShowing(1);
        RecyclerView favourites = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(favourites).size() >= 2);
        assertEquals(Arrays.asList("Cartas de São Luís", "Padaria da Lua"), titles(favourites));

        // Follow is listed from the same stored lists, so only the one followed title appears.
        main.onDrawerItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView follow = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(follow).size() >= 1);
        assertEquals(Arrays.asList("Padaria da Lua"), titles(follow));

        // Root must show its source list again, so the remembered source is removed first.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        // The count 2 matches both the favourites count and the number of distinct titles across
        // the two lists.
        assertEquals("2", ((TextView) RootTest.row(sources, 8).findViewById(R.id.tvCount)).getText().toString());
    }

    /** Picks an item of the list menu Main shows for Favorites and Follow, as a tap on it would. */
    private static void pick(Main main, int id)
    {
        // A standalone menu lets the activity's own item handler run without an action bar drawing
        // it; an id missing from this resource makes findItem return null.
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(main);
        main.getMenuInflater().inflate(R.menu.menu_anime_list_pt, menu);
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    @Test
    public void theFollowMenuShowsUpdatesOnlyAndRemovesTickedTitles() throws InterruptedException
    {
        List<String> followed = Arrays.asList("Padaria da Lua", "Robô do Sertão", "Capoeira Estelar");
        // The followed titles come from the stored list, so the slug "x" in their URLs is never
        // requested.
        lists().putList("FOLLOW", new ArrayList<>(followed));
        for (String title : followed)
        {
            AnimeModel anime = anime(title, "x");
            // Only the fetched flag differs, and update-only mode keeps the titles where it is
            // true.
            anime.fetched = title.equals("Robô do Sertão");
            AnimeRepository.saveAnime(anime);
        }
        Main main = mainShowing(2);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 3);

        pick(main, R.id.update_only);
        waitUntil(() -> titles(list).size() == 1);
        assertEquals(Arrays.asList("Robô do Sertão"), titles(list));
        // Picking the same item again switches the mode off and brings back all three rows.
        pick(main, R.id.update_only);
        waitUntil(() -> titles(list).size() == 3);

        pick(main, R.id.selection_mode);
        titles(list);
        // Only rows that are attached as children are checked; the three rows are assumed to be on
        // screen after titles(list).
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView title = list.getChildAt(i).findViewById(R.id.txtAnime);
            if (title != null && "Capoeira Estelar".contentEquals(title.getText())) list.getChildAt(i).performClick();
        }
        pick(main, R.id.selection_remove);
        waitUntil(() -> titles(list).size() == 2);
        // Removal rewrites the stored FOLLOW list, keeping the remaining titles in their previous
        // order.
        assertEquals(Arrays.asList("Padaria da Lua", "Robô do Sertão"), lists().getList("FOLLOW"));
    }

    @Test
    public void aNewEpisodeOfAFollowedTitlePostsTheNotificationThatOpensMain() throws Exception
    {
        lists().putList("FOLLOW", new ArrayList<>(Arrays.asList("Guardiões do Cerrado", "Padaria da Lua")));
        // Reading each followed title now records its current episodes, so the first check finds
        // nothing new.
        SourceFinder.getInstance().loadDetails(anime("Guardiões do Cerrado", "pt-guardioes-do-cerrado"));
        SourceFinder.getInstance().loadDetails(anime("Padaria da Lua", "pt-padaria-da-lua"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildIntentService(NotificationIntentService.class, NotificationIntentService.getStartIntent(app)).create().handleIntent();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // With notifications switched off in the settings nothing is checked or posted.
        site.releaseUpcoming();
        AppUtils.getInstance().setNotificationsEnabled(app, false);
        Robolectric.buildIntentService(NotificationIntentService.class, NotificationIntentService.getStartIntent(app)).create().handleIntent();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Switched on, the job runs the check and schedules the next one.
        AppUtils.getInstance().setNotificationsEnabled(app, true);
        // The job receives null parameters; it only has to start the check service and schedule
        // its next run.
        Robolectric.buildService(AnimeJobService.class).create().get().onStartJob(null);
        // The shadow captures the started service without running it, so the test runs that Intent
        // itself.
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationIntentService.class, check).create().handleIntent();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Only the first followed title gets a notification, with that title as its text.
        assertEquals(1, posted.size());
        assertEquals("Guardiões do Cerrado", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(posted.get(0).deleteIntent);
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        // The flag lets Main tell it was opened from the notification.
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));
        // The check also records the update in the repository.
        assertTrue(AnimeRepository.hasUpdate("Guardiões do Cerrado"));
    }

    @Test
    public void settingsSwitchNotificationsShowTheStorageAndChangeTheSourceBackToRoot() throws InterruptedException
    {
        Main main = mainShowing(3);
        RecyclerView rows = main.findViewById(R.id.list_setting);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        SettingHolder notifications = rowWithIcon(rows, R.drawable.ic_enable_notifications);
        // Switching off both stores the setting and leaves no pending job; switching on schedules
        // AnimeJobService again.
        notifications.switchButton.setChecked(false);
        assertFalse(AppUtils.getInstance().isNotificationsEnabled(main));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        notifications.switchButton.setChecked(true);
        assertTrue(AppUtils.getInstance().isNotificationsEnabled(main));
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // The storage text is filled in after the screen shows, so the test polls before checking
        // visibility.
        waitUntil(() -> rowWithIcon(rows, R.drawable.ic_storage).storageInfo.getText().length() > 0);
        assertEquals(View.VISIBLE, rowWithIcon(rows, R.drawable.ic_storage).storageInfo.getVisibility());

        rowWithIcon(rows, R.drawable.ic_animeindo).itemView.performClick();
        // Confirming the change clears the remembered source and sends the user back to Root.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInGoesToGoogleAndBothRemoveAdsRowsStayUnpaid() throws InterruptedException
    {
        Main main = mainShowing(3);
        main.findViewById(R.id.btn_logIn).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        // Sign-in hands off to the Play services sign-in activity and expects a result.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());

        RecyclerView rows = main.findViewById(R.id.list_setting);
        for (int icon : new int[]{R.drawable.ic_subscribe, R.drawable.ic_reset_ads})
        {
            // Cleared each round so the latest toast can only come from this row's click.
            ShadowToast.reset();
            rowWithIcon(rows, icon).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Neither purchase row removes ads; each reports that purchase is unavailable.
            assertFalse(AdManager.adsRemoved);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase is not available right now"));
        }
    }

    @Test
    public void syncNowMergesTheServerBackupWithTheLocalListsAndUploadsTheResult() throws Exception
    {
        sync = SyncServer.start(0);
        syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        String email = "leitor@example.com";
        app.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
        lists().putList("FAVORITES", new ArrayList<>(Arrays.asList("Padaria da Lua")));
        // The server first holds a backup with one favourite, then the local list is replaced with
        // a different one.
        assertTrue(AppUtils.uploadBackup("AnimeBrasil", email));
        lists().putList("FAVORITES", new ArrayList<>(Arrays.asList("Robô do Sertão")));

        Main main = mainShowing(3);
        main.findViewById(R.id.btn_SyncData).performClick();
        // The upload happens after the merge, so seeing the local-only title on the server means
        // the sync finished.
        waitUntil(() -> String.valueOf(sync.stored("AnimeBrasil", email).get("FAVORITES")).contains("Robô do Sertão"));

        // Both sides end with the union of the two lists, not either side alone.
        assertTrue(lists().getList("FAVORITES").containsAll(Arrays.asList("Padaria da Lua", "Robô do Sertão")));
        String uploaded = String.valueOf(sync.stored("AnimeBrasil", email).get("FAVORITES"));
        assertTrue(uploaded.contains("Padaria da Lua") && uploaded.contains("Robô do Sertão"));
    }

    @Test
    public void aRestoreWhileTheSyncServerIsUnreachableKeepsTheLocalLists() throws Exception
    {
        // Started and stopped at once, so the URL names a port where nothing now listens.
        SyncServer stopped = SyncServer.start(0);
        String url = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = stopped.url();
        stopped.stop();
        // The field sync stays null here, so tearDown would not restore the URL; finally does it
        // instead.
        try
        {
            app.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE).edit().putString("Email", "leitor@example.com").commit();
            lists().putList("FAVORITES", new ArrayList<>(Arrays.asList("Padaria da Lua")));
            Main main = mainShowing(3);
            ani.appworld.pt.activity.SettingFragment settings = null;
            for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof ani.appworld.pt.activity.SettingFragment) settings = (ani.appworld.pt.activity.SettingFragment) f;

            // What the sign-in dialog's "Replace with cloud" button starts.
            android.os.AsyncTask<Boolean, Integer, Boolean> restore = settings.new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, Boolean.FALSE);
            waitUntil(() -> restore.getStatus() == android.os.AsyncTask.Status.FINISHED);

            // The failed restore leaves the local favourites untouched.
            assertEquals(Arrays.asList("Padaria da Lua"), lists().getList("FAVORITES"));
        }
        finally
        {
            AppUtils.syncServerUrl = url;
        }
    }

    @Test
    public void deletingTheAccountRemovesItsBackupFromTheSyncServer() throws Exception
    {
        sync = SyncServer.start(0);
        syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        String email = "leitor@example.com";
        app.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
        lists().putList("FAVORITES", new ArrayList<>(Arrays.asList("Padaria da Lua")));
        // The account must have a stored backup for the deletion to be seen removing it.
        assertTrue(AppUtils.uploadBackup("AnimeBrasil", email));

        Main main = mainShowing(3);
        main.findViewById(R.id.btn_delete_acc).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing the stored email marks the end of the deletion.
        waitUntil(() -> !app.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE).contains("Email"));

        // The server may drop the entry or keep it empty; either counts as removed.
        assertTrue(sync.stored("AnimeBrasil", email) == null || sync.stored("AnimeBrasil", email).isEmpty());
        assertFalse(app.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE).contains("Email"));
    }

    @Test
    public void aSettingsRowRecycledFromTheResetRowDoesNotResetTheSource() throws InterruptedException
    {
        Main main = mainShowing(3);
        RecyclerView rows = main.findViewById(R.id.list_setting);
        // The adapter position of the storage row, used to rebind another holder.
        int storage = rows.getChildAdapterPosition(rowWithIcon(rows, R.drawable.ic_storage).itemView);
        SettingHolder reset = rowWithIcon(rows, R.drawable.ic_animeindo);
        // Binding the reset row's holder to the storage position mimics recycling it for that row.
        rows.getAdapter().bindViewHolder(reset, storage);

        // Cleared so that a dialog from earlier cannot satisfy the null check.
        ShadowAlertDialog.reset();
        reset.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A holder rebound to the storage row must act as that row, so no confirm dialog opens.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNewEpisodeTheUpdateServiceReadFirstIsStillAnnouncedByTheNotification() throws Exception
    {
        ArrayList<String> follow = new ArrayList<>(Arrays.asList("Guardiões do Cerrado"));
        lists().putList("FOLLOW", follow);
        SourceFinder.getInstance().loadDetails(anime("Guardiões do Cerrado", "pt-guardioes-do-cerrado"));
        site.releaseUpcoming();

        // The update service receives the lists as extras; favourites are empty so only the
        // followed title is checked.
        Intent update = new Intent(app, AnimeUpdateService.class)
                .putStringArrayListExtra("FAVORITES", new ArrayList<>())
                .putStringArrayListExtra("FOLLOW", follow);
        Robolectric.buildIntentService(AnimeUpdateService.class, update).create().handleIntent();
        // The update service has already seen the new episodes and flagged the title before the
        // notification check runs.
        assertTrue(AnimeRepository.hasUpdate("Guardiões do Cerrado"));
        Robolectric.buildIntentService(NotificationIntentService.class, NotificationIntentService.getStartIntent(app)).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // The check still posts one notification for the title despite the earlier read.
        assertEquals(1, posted.size());
        assertEquals("Guardiões do Cerrado", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}

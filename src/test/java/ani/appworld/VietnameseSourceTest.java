/*
 * Drives the app's Vietnamese source end to end under Robolectric, against a local SiteServer
 * whose request log the tests inspect. setUp selects the source in "RootInfo" and AppUtils, points
 * AppUtils.siteServerUrl at the server and clears AppUtils.genreFilter; tearDown stops the server.
 * Helpers open Main on a drawer row and open Detail for a given model, waiting until its adapter
 * has loaded and row 0 holds an episode. The tests cover home paging to an empty page, genres,
 * search, playback, favourites and follow, the follow menu, cloud backup and restore, downloads,
 * author and related searches, comments, settings and new-episode notifications. Static AppUtils
 * values changed by a test are restored in finally blocks.
 */
package ani.appworld;

import static ani.appworld.IndonesianSourceTest.scrolledToEnd;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ani.appworld.module.AnimeModel;
import ani.appworld.module.EpisodesHolder;
import ani.appworld.module.SettingHolder;
import ani.appworld.vi.activity.Detail;
import ani.appworld.vi.activity.Episode;
import ani.appworld.vi.activity.Main;
import ani.appworld.vi.activity.Search;
import ani.appworld.vi.adapter.DetailAdapter;
import ani.appworld.vi.notifications.AnimeJobService;
import ani.appworld.vi.notifications.NotificationIntentService;
import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.NotificationScheduler;
import site.SiteServer;
import sync.SyncServer;

/** The Vietnamese source's jobs, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class VietnameseSourceTest
{
    private Application app;
    private SiteServer site;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 lets the system pick a free port; site.url() then reports the one actually bound.
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "VI").commit();
        AppUtils.animeSource = "vi";
        // genreFilter is static, so resetting it keeps each test from starting with a filter left
        // by another test.
        AppUtils.genreFilter = "";
    }

    @After
    public void tearDown()
    {
        site.stop();
        AppUtils.siteServerUrl = null;
    }

    /**
     * Note the argument order, slug then title, which is the reverse of TurkishSourceTest.anime.
     * The url is NotificationScheduler.baseUrl + "/phim/" + slug + "/".
     */
    private static AnimeModel anime(String slug, String title)
    {
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        anime.url = NotificationScheduler.baseUrl + "/phim/" + slug + "/";
        return anime;
    }

    /**
     * Drawer rows used here: 0 for home, 1 for favourites, 2 for follow, 3 for settings.
     */
    private static Main mainShowing(int drawerRow) throws InterruptedException
    {
        Main main = IndonesianSourceTest.startedMain(Main.class, new Intent());
        main.onDrawerItemClick(drawerRow);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * AppUtils.currentAnime is set before the build because Detail reads the model from there.
     */
    private static Detail detailOf(AnimeModel anime) throws InterruptedException
    {
        AppUtils.currentAnime = anime;
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView rows = detail.findViewById(R.id.lst_detail);
        // The adapter may show rows before loading ends, so the wait first checks isLoading and
        // then that position 0 holds an EpisodesHolder.
        waitUntil(() -> !((DetailAdapter) rows.getAdapter()).isLoading);
        waitUntil(() ->
        {
            titles(rows);
            return rows.findViewHolderForAdapterPosition(0) instanceof EpisodesHolder;
        });
        return detail;
    }

    @Test
    public void homePagesTheLatestUpdatesUntilAnEmptyPageAndADrawerGenreNarrowsThem() throws Exception
    {
        Main main = mainShowing(0);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The first page holds three titles; one scroll to the end adds a second page, bringing
        // the list to five.
        waitUntil(() -> titles(list).size() >= 3);
        assertEquals(Arrays.asList("Thám Tử Phố Cổ", "Rồng Sông Hồng", "Robot Làng Tre"), titles(list));

        scrolledToEnd(list);
        waitUntil(() -> titles(list).size() >= 5);
        titles(list);
        // A second scroll asks for page 3, which comes back empty: loading ends and the count
        // stays at 5, which is how an empty page stops the paging.
        scrolledToEnd(list);
        waitUntil(() -> !((ani.appworld.vi.adapter.AnimeAdapter) list.getAdapter()).isLoading);
        // Request log entries are the host and path without a scheme, so a request for page 3 is
        // logged as "animeviet.example/danh-sach/page/3".
        assertTrue(site.requests().contains("animeviet.example/danh-sach/page/3"));
        assertEquals(5, titles(list).size());

        int comedy = Arrays.asList(NotificationScheduler.genreNames).indexOf("Hài Hước");
        // Genre rows start right after the sections plus one row; unlike the Turkish drawer, there
        // are no sort rows in between.
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + comedy);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView filtered = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(filtered).size() >= 2);
        assertEquals("Hài Hước", main.getTitle().toString());
        assertEquals(Arrays.asList("Robot Làng Tre", "Thám Tử Phố Cổ"), titles(filtered));
    }

    @Test
    public void searchFiltersTheCatalogue() throws InterruptedException
    {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        waitUntil(() -> titles(list).size() >= 5);

        // "phố" matches only "Thám Tử Phố Cổ" among the five loaded titles.
        search.onQueryTextChange("phố");
        waitUntil(() -> titles(list).size() == 1);

        assertEquals(Arrays.asList("Thám Tử Phố Cổ"), titles(list));
    }

    @Test
    public void aListRowOpensDetailWhereAFavouriteIsListedInMainAndCountedByRoot() throws InterruptedException
    {
        Main main = mainShowing(0);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 3);
        // Adapter position 1 on the first page is "Rồng Sông Hồng", which Detail is expected to
        // show.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Detail.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The click left the chosen model in AppUtils.currentAnime; detailOf passes it back so
        // Detail opens on that title.
        Detail detail = detailOf(AppUtils.currentAnime);
        assertEquals("Rồng Sông Hồng", ((TextView) detail.findViewById(R.id.txt_detail_anime)).getText().toString());
        assertEquals(2, AppUtils.currentAnime.episodes.size());
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        // Favourites live in the "AnimeViet_preferences" file under "FAVORITES".
        assertTrue(new ListStore(app, "AnimeViet_preferences").getList("FAVORITES").contains("Rồng Sông Hồng"));

        RecyclerView favourites = mainShowing(1).findViewById(R.id.recyclerView);
        waitUntil(() -> titles(favourites).size() >= 1);
        assertEquals(Arrays.asList("Rồng Sông Hồng"), titles(favourites));

        // Removing the stored source makes Root start without a chosen source; its row 12 counts
        // the one favourite.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        assertEquals("1", ((TextView) RootTest.row(sources, 12).findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void anEpisodePlaysThroughTheSourceIsMarkedWatchedAndKeptAsTheLastOne() throws InterruptedException
    {
        Detail detail = detailOf(anime("vi-ha-long-ky-su", "Hạ Long Kỳ Sự"));
        RecyclerView rows = detail.findViewById(R.id.lst_detail);
        ((EpisodesHolder) rows.findViewHolderForAdapterPosition(0)).contentLayout.performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Episode.class.getName(), play.getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<Episode> episode = Robolectric.buildActivity(Episode.class, play).setup();
        // The episode actually played is the one named by the intent's iPosEpisode; a missing
        // extra gives -1 and an out-of-bounds failure here.
        AnimeModel.EpisodeModel chosen = AppUtils.currentAnime.episodes.get(play.getIntExtra("iPosEpisode", -1));
        // Cutting the url at the host drops the scheme, so it matches the form the server logs
        // requests in.
        String page = chosen.url.substring(chosen.url.indexOf("animeviet.example"));
        waitUntil(() -> site.requests().stream().anyMatch(r -> r.startsWith("media/vi-ha-long-ky-su/")));

        assertTrue(site.requests().contains(page));
        // The title of the last played episode is stored in "AnimeVietInfo" under the anime's
        // title.
        assertEquals(chosen.title, app.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE).getString("Hạ Long Kỳ Sự", ""));
        assertTrue(AnimeRepository.loadAnime("Hạ Long Kỳ Sự").episodes.get(0).watched);
        // Driving the activity through pause, stop and destroy lets its playback end before the
        // next test.
        episode.pause().stop().destroy();
    }

    @Test
    public void aFailedCloudDownloadKeepsTheLocalLists() throws Exception
    {
        String syncUrl = AppUtils.syncServerUrl;
        // The server is started and then stopped at once, so the url names a port with nothing
        // behind it and the download cannot succeed.
        SyncServer sync = SyncServer.start(0);
        AppUtils.syncServerUrl = sync.url();
        sync.stop();
        try
        {
            app.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE).edit().putString("Email", "doc@example.com").commit();
            ListStore store = new ListStore(app, "AnimeViet_preferences");
            store.putList("FOLLOW", new ArrayList<>(Arrays.asList("Hạ Long Kỳ Sự")));
            Main main = mainShowing(3);
            ani.appworld.vi.activity.SettingFragment settings = null;
            for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof ani.appworld.vi.activity.SettingFragment) settings = (ani.appworld.vi.activity.SettingFragment) f;

            // What the sign-in dialog's "download" button starts.
            android.os.AsyncTask<Boolean, Integer, Boolean> download = settings.new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, false);
            // The task runs on AppUtils.syncExecutor, so the test polls its status instead of
            // calling get() on the main thread.
            waitUntil(() -> download.getStatus() == android.os.AsyncTask.Status.FINISHED);

            // The failed download leaves the local FOLLOW list exactly as it was.
            assertEquals(Arrays.asList("Hạ Long Kỳ Sự"), store.getList("FOLLOW"));
        }
        finally
        {
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    @Test
    public void aNewEpisodeOfAFollowedTitlePostsTheNotificationThatOpensMain() throws Exception
    {
        String title = "Rồng Sông Hồng";
        new ListStore(app, "AnimeViet_preferences").putList("FOLLOW", new ArrayList<>(Arrays.asList(title)));
        // Loading the followed title stores its current episodes as the baseline, so the first run
        // finds nothing new and posts nothing.
        NotificationScheduler.getInstance().load(title, anime("vi-rong-song-hong", title), null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildIntentService(NotificationIntentService.class,
                NotificationIntentService.createStartIntent(app)).create().handleIntent();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Only after the release does the second run find a new episode and post exactly one
        // notification, whose text names the title.
        site.releaseUpcoming();
        Robolectric.buildIntentService(NotificationIntentService.class,
                NotificationIntentService.createStartIntent(app)).create().handleIntent();

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(title));
        // The saved intent is what a tap would send: it opens Main with "Notification-Flag" set to
        // true.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));
    }

    @Test
    public void settingsSwitchNotificationsSyncTheAccountAndChangeTheSourceBackToRoot() throws Exception
    {
        SyncServer sync = SyncServer.start(0);
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        try
        {
            String email = "doc@example.com";
            app.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
            ListStore store = new ListStore(app, "AnimeViet_preferences");
            store.putList("FOLLOW", new ArrayList<>(Arrays.asList("Hạ Long Kỳ Sự")));
            // The backup holds the one followed title; the local list is then emptied so the
            // restore by syncAccount is the only way it can come back.
            assertTrue(AppUtils.uploadBackup("AnimeViet", email));
            store.putList("FOLLOW", new ArrayList<>());
            NotificationScheduler.getInstance().syncAccount(app);
            assertEquals(Arrays.asList("Hạ Long Kỳ Sự"), store.getList("FOLLOW"));
        }
        finally
        {
            sync.stop();
            AppUtils.syncServerUrl = syncUrl;
        }

        Main main = mainShowing(3);
        RecyclerView rows = main.findViewById(R.id.list_setting);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        SettingHolder notifications = IndonesianSourceTest.rowWithIcon(rows, R.drawable.ic_enable_notifications);
        // Turning notifications off leaves no pending job; turning them back on schedules the
        // AnimeJobService job at index 0.
        notifications.switchButton.setChecked(false);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        notifications.switchButton.setChecked(true);
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // The source row asks for confirmation; the positive button clears the stored source and
        // starts Root.
        IndonesianSourceTest.rowWithIcon(rows, R.drawable.ic_animeindo).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTickedEpisodeIsDownloadedThroughAddDownloadAndDeletedFromDetail() throws InterruptedException
    {
        // Download and cover folders are prepared first, since the download writes under
        // AppUtils.storePath.
        AppUtils.prepareFolders(app, "AnimeViet_DL", "AnimeViet_CV");
        Detail detail = detailOf(anime("vi-lang-tre-robot", "Robot Làng Tre"));

        detail.findViewById(R.id.btn_detail_download).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(ani.appworld.vi.activity.AddDownload.class.getName(), pick.getComponent().getClassName());
        ani.appworld.vi.activity.AddDownload add = Robolectric.buildActivity(ani.appworld.vi.activity.AddDownload.class, pick).setup().get();
        add.findViewById(R.id.btnAddDownloadAll).performClick();
        add.findViewById(R.id.btnAddDownloadStart).performClick();
        // AddDownload's result is delivered to Detail by hand with RESULT_OK, which starts the
        // download of the ticked episodes.
        shadowOf(detail).receiveResult(pick, android.app.Activity.RESULT_OK, null);

        // A downloadState of 2 on episode 0 marks the download finished, after which its file is
        // checked on disk.
        waitUntil(() -> AnimeRepository.loadAnime("Robot Làng Tre").episodes.get(0).downloadState == 2);
        // The folder name is the title with every run of characters outside the pattern's kept set
        // removed; since Java's default \w is ASCII only, "Robot Làng Tre" becomes "RobotLngTre".
        java.io.File folder = new java.io.File(AppUtils.storePath, "Robot Làng Tre".replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
        assertTrue(folder.isDirectory() && folder.listFiles().length > 0 && folder.listFiles()[0].length() > 0);

        detail.findViewById(R.id.btn_detail_storage).performClick();
        // Confirming the storage dialog deletes the files, resets downloadState to 0 and drops the
        // title from the "DOWNLOAD" list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !folder.exists() || folder.listFiles().length == 0);
        assertEquals(0, AnimeRepository.loadAnime("Robot Làng Tre").episodes.get(0).downloadState);
        assertFalse(new ListStore(app, "AnimeViet_preferences").getList("DOWNLOAD").contains("Robot Làng Tre"));
    }

    @Test
    public void detailLeadsToTheAuthorsAnimeTheRelatedOnesAndTheComments() throws InterruptedException
    {
        Detail detail = detailOf(anime("vi-rong-song-hong", "Rồng Sông Hồng"));

        detail.searchByAuthor(detail.findViewById(R.id.btn_search_by_author));
        Intent byAuthor = shadowOf(detail).getNextStartedActivity();
        RecyclerView authorRows = Robolectric.buildActivity(ani.appworld.vi.activity.SearchByAuthor.class, byAuthor)
                .setup().get().findViewById(R.id.lstSearchResult);
        // The second title is saved to the repository while the author search loads; the related
        // search below then lists only that title.
        NotificationScheduler.getInstance().load("Hạ Long Kỳ Sự", anime("vi-ha-long-ky-su", "Hạ Long Kỳ Sự"), null);
        waitUntil(() -> titles(authorRows).size() >= 1);
        assertTrue(titles(authorRows).contains("Rồng Sông Hồng"));

        detail.searchRelated(detail.findViewById(R.id.layout_related));
        Intent related = shadowOf(detail).getNextStartedActivity();
        RecyclerView relatedRows = Robolectric.buildActivity(ani.appworld.vi.activity.SearchRelated.class, related)
                .setup().get().findViewById(R.id.lstSearchResult);
        waitUntil(() -> titles(relatedRows).size() >= 1);
        assertEquals(Arrays.asList("Hạ Long Kỳ Sự"), titles(relatedRows));

        detail.showComment(null);
        shadowOf(Looper.getMainLooper()).idle();
        String loaded = shadowOf((android.webkit.WebView) detail.findViewById(R.id.webview_comment)).getLastLoadedUrl();
        // The comment view loads a page from the sync server whose href parameter carries the
        // URL-encoded web root path for this source.
        assertTrue(loaded.startsWith(AppUtils.syncServerUrl + "/comments?href="));
        assertTrue(loaded.contains(java.net.URLEncoder.encode(AppUtils.webRoot + "AnimeViet/", java.nio.charset.StandardCharsets.UTF_8)));
    }

    /** An item of the list menu Main shows over Favorites / Follow, picked. */
    private static void pick(Main main, int id)
    {
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(main);
        main.getMenuInflater().inflate(R.menu.menu_vi_list, menu);
        // menu.findItem returns null for an id that menu_vi_list does not define.
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    @Test
    public void theFollowMenuShowsUpdatesOnlyAndDeletesTickedTitles() throws InterruptedException
    {
        ListStore store = new ListStore(app, "AnimeViet_preferences");
        store.putList("FOLLOW", new ArrayList<>(Arrays.asList("Rồng Sông Hồng", "Robot Làng Tre")));
        AnimeModel updated = anime("vi-lang-tre-robot", "Robot Làng Tre");
        // Only "Robot Làng Tre" is marked fetched, so the show-updates-only item keeps it and
        // hides "Rồng Sông Hồng".
        updated.fetched = true;
        AnimeRepository.saveAnime(updated);
        Main main = mainShowing(2);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 2);

        pick(main, R.id.menuShowUpdateOnly);
        waitUntil(() -> titles(list).size() == 1);
        assertEquals(Arrays.asList("Robot Làng Tre"), titles(list));

        pick(main, R.id.menuEdit);
        titles(list);
        // In edit mode a row click ticks the one visible row instead of opening Detail; remove
        // then drops it from the stored FOLLOW list.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        pick(main, R.id.menuRemove);
        assertEquals(Arrays.asList("Rồng Sông Hồng"), store.getList("FOLLOW"));
    }

    @Test
    public void signInGoesToGoogleAndRemoveAdsStaysUnpaid() throws InterruptedException
    {
        Main main = mainShowing(3);
        main.findViewById(R.id.signIn).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());

        RecyclerView rows = main.findViewById(R.id.list_setting);
        IndonesianSourceTest.rowWithIcon(rows, R.drawable.ic_subscribe).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdManager.adsRemoved);
        // Tapping the subscribe row does not complete a purchase: ads stay on and a toast reports
        // that purchase is not available.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Purchase is not available right now"));
    }
}

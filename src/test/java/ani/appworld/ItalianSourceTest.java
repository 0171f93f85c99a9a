package ani.appworld;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ani.appworld.it.activity.AddDownload;
import ani.appworld.it.activity.Detail;
import ani.appworld.it.activity.Episode;
import ani.appworld.it.activity.Main;
import ani.appworld.it.activity.Search;
import ani.appworld.it.adapter.DetailAdapter;
import ani.appworld.it.notifications.AnimeJobService;
import ani.appworld.it.notifications.NotificationIntentService;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.SettingHolder;
import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.NotificationScheduler3;
import site.SiteServer;
import sync.SyncServer;

/** The Italian source's jobs, from its Main, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class ItalianSourceTest
{
    /**
     * Read once, at class initialisation and before any test can load the remote config, so these
     * are the built-in hosts. The index order must match the assignments in setUp: 0 is filterUrl
     * through 4 is baseHost.
     */
    private static final String[] HOSTS = {NotificationScheduler3.filterUrl, NotificationScheduler3.pagedFilterUrl,
            NotificationScheduler3.siteHost, NotificationScheduler3.imageHost, NotificationScheduler3.baseHost};
    /**
     * Array clone gives a separate array, so later writes into NotificationScheduler3's arrays
     * cannot reach these saved copies.
     */
    private static final String[] HOST_URLS = NotificationScheduler3.hostUrls.clone();
    private static final String[] LIST_URLS = NotificationScheduler3.listUrls.clone();
    private static final int[] LIST_TYPES = NotificationScheduler3.listTypes.clone();

    private Application app;
    /**
     * A new server per test, stopped in tearDown; its requests() log is what several assertions
     * read.
     */
    private SiteServer site;
    /**
     * Set only by the sync test that uploads a backup; tearDown uses its nullness to decide
     * whether to stop it and restore syncServerUrl.
     */
    private SyncServer sync;
    /**
     * The syncServerUrl in place before the sync test replaced it, put back by tearDown.
     */
    private String syncUrl;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // The shadow application then reports this permission as granted to checks made through
        // it, which the download folders rely on.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The URL reported by url() is copied into AppUtils, so the app's requests go to this
        // server rather than the network.
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        // commit() writes synchronously, so the choice is already stored when an activity reads it
        // in the same test.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "IT").commit();
        AppUtils.animeSource = "it";
        // Chained assignment sets all four filters to "", which gives the empty genre, type and
        // keyword parameters seen in the filter URL the browse test expects.
        AppUtils.genreFilter = AppUtils.typeFilter = AppUtils.statusFilter = AppUtils.searchQuery = "";
        AppUtils.animeList.clear();
        // The remote config moves the hosts: each test starts from the built-in ones.
        NotificationScheduler3.filterUrl = HOSTS[0];
        NotificationScheduler3.pagedFilterUrl = HOSTS[1];
        NotificationScheduler3.siteHost = HOSTS[2];
        NotificationScheduler3.imageHost = HOSTS[3];
        NotificationScheduler3.baseHost = HOSTS[4];
        NotificationScheduler3.hostUrls = HOST_URLS.clone();
        NotificationScheduler3.listUrls = LIST_URLS.clone();
        // Cloned again here so a test that changes array elements leaves the saved copies intact
        // for the next test.
        NotificationScheduler3.listTypes = LIST_TYPES.clone();
    }

    @After
    public void tearDown()
    {
        site.stop();
        AppUtils.siteServerUrl = null;
        // Only the test that stores a SyncServer in the field gets this cleanup; the
        // replacing-sync test restores the URL in its own finally block.
        if (sync != null)
        {
            sync.stop();
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    /** Main started by intent, once its first screen is attached (after the remote config is read). */
    private static Main started(Intent intent) throws InterruptedException
    {
        // setup() runs the create, start and resume steps; the first screen only appears later,
        // which is why the helper polls for the container fragment.
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    @Test
    public void browseReadsTheConfigThenPagesTheSiteListAndADrawerGenreFiltersIt() throws Exception
    {
        Main main = started(new Intent());
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 4);
        List<String> first = titles(list);
        assertEquals(Arrays.asList("Mecha Aurora", "Cavalieri del Vento", "Spiriti del Lago", "Scuola dei Sogni"), first);
        List<String> asked = site.requests();
        // The config request must appear in the log, and the first filter request must come after
        // it, so the list is read only once the config is loaded.
        int config = asked.indexOf("config.appworld.invalid/config/italian.tvt");
        assertTrue(config >= 0);
        assertTrue(asked.indexOf("www.animeworld.ac/filter?genre=&type=&keyword=&status=0&status=1&status=3&sort=0&page=0") > config);

        // Scrolling to the end is what asks the site for page=1; the list must grow from the first
        // page's four titles to seven, with the first four kept.
        scrolledToEnd(list);
        waitUntil(() -> titles(list).size() >= 7);
        assertEquals(7, titles(list).size());
        assertTrue(titles(list).containsAll(first));
        // The next page asks for the same statuses as the first.
        assertTrue(site.requests().contains("www.animeworld.ac/filter?genre=&type=&keyword=&status=0&status=1&status=3&sort=0&page=1"));

        // Position of the Sport genre in the drawer's genre block.
        int sport = Arrays.asList(NotificationScheduler3.genreNames).indexOf("Sport");
        // The offsets match those in the sort-and-type test: SECTIONS.length + 1 + 2 is the first
        // type row and + types + 1 a sort row, so + types + 2 starts the genres. For example, with
        // 4 sections, 5 type codes and Sport at 3, the row is 4+1+2+5+2+3 = 17.
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + 2 + NotificationScheduler3.typeCodes.length + 2 + sport);
        // Running the queued main-looper work lets the drawer click's screen change finish before
        // the list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Found again instead of reusing the earlier list, since the click may have put a new list
        // on screen.
        RecyclerView filtered = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(filtered).size() >= 1);
        // The activity title is expected to become the genre's name.
        assertEquals("Sport", main.getTitle().toString());
        assertEquals(Arrays.asList("Calcio Stellare"), titles(filtered));
    }
    /** An anime of the stand-in site by title, with its page URL. */
    private static AnimeModel anime(String slug, String title)
    {
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        anime.url = NotificationScheduler3.siteHost + "/play/" + slug;
        return anime;
    }

    /**
     * The drawer row is passed as is; tests use 1 for Favorites, 2 for Follow and 3 for Settings.
     */
    private static Main mainShowing(int drawerRow) throws InterruptedException
    {
        Main main = started(new Intent());
        main.onDrawerItemClick(drawerRow);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Detail of the anime, once its episodes are read. */
    private static Detail detailOf(AnimeModel anime) throws InterruptedException
    {
        // Detail gets its anime from this static field, not from its intent, so it must be set
        // before the activity is built.
        AppUtils.currentAnime = anime;
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Waits until DetailAdapter has finished reading the episodes, so the header fields and
        // AppUtils.currentAnime.episodes are filled.
        waitUntil(() -> !((DetailAdapter) episodes.getAdapter()).isLoading);
        return detail;
    }

    private static View episodeRow(RecyclerView episodes, int index)
    {
        // Its result is dropped; it is called before getChildAt, which returns null for an index
        // with no laid-out child.
        titles(episodes);
        // The index is a child position among the rows laid out, and the click target is the row's
        // contentLayout.
        return episodes.getChildAt(index).findViewById(R.id.contentLayout);
    }

    @Test
    public void aSortAndATypeFromTheDrawerReachTheList() throws Exception
    {
        int types = NotificationScheduler3.typeCodes.length;
        // Sort row: one past the type rows, using the same offsets as the genre row in the browse
        // test.
        Main main = mainShowing(MainDrawerActivity.SECTIONS.length + 1 + 2 + types + 1);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 4);
        assertEquals(Arrays.asList("Spiriti del Lago", "Scuola dei Sogni", "Mecha Aurora", "La Spada d'Argento"), titles(list));

        // The first type row, which should narrow the list to the single film title.
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + 2);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView films = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(films).size() >= 1);
        assertEquals(Arrays.asList("La Spada d'Argento"), titles(films));
    }

    @Test
    public void searchFiltersTheCatalogue() throws InterruptedException
    {
        // Search is built here without Main, so the remote config is loaded directly first.
        NotificationScheduler3.getInstance().loadConfig();
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        // All seven catalogue titles must be present before typing, or the filter could run on a
        // partial list.
        waitUntil(() -> titles(list).size() >= 7);

        // The lowercase query is expected to match "Calcio Stellare", and only that title.
        search.onQueryTextChange("calcio");
        waitUntil(() -> titles(list).size() == 1);

        assertEquals(Arrays.asList("Calcio Stellare"), titles(list));
    }

    @Test
    public void detailShowsTheAnimeAndAnEpisodePlaysAndIsRemembered() throws InterruptedException
    {
        String title = "Cavalieri del Vento";
        Detail detail = detailOf(anime("it-cavalieri-del-vento", title));
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        assertEquals(title, ((TextView) detail.findViewById(R.id.txtAnime)).getText().toString());
        assertEquals("Marco Vento", ((TextView) detail.findViewById(R.id.txtAuthor)).getText().toString());
        assertEquals(3, AppUtils.currentAnime.episodes.size());
        // The list holds 3 episodes with "3" first, so episodes run from the newest down.
        assertEquals("3", AppUtils.currentAnime.episodes.get(0).title);
        detail.showComment(null);
        String loaded = shadowOf((android.webkit.WebView) detail.findViewById(R.id.webComment)).getLastLoadedUrl();
        // The single-argument URLEncoder.encode uses the platform default charset; the comments
        // page URL must carry the encoded webRoot + "AnimeItalian/" + title with hyphens for
        // spaces.
        assertTrue(loaded.contains(java.net.URLEncoder.encode(AppUtils.webRoot + "AnimeItalian/Cavalieri-del-Vento")));

        // Each menu click adds the title to a list that ListStore reads back from
        // "AnimeItalian_preferences".
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        shadowOf(detail).clickMenuItem(R.id.action_follow);
        ListStore store = new ListStore(app, "AnimeItalian_preferences");
        assertTrue(store.getList("FAVORITES").contains(title) && store.getList("FOLLOW").contains(title));

        // With episodes ordered 3, 2, 1, row 1 is episode "2": the intent carries iPosEpisode 1,
        // the player asks for ep-2, and "2" is saved under the title.
        episodeRow(episodes, 1).performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Episode.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("iPosEpisode", -1));

        // Robolectric records the start but does not launch it, so the player is built from the
        // captured intent.
        Robolectric.buildActivity(Episode.class, play).setup().get();
        waitUntil(() -> site.requests().contains("www.animeworld.so/play/it-cavalieri-del-vento/ep-2"));
        assertTrue(site.requests().contains("www.animeworld.so/play/it-cavalieri-del-vento/ep-2"));
        assertEquals("2", app.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE).getString(title, ""));
        // Index 1 of the stored episodes is the one just played, and the repository keeps its
        // watched flag.
        assertTrue(AnimeRepository.loadAnime(title).episodes.get(1).watched);

        // Reopening Detail from the saved anime shows that the watched mark survives storage.
        Detail again = detailOf(AnimeRepository.loadAnime(title));
        View row = episodeRow(again.findViewById(R.id.lstDetail), 1);
        android.util.TypedValue selected = new android.util.TypedValue();
        // With resolveRefs true, TypedValue.data holds the resolved colour, compared with the
        // watched row's background colour.
        again.getTheme().resolveAttribute(R.attr.color_drawer_selection, selected, true);
        assertEquals(selected.data, ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void favouritesListTheSavedTitlesAndRootCountsThem() throws InterruptedException
    {
        // The favourites are stored as Mecha Aurora then Calcio Stellare.
        new ListStore(app, "AnimeItalian_preferences").putList("FAVORITES", new ArrayList<>(Arrays.asList("Mecha Aurora", "Calcio Stellare")));
        // With OTHER_SORT set to 1, the list is expected as Calcio Stellare then Mecha Aurora, the
        // reverse of the stored order.
        app.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE).edit().putInt("OTHER_SORT", 1).commit();

        Main main = mainShowing(1);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 2);

        assertEquals(Arrays.asList("Calcio Stellare", "Mecha Aurora"), titles(list));
        // Root is built with no source chosen, so it shows its source list.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        // Row 6 of Root's list is expected to show 2, the number of saved Italian favourites.
        assertEquals("2", ((TextView) RootTest.row(sources, 6).findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void theFollowMenuShowsUpdatesOnlyAndDeletesTickedTitles() throws InterruptedException
    {
        new ListStore(app, "AnimeItalian_preferences").putList("FOLLOW", new ArrayList<>(Arrays.asList("Mecha Aurora", "Calcio Stellare")));
        AnimeModel updated = anime("it-mecha-aurora", "Mecha Aurora");
        // Only Mecha Aurora is saved with fetched set, so the updates-only view should keep just
        // that title.
        updated.fetched = true;
        AnimeRepository.saveAnime(updated);
        Main main = mainShowing(2);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 2);

        pick(main, R.id.action_show_update_episode_id);
        waitUntil(() -> titles(list).size() == 1);
        assertEquals(Arrays.asList("Mecha Aurora"), titles(list));

        pick(main, R.id.action_edit_favorite_id);
        // After the filter, child 0 is Mecha Aurora; in edit mode the click ticks it, and delete
        // leaves only Calcio Stellare in FOLLOW.
        list.getChildAt(0).performClick();
        pick(main, R.id.action_delete_favorite_id);
        assertEquals(Arrays.asList("Calcio Stellare"), new ListStore(app, "AnimeItalian_preferences").getList("FOLLOW"));
    }

    /** Picks an item of the list menu Main shows for Favorites and Follow, as a tap on it would. */
    private static void pick(Main main, int id)
    {
        // A fresh menu that Main fills itself, so the item ids exist.
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        // FEATURE_OPTIONS_PANEL routes the item through the same handler a tap on the action bar
        // would reach.
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theScheduledCheckPostsANewEpisodeOfAFollowedTitleAtOnceAndTheNotificationOpensMain() throws Exception
    {
        String title = "Cavalieri del Vento";
        new ListStore(app, "AnimeItalian_preferences").putList("FOLLOW", new ArrayList<>(Arrays.asList(title)));
        AnimeModel anime = anime("it-cavalieri-del-vento", title);
        // Fills the anime from the site before the new episode is released, so its stored list
        // stops at episode 3.
        NotificationScheduler3.getInstance().fillAnimeDetails(title, anime, anime.url);
        AnimeRepository.saveAnime(anime);
        // The second save stores lastFetched as 0; done after fillAnimeDetails and the first save,
        // so this value is the one kept.
        anime.lastFetched = 0;
        AnimeRepository.saveAnime(anime);
        // After this the site lists a fourth episode, which the final assertion finds at index 0.
        site.releaseUpcoming();

        AppUtils.getInstance().setNotificationsEnabled(app, true);
        // The boot broadcast is sent by hand; with notifications enabled, the receiver schedules
        // the check job.
        new ani.appworld.it.notifications.NotificationServiceStarterReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // onStartJob is called directly with null parameters, and it in turn starts
        // NotificationIntentService, captured from the shadow application.
        Robolectric.buildService(AnimeJobService.class).create().get().onStartJob(null);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        // handleIntent runs the check on the test thread, so the notification is posted before the
        // next line.
        Robolectric.buildIntentService(NotificationIntentService.class, check).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification: the one followed title with a new episode.
        assertEquals(1, posted.size());
        assertEquals(title, posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        // The content intent opens Main and sets Notification-Flag to true.
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));
        assertEquals("4", AnimeRepository.loadAnime(title).episodes.get(0).title);
    }

    @Test
    public void settingsSwitchNotificationsRemoveAdsStaysUnpaidAndChangeSourceGoesToRoot() throws InterruptedException
    {
        Main main = mainShowing(3);
        main.findViewById(R.id.btn_Sign_In).performClick();
        // Sign-in starts the Google Play services sign-in activity for a result; the test only
        // checks which component it targets.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        RecyclerView rows = main.findViewById(R.id.list_Setting);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        SettingHolder notifications = rowWithIcon(rows, R.drawable.ic_enable_notifications);
        // Turning the switch off must leave no pending job, and turning it on must schedule
        // AnimeJobService again.
        notifications.switchButton.setChecked(false);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        notifications.switchButton.setChecked(true);
        assertTrue(AppUtils.getInstance().isNotificationsEnabled(main));
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        rowWithIcon(rows, R.drawable.ic_subscribe).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click reaches the subscribe flow, but no purchase completes, so ads stay on.
        assertFalse(AdManager.adsRemoved);

        rowWithIcon(rows, R.drawable.ic_animeindo).itemView.performClick();
        // Confirming the dialog clears ANIME-SOURCE and starts Root.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTickedEpisodeIsDownloadedThroughAddDownloadAndDeletedFromDetail() throws InterruptedException
    {
        String title = "Scuola dei Sogni";
        // Creates the download and cover folders the download writes into.
        AppUtils.prepareFolders(app, "AnimeItalian_DL", "AnimeItalian_CV");
        Detail detail = detailOf(anime("it-scuola-dei-sogni", title));

        detail.findViewById(R.id.btnDownload).performClick();
        // AddDownload is started for a result; Robolectric does not run it, so it is built from
        // this intent.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AddDownload.class.getName(), pick.getComponent().getClassName());
        AddDownload add = Robolectric.buildActivity(AddDownload.class, pick).setup().get();
        add.findViewById(R.id.btnAddDownloadAll).performClick();
        add.findViewById(R.id.btnAddDownloadStart).performClick();
        // The result is handed back to Detail by hand, which is what starts the download of the
        // ticked episodes.
        shadowOf(detail).receiveResult(pick, android.app.Activity.RESULT_OK, null);

        // A downloadState of 2 is the value this test treats as a finished download.
        waitUntil(() -> AnimeRepository.loadAnime(title).episodes.get(0).downloadState == 2);
        // The folder name is the title with every run of characters other than word characters,
        // '/', '.' and '-' removed: "Scuola dei Sogni" becomes "ScuoladeiSogni".
        java.io.File folder = new java.io.File(AppUtils.storePath, title.replaceAll("[^\\w/.-]+", ""));
        assertEquals(2, AnimeRepository.loadAnime(title).episodes.get(0).downloadState);
        assertTrue(folder.listFiles().length > 0 && folder.listFiles()[0].length() > 0);

        detail.findViewById(R.id.btnStorage).performClick();
        // Confirming the storage dialog should empty the folder and drop the title from the
        // DOWNLOAD list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, folder.listFiles().length);
        assertFalse(new ListStore(app, "AnimeItalian_preferences").getList("DOWNLOAD").contains(title));
    }
    @Test
    public void syncNowMergesTheServerBackupWithTheLocalListsAndUploadsTheResult() throws Exception
    {
        sync = SyncServer.start(0);
        // Saved before replacing, so tearDown can restore it.
        syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        String email = "lettore@example.com";
        app.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
        ListStore store = new ListStore(app, "AnimeItalian_preferences");
        store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Mecha Aurora")));
        // The server's backup now holds Mecha Aurora, while the local list is then changed to hold
        // only Calcio Stellare.
        assertTrue(AppUtils.uploadBackup("AnimeItalian", email));
        store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Calcio Stellare")));

        Main main = mainShowing(3);
        main.findViewById(R.id.btn_SyncData).performClick();
        // Waits for the upload, which ends the sync; the server list and the local list must then
        // both hold the two titles, a union of the two sides.
        waitUntil(() -> String.valueOf(sync.stored("AnimeItalian", email).get("FAVORITES")).contains("Calcio Stellare"));

        assertTrue(store.getList("FAVORITES").containsAll(Arrays.asList("Mecha Aurora", "Calcio Stellare")));
        String uploaded = String.valueOf(sync.stored("AnimeItalian", email).get("FAVORITES"));
        assertTrue(uploaded.contains("Mecha Aurora") && uploaded.contains("Calcio Stellare"));
    }

    @Test
    public void aReplacingSyncThatCannotReachTheServerKeepsTheLocalLists() throws Exception
    {
        String url = AppUtils.syncServerUrl;
        // Started only to get a free address, then stopped, so the sync URL points where nothing
        // answers.
        SyncServer stopped = SyncServer.start(0);
        AppUtils.syncServerUrl = stopped.url();
        stopped.stop();
        try
        {
            app.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE).edit().putString("Email", "lettore@example.com").commit();
            ListStore store = new ListStore(app, "AnimeItalian_preferences");
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Mecha Aurora")));
            Main main = mainShowing(3);
            // The Settings fragment sits in the container after drawer row 3.
            ani.appworld.it.activity.SettingFragment settings = (ani.appworld.it.activity.SettingFragment)
                    main.getSupportFragmentManager().findFragmentById(R.id.container);

            // The "replace" choice of the dialog shown after sign-in.
            android.os.AsyncTask<Boolean, Integer, Boolean> restore = settings.new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, false);
            // Waits for the task itself to finish, as the failure has no visible result to poll
            // for.
            waitUntil(() -> restore.getStatus() == android.os.AsyncTask.Status.FINISHED);

            // The failed restore must leave the local favourites as they were.
            assertEquals(Arrays.asList("Mecha Aurora"), store.getList("FAVORITES"));
        }
        finally
        {
            // The sync field stays null in this test, so tearDown will not restore the URL and it
            // is done here.
            AppUtils.syncServerUrl = url;
        }
    }

    @Test
    public void detailLeadsToTheAuthorsAnimeAndTheRelatedOnes() throws InterruptedException
    {
        // The config is loaded up front, as this test never starts Main.
        NotificationScheduler3.getInstance().loadConfig();
        Detail detail = detailOf(anime("it-cavalieri-del-vento", "Cavalieri del Vento"));

        detail.searchByAuthor(detail.findViewById(R.id.btnSearchByAuthor));
        Intent byAuthor = shadowOf(detail).getNextStartedActivity();
        // The search activity is built from the captured intent and should list only this author's
        // anime.
        RecyclerView authors = Robolectric.buildActivity(ani.appworld.it.activity.SearchByAuthor.class, byAuthor).setup().get()
                .findViewById(R.id.lstSearchResult);
        waitUntil(() -> titles(authors).size() >= 1);
        assertEquals(Arrays.asList("Cavalieri del Vento"), titles(authors));

        detail.searchRelated(detail.findViewById(R.id.btnSearchByAuthor));
        Intent related = shadowOf(detail).getNextStartedActivity();
        // The related search is expected to list Mecha Aurora only.
        RecyclerView relatedRows = Robolectric.buildActivity(ani.appworld.it.activity.SearchRelated.class, related).setup().get()
                .findViewById(R.id.lstSearchResult);
        waitUntil(() -> titles(relatedRows).size() >= 1);
        assertEquals(Arrays.asList("Mecha Aurora"), titles(relatedRows));
    }
    @Test
    public void anEpisodeWithOnlyAPlayerPageIsShownInTheWebPlayer() throws InterruptedException
    {
        // This anime's episode has only a player page, so Episode is expected to fall back to its
        // web player.
        Detail detail = detailOf(anime("it-il-grande-chef", "Il Grande Chef"));
        episodeRow(detail.findViewById(R.id.lstDetail), 0).performClick();
        Episode episode = Robolectric.buildActivity(Episode.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        View web = episode.findViewById(R.id.webPlayerView);
        waitUntil(() -> web.getVisibility() == View.VISIBLE);

        // The native player view stays hidden while the web player is shown.
        assertEquals(View.GONE, episode.findViewById(R.id.player_view).getVisibility());
        String page = shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data;
        // The closing quote makes the match end at episode 1, so a path such as /1x would not
        // pass.
        assertTrue(page.contains("/embed/it-il-grande-chef/1\""));
    }

    @Test
    public void theEpisodeMovedToIsStillShownWhenThePlayerIsRecreated() throws InterruptedException
    {
        Detail detail = detailOf(anime("it-cavalieri-del-vento", "Cavalieri del Vento"));
        episodeRow(detail.findViewById(R.id.lstDetail), 1).performClick();
        org.robolectric.android.controller.ActivityController<Episode> player =
                Robolectric.buildActivity(Episode.class, shadowOf(detail).getNextStartedActivity()).setup();
        waitUntil(() -> site.requests().contains("www.animeworld.so/play/it-cavalieri-del-vento/ep-2"));
        // Moving to the next episode should request ep-3 before the activity is recreated.
        player.get().findViewById(R.id.btnExoNext2).performClick();
        waitUntil(() -> site.requests().contains("www.animeworld.so/play/it-cavalieri-del-vento/ep-3"));

        // recreate() destroys and rebuilds the activity with its saved state; idling lets the
        // rebuilt player finish setting up.
        player.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // The rebuilt player must still show episode 3 of 3, and "3" must stay saved as the last
        // watched episode.
        assertEquals("3/3", ((TextView) player.get().findViewById(R.id.btn_episode)).getText().toString());
        assertEquals("3", app.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE).getString("Cavalieri del Vento", ""));
    }
}

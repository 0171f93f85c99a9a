/*
 * Drives the Arabic source's activities, services and fragments end to end under Robolectric
 * against a local SiteServer. Each test checks the requests the server logged, the rows rendered,
 * and the state left in AnimeRepository, shared preferences and list storage. setUp starts the
 * server on a free port, points AppUtils at it and selects the "AR" source both in the "RootInfo"
 * preferences and in AppUtils.animeSource; tearDown stops it. The helpers build models whose URL
 * ends in an "ar-" slug the server answers for, start Main or Detail, and block on waitUntil from
 * IndonesianSourceTest until background loading has ended. Tests that replace
 * AppUtils.syncServerUrl save the old value and put it back in a finally block.
 */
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
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.ImageButton;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ani.appworld.ar.activity.Detail;
import ani.appworld.ar.activity.Episode;
import ani.appworld.ar.activity.Main;
import ani.appworld.ar.activity.Search;
import ani.appworld.ar.adapter.DetailAdapter;
import ani.appworld.ar.adapter.SearchAdapter;
import ani.appworld.ar.notifications.AnimeJobService;
import ani.appworld.ar.notifications.NotificationIntentService;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.EpisodesHolder;
import ani.appworld.module.SettingHolder;
import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.AnimeTracker;
import site.SiteServer;
import sync.SyncServer;

/** The Arabic source's jobs, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class ArabicSourceTest
{
    /**
     * The Robolectric application, used for preferences, system services and checks on started
     * activities and services.
     */
    private Application app;
    /**
     * The server for the current test; most asserts read its requests() log.
     */
    private SiteServer site;

    /**
     * The source is written to the "RootInfo" preference and to the static AppUtils.animeSource
     * before any activity is built. commit() writes synchronously, so the preference is present
     * when setup() runs.
     */
    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Granting the external-storage write permission lets code that checks it proceed without
        // a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 lets the server take any free port; url() then reports the real one.
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "AR").commit();
        AppUtils.animeSource = "ar";
    }

    /**
     * Clearing siteServerUrl after stop() keeps a later reader from using the address of a server
     * that is gone.
     */
    @After
    public void tearDown()
    {
        site.stop();
        AppUtils.siteServerUrl = null;
    }

    /**
     * Only title and URL are set; loadDetail or Detail fill the rest. The slug after "ar-" is the
     * path the server keys on, e.g. "sahra-knights" leads to the request
     * "media/ar-sahra-knights/1/1.mp4".
     */
    private static AnimeModel anime(String title, String slug)
    {
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        anime.url = "https://anime-arabic.invalid/anime/ar-" + slug;
        return anime;
    }

    /**
     * Builds Main through create, start and resume, then waits until a fragment sits in
     * R.id.container before returning.
     */
    private static Main started() throws InterruptedException
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    /**
     * Detail is built without an intent, so the anime is handed over through
     * AppUtils.currentAnime, which must be set first. The method returns only after
     * DetailAdapter.isLoading turns false. titles(rows) is called with its result unused, the same
     * step row() takes before looking up holders.
     */
    private static Detail detailOf(String title, String slug) throws InterruptedException
    {
        AppUtils.currentAnime = anime(title, slug);
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView rows = detail.findViewById(R.id.lstDetail);
        waitUntil(() -> !((DetailAdapter) rows.getAdapter()).isLoading);
        titles(rows);
        return detail;
    }

    /**
     * Returns the bound holder at an adapter position, e.g. 1 is the second episode row;
     * findViewHolderForAdapterPosition yields null for a position with no bound holder.
     */
    private static EpisodesHolder row(Detail detail, int position)
    {
        RecyclerView rows = detail.findViewById(R.id.lstDetail);
        titles(rows);
        return (EpisodesHolder) rows.findViewHolderForAdapterPosition(position);
    }

    /**
     * The first page shows four titles in the site's order. The first scroll to the end adds two
     * more, for six. The second scroll requests page 3, which adds nothing, so the count stays at
     * 6. Filter rows sit in the drawer after all SECTIONS plus one more row, so a filter at index
     * i is clicked at SECTIONS.length + 1 + i.
     */
    @Test
    public void homePagesTheSiteListNewestFirstUntilAnEmptyPageAndADrawerFilterNarrowsIt() throws Exception
    {
        Main main = started();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 4);
        assertEquals(Arrays.asList("Sahra Knights", "Bright Garden", "Moon Harbor", "Star Caravan"), titles(list));

        scrolledToEnd(list);
        // Waiting for six titles before scrolling again keeps the page-3 request from being merged
        // with the page-2 load still in progress.
        waitUntil(() -> titles(list).size() >= 6);
        scrolledToEnd(list);
        // A count cannot be awaited here because the empty page adds no rows, so the test waits on
        // the adapter's loading flag instead.
        waitUntil(() -> !((SearchAdapter) list.getAdapter()).isLoading);
        assertEquals(6, list.getAdapter().getItemCount());
        // This exact query string is the page-3 request the paging has to issue.
        assertTrue(site.requests().contains("anime-arabic.invalid/anime-list?page=3&all="));

        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + main.filterRows.indexOf("مكتمل"));
        // Idling the main looper runs the pending fragment change. The list is then looked up
        // again, since the filtered view is a new RecyclerView.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView filtered = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(filtered).size() >= 3);
        // The screen title becomes the label of the chosen filter row.
        assertEquals("مكتمل", main.getTitle().toString());
        assertEquals(Arrays.asList("Moon Harbor", "Star Caravan", "Desert Rose"), titles(filtered));

        // The letter filter narrows the list to the single title starting with "D".
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + main.filterRows.indexOf("D"));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView letter = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(letter).size() >= 1);
        assertEquals(Arrays.asList("Desert Rose"), titles(letter));
    }

    /**
     * onQueryTextChange is called directly, as typing would. The wait is for exact equality so
     * that a partial result list does not pass. Clicking a row starts Detail and sets
     * AppUtils.currentAnime, the same static that detailOf sets.
     */
    @Test
    public void searchShowsTheSiteResultsAndARowOpensDetailWithThatAnime() throws InterruptedException
    {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        search.onQueryTextChange("moon");
        waitUntil(() -> titles(list).equals(Arrays.asList("Moon Harbor")));
        assertEquals(Arrays.asList("Moon Harbor"), titles(list));

        list.getChildAt(0).performClick();
        assertEquals(Detail.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Moon Harbor", AppUtils.currentAnime.title);
    }

    /**
     * Position 1 is the second episode. The play intent carries it as "iPosEpisode". Playback must
     * request that episode's media, store watched = true at index 1 in the repository, and save
     * the episode name under the anime's title in "AnimeArabicInfo". Reopening Detail then paints
     * row 1 with the theme's drawer-selection colour and row 0 with another colour.
     */
    @Test
    public void detailListsTheEpisodesAndAnEpisodePlaysIsMarkedWatchedAndShownAsTheLast() throws InterruptedException
    {
        Detail detail = detailOf("Sahra Knights", "sahra-knights");
        assertEquals("Sahra Knights", ((TextView) detail.findViewById(R.id.txtAnime)).getText().toString());
        assertEquals(2, AppUtils.currentAnime.episodes.size());

        row(detail, 1).contentLayout.performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Episode.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("iPosEpisode", -1));
        Episode episode = Robolectric.buildActivity(Episode.class, play).setup().get();
        // The player fetches from another thread, so the test waits for the request to appear in
        // the log.
        waitUntil(() -> site.requests().contains("media/ar-sahra-knights/1/1.mp4"));

        assertTrue(site.requests().contains("media/ar-sahra-knights/1/1.mp4"));
        assertTrue(AnimeRepository.load("Sahra Knights").episodes.get(1).watched);
        assertEquals("الحلقة 1", app.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE).getString("Sahra Knights", ""));
        // The episode activity is finished before Detail is rebuilt, so the second Detail reads
        // the saved state.
        episode.finish();

        Detail again = detailOf("Sahra Knights", "sahra-knights");
        // resolveAttribute with resolveRefs true leaves the final colour in selected.data, which
        // is compared with each row's ColorDrawable.
        TypedValue selected = new TypedValue();
        again.getTheme().resolveAttribute(R.attr.color_drawer_selection, selected, true);
        assertEquals(selected.data, ((ColorDrawable) row(again, 1).contentLayout.getBackground()).getColor());
        assertTrue(((ColorDrawable) row(again, 0).contentLayout.getBackground()).getColor() != selected.data);
    }

    /**
     * Episode is started without Detail: loadDetail fills the episode list, and the intent carries
     * the same two extras Detail sends. The next button moves playback to the next episode and
     * stores its name. After recreate(), both the name view and the preference still show that
     * episode, so the moved-to position survives the activity being rebuilt.
     */
    @Test
    public void theEpisodeMovedToInThePlayerStaysAfterTheScreenIsRecreated() throws InterruptedException
    {
        AnimeModel anime = anime("Sahra Knights", "sahra-knights");
        AnimeTracker.getInstance().loadDetail(anime);
        AppUtils.currentAnime = anime;
        org.robolectric.android.controller.ActivityController<Episode> episode = Robolectric.buildActivity(Episode.class,
                new Intent(app, Episode.class).putExtra("iPosEpisode", 1).putExtra("AnimeName", anime.title)).setup();
        episode.get().findViewById(R.id.btnExoNext2).performClick();
        assertEquals("الحلقة 2", app.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE).getString("Sahra Knights", ""));

        episode.recreate();
        assertEquals("الحلقة 2", ((TextView) episode.get().findViewById(R.id.txt_episode_name)).getText().toString());
        assertEquals("الحلقة 2", app.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE).getString("Sahra Knights", ""));
        // The controller runs pause, stop and destroy so that the activity is torn down before the
        // next test.
        episode.pause().stop().destroy();
    }

    /**
     * The first server's link for episode 0 is "media/gone.mp4", which the server does not serve.
     * Playback has to move on to the next server's HLS playlist.
     */
    @Test
    public void aDeadVideoLinkFallsBackToTheEpisodesNextServer() throws InterruptedException
    {
        AnimeModel anime = anime("Old Lantern", "old-lantern");
        AnimeTracker.getInstance().loadDetail(anime);
        AppUtils.currentAnime = anime;
        org.robolectric.android.controller.ActivityController<Episode> episode = Robolectric.buildActivity(Episode.class,
                new Intent(app, Episode.class).putExtra("iPosEpisode", 0).putExtra("AnimeName", anime.title)).setup();
        // ExoPlayer retries the dead link on the clock before it gives up: the clock is moved on.
        for (int i = 0; i < 300 && !site.requests().contains("media/ar-old-lantern/2/2/index.m3u8"); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            // The real sleep lets background loader threads act on the retries the clock advance
            // released.
            Thread.sleep(50);
        }

        // Both requests must appear in the log: the failed link first, then the fallback.
        assertTrue(site.requests().contains("media/gone.mp4"));
        assertTrue(site.requests().contains("media/ar-old-lantern/2/2/index.m3u8"));
        episode.pause().stop().destroy();
    }

    /**
     * prepareFolders must run before AppUtils.storePath is read, as the File below does. Episode 0
     * is stored with downloadState 2, a file on disk and the title in the "DOWNLOAD" list. Two
     * clicks on the watched button set and then clear the flag. Delete must remove the file, reset
     * the state to 0 and take the title off the list.
     */
    @Test
    public void theWatchedButtonTogglesAndDeleteRemovesTheDownloadedEpisode() throws Exception
    {
        AppUtils.prepareFolders(app, "AnimeArabic_DL", "AnimeArabic_CV");
        AnimeModel stored = anime("Moon Harbor", "moon-harbor");
        AnimeTracker.getInstance().loadDetail(stored);
        stored.episodes.get(0).downloadState = 2;
        AnimeRepository.save(stored);
        File file = new File(AppUtils.storePath, "MoonHarbor/2.mp4");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The same ListStore instance is read after the delete, so the removal is checked through
        // the app's own storage object.
        ListStore lists = AppUtils.getInstance().getStorage(app);
        lists.putList("DOWNLOAD", new ArrayList<>(Arrays.asList("Moon Harbor")));

        Detail detail = detailOf("Moon Harbor", "moon-harbor");
        // The holder is fetched again before each click rather than reused.
        row(detail, 0).itemView.findViewById(R.id.imgMarkSeenDetail).performClick();
        assertTrue(AnimeRepository.load("Moon Harbor").episodes.get(0).watched);
        row(detail, 0).itemView.findViewById(R.id.imgMarkSeenDetail).performClick();
        assertFalse(AnimeRepository.load("Moon Harbor").episodes.get(0).watched);

        row(detail, 0).itemView.findViewById(R.id.imgDelete).performClick();
        assertFalse(file.exists());
        assertEquals(0, AnimeRepository.load("Moon Harbor").episodes.get(0).downloadState);
        assertFalse(lists.getList("DOWNLOAD").contains("Moon Harbor"));
    }

    /**
     * Both menu actions are toggled once in Detail. Drawer positions 1 and 2 then list favourites
     * and followed anime, each holding only "Bright Garden". Removing "ANIME-SOURCE" makes Root
     * build with no source chosen. Root's row 0, the Arabic source, then shows a count of 1.
     */
    @Test
    public void favouritesAndFollowToggledInDetailAreListedInMainAndCountedByRoot() throws InterruptedException
    {
        Detail detail = detailOf("Bright Garden", "bright-garden");
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        shadowOf(detail).clickMenuItem(R.id.action_follow);

        Main main = started();
        main.onDrawerItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> titles(main.findViewById(R.id.recyclerView)).size() >= 1);
        assertEquals(Arrays.asList("Bright Garden"), titles(main.findViewById(R.id.recyclerView)));
        main.onDrawerItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> titles(main.findViewById(R.id.recyclerView)).size() >= 1);
        assertEquals(Arrays.asList("Bright Garden"), titles(main.findViewById(R.id.recyclerView)));

        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        assertEquals("1", ((TextView) RootTest.row(sources, 0).findViewById(R.id.tvCount)).getText().toString());
    }

    /**
     * Drawer position 3 opens the settings fragment. Idling the looper commits it before the
     * caller looks up R.id.list_setting.
     */
    private static Main settings() throws InterruptedException
    {
        Main main = started();
        main.onDrawerItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Unchecking the notification switch leaves no pending jobs, and checking it again schedules
     * AnimeJobService. The change-source row opens a dialog whose positive button removes
     * "ANIME-SOURCE" and starts Root.
     */
    @Test
    public void settingsSwitchNotificationsAndChangeTheSourceBackToRoot() throws InterruptedException
    {
        Main main = settings();
        RecyclerView rows = main.findViewById(R.id.list_setting);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        SettingHolder notifications = rowWithIcon(rows, R.drawable.ic_enable_notifications);
        notifications.switchButton.setChecked(false);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        notifications.switchButton.setChecked(true);
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        rowWithIcon(rows, R.drawable.ic_animeindo).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The stored anime has downloaded = true, episode 0 in state 2 and progress 0.5. The cache
     * row's list dialog, entry 1 (the second item), must reset the download state and flag but
     * keep progress. The zero delta makes the progress comparison exact.
     */
    @Test
    public void cleaningTheDownloadsResetsTheDownloadStateDetailShows() throws InterruptedException
    {
        AnimeModel stored = anime("Star Caravan", "star-caravan");
        AnimeTracker.getInstance().loadDetail(stored);
        stored.downloaded = true;
        stored.episodes.get(0).downloadState = 2;
        stored.episodes.get(0).progress = 0.5f;
        AnimeRepository.save(stored);
        AppUtils.getInstance().getStorage(app).putList("DOWNLOAD", new ArrayList<>(Arrays.asList("Star Caravan")));

        Main main = settings();
        rowWithIcon(main.findViewById(R.id.list_setting), R.drawable.ic_cache).itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Cleaning runs off the main thread, so the test polls the repository until the state
        // reaches 0.
        waitUntil(() -> AnimeRepository.load("Star Caravan").episodes.get(0).downloadState == 0);

        AnimeModel cleaned = AnimeRepository.load("Star Caravan");
        assertEquals(0, cleaned.episodes.get(0).downloadState);
        assertFalse(cleaned.downloaded);
        assertEquals(0.5f, cleaned.episodes.get(0).progress, 0f);
    }

    /**
     * Sync is keyed by the stored "Email": two favourites are uploaded, the local list is emptied,
     * and the sync button must restore both in the same order. The sign-in button must start the
     * sign-in hub activity for a result. The subscribe row must leave AdManager.adsRemoved false
     * and show the "not available" toast, because no purchase can complete here.
     */
    @Test
    public void signInGoesToGoogleSyncRestoresTheServerListsAndRemoveAdsStaysUnpaid() throws Exception
    {
        // A second server on a free port handles sync; the previous URL is saved so the finally
        // block can restore it.
        SyncServer sync = SyncServer.start(0);
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        try
        {
            String email = "reader@example.com";
            app.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
            ListStore store = AppUtils.getInstance().getStorage(app);
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Moon Harbor", "Desert Rose")));
            assertTrue(AppUtils.uploadBackup("AnimeArabic", email));
            store.putList("FAVORITES", new ArrayList<>());

            Main main = settings();
            main.findViewById(R.id.btn_SyncData).performClick();
            waitUntil(() -> store.getList("FAVORITES").size() == 2);
            assertEquals(Arrays.asList("Moon Harbor", "Desert Rose"), store.getList("FAVORITES"));

            main.findViewById(R.id.signIn).performClick();
            Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());

            rowWithIcon(main.findViewById(R.id.list_setting), R.drawable.ic_subscribe).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AdManager.adsRemoved);
            assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Purchase is not available right now"));
        }
        finally
        {
            sync.stop();
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    @Test
    public void aReplacingSyncThatCannotReachTheServerKeepsTheLocalLists() throws Exception
    {
        // Stopping the sync server right after start leaves AppUtils pointing at a closed port, so
        // every sync request fails.
        SyncServer sync = SyncServer.start(0);
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        sync.stop();
        try
        {
            AppUtils.prepareFolders(app, "AnimeArabic_DL", "AnimeArabic_CV");
            app.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE).edit().putString("Email", "reader@example.com").commit();
            ListStore store = AppUtils.getInstance().getStorage(app);
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Moon Harbor")));

            Main main = settings();
            ani.appworld.ar.activity.SettingFragment fragment = (ani.appworld.ar.activity.SettingFragment)
                    main.getSupportFragmentManager().findFragmentById(R.id.container);
            // The "sync data" choice of the dialog shown after sign-in (Google's sign-in can't be had here).
            fragment.new SyncDataTask(false).executeOnExecutor(AppUtils.syncExecutor, false);
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Sync Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            assertEquals("Sync Failed", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

            assertEquals(Arrays.asList("Moon Harbor"), store.getList("FAVORITES"));
        }
        finally
        {
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    /**
     * A followed anime is saved with its current episodes as the baseline. A start run of
     * NotificationIntentService then finds nothing new and posts nothing. releaseUpcoming is
     * called only after that run. The boot receiver must then schedule AnimeJobService, whose
     * onStartJob starts the notification service. That service posts one notification naming the
     * anime, with a content intent that opens Main with "Notification-Flag" set. It also marks the
     * model fetched; opening Detail clears the mark.
     */
    @Test
    public void noNewEpisodeNoNotificationThenTheStartersJobAfterANewEpisodePostsTheNotificationThatOpensMainAndDetailClearsTheMark() throws Exception
    {
        AppUtils.getInstance().getStorage(app).putList("FOLLOW", new ArrayList<>(Arrays.asList("Sahra Knights")));
        AnimeModel anime = anime("Sahra Knights", "sahra-knights");
        AnimeTracker.getInstance().loadDetail(anime);
        AnimeRepository.save(anime);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent start = new Intent(app, NotificationIntentService.class).setAction("ACTION_START");
        // handleIntent runs the service's work synchronously on the test thread, so the asserts
        // that follow see its result.
        Robolectric.buildIntentService(NotificationIntentService.class, start).create().handleIntent();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        site.releaseUpcoming();

        new ani.appworld.ar.notifications.NotificationServiceStarterReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // onStartJob is called with null because only the service it starts is checked, through
        // getNextStartedService.
        Robolectric.buildService(AnimeJobService.class).create().get().onStartJob(null);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationIntentService.class, check).create().handleIntent();

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Sahra Knights"));
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));
        assertTrue(AnimeRepository.load("Sahra Knights").fetched);

        detailOf("Sahra Knights", "sahra-knights");
        assertFalse(AnimeRepository.load("Sahra Knights").fetched);
    }

    /**
     * The first update-service run sees the released episode, marks fetched and stores three
     * episodes. The test then clears the mark and drops one episode, so there is again a new one
     * to find. A second run right after the first must leave fetched false, showing that the
     * service does not check again so soon.
     */
    @Test
    public void theUpdateServiceMarksANewEpisodeAtMostOnceEveryEightHours() throws Exception
    {
        AppUtils.getInstance().getStorage(app).putList("FOLLOW", new ArrayList<>(Arrays.asList("Sahra Knights")));
        AnimeModel anime = anime("Sahra Knights", "sahra-knights");
        AnimeTracker.getInstance().loadDetail(anime);
        AnimeRepository.save(anime);
        site.releaseUpcoming();
        Intent refresh = new Intent(app, ani.appworld.ar.common.AnimeUpdateService.class)
                .putStringArrayListExtra("FAVORITES", new ArrayList<>())
                .putStringArrayListExtra("FOLLOW", new ArrayList<>(Arrays.asList("Sahra Knights")));

        Robolectric.buildIntentService(ani.appworld.ar.common.AnimeUpdateService.class, refresh).create().handleIntent();
        assertTrue(AnimeRepository.load("Sahra Knights").fetched);
        assertEquals(3, AnimeRepository.load("Sahra Knights").episodes.size());

        AnimeModel seen = AnimeRepository.load("Sahra Knights");
        seen.fetched = false;
        seen.episodes.remove(0);
        AnimeRepository.save(seen);
        Robolectric.buildIntentService(ani.appworld.ar.common.AnimeUpdateService.class, refresh).create().handleIntent();
        assertFalse(AnimeRepository.load("Sahra Knights").fetched);
    }

    /**
     * The update service reads the new episode first and sets fetched. The notification service
     * started through createStartIntent must still post exactly one notification naming the anime,
     * so an episode already read does not go unannounced.
     */
    @Test
    public void aNewEpisodeTheUpdateServiceReadFirstIsStillAnnouncedByTheNotification() throws Exception
    {
        ArrayList<String> follow = new ArrayList<>(Arrays.asList("Sahra Knights"));
        AppUtils.getInstance().getStorage(app).putList("FOLLOW", follow);
        AnimeModel anime = anime("Sahra Knights", "sahra-knights");
        AnimeTracker.getInstance().loadDetail(anime);
        AnimeRepository.save(anime);
        site.releaseUpcoming();

        Intent refresh = new Intent(app, ani.appworld.ar.common.AnimeUpdateService.class)
                .putStringArrayListExtra("FAVORITES", new ArrayList<>())
                .putStringArrayListExtra("FOLLOW", follow);
        Robolectric.buildIntentService(ani.appworld.ar.common.AnimeUpdateService.class, refresh).create().handleIntent();
        assertTrue(AnimeRepository.load("Sahra Knights").fetched);
        Robolectric.buildIntentService(NotificationIntentService.class, NotificationIntentService.createStartIntent(app)).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Sahra Knights"));
    }
}

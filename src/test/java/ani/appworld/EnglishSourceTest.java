/*
 * Drives the English source's activities, services and fragments under Robolectric against a local
 * SiteServer, checking logged requests, rendered rows, preferences and stored models. setUp starts
 * the server on a free port, points AppUtils at it and selects the "EN" source in "RootInfo" and
 * in AppUtils.animeSource; tearDown stops it and clears the URL. Models get an "en-" slug built
 * from the title, and list storage is read through a ListStore on "AnimeOnline_preferences".
 * Detail and the episode list are reached through the same helper pattern as the Arabic tests.
 * Each test waits on background work with waitUntil before asserting.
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
import android.view.View;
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

import ani.appworld.en.activity.Detail;
import ani.appworld.en.activity.Episode;
import ani.appworld.en.activity.Main;
import ani.appworld.en.activity.Search;
import ani.appworld.en.adapter.DetailAdapter;
import ani.appworld.en.adapter.SearchAdapter;
import ani.appworld.en.notifications.AnimeJobService;
import ani.appworld.en.notifications.NotificationIntentService;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.EpisodesHolder;
import ani.appworld.module.SettingHolder;
import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.AnimeSiteManager;
import site.SiteServer;
import sync.SyncServer;

/** The English source's jobs, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class EnglishSourceTest
{
    private Application app;
    private SiteServer site;

    /**
     * The source goes into the preference and the static before any activity is built, and
     * commit() makes the write synchronous.
     */
    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "EN").commit();
        AppUtils.animeSource = "en";
    }

    /**
     * Clearing the URL after stop() keeps later code from reaching a server that is gone.
     */
    @After
    public void tearDown()
    {
        site.stop();
        AppUtils.siteServerUrl = null;
    }

    /**
     * The slug is the title lower-cased with each space replaced by a hyphen. "Star Courier"
     * becomes "star-courier", the path segment in "media/en-star-courier/2/2.mp4". Only plain
     * spaces are replaced.
     */
    private static AnimeModel anime(String title)
    {
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        anime.url = "https://kisame.tv/info/en-" + title.toLowerCase().replace(' ', '-');
        return anime;
    }

    /**
     * Returns only once a fragment is attached to R.id.container.
     */
    private static Main started() throws InterruptedException
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    /**
     * Detail takes its anime from AppUtils.currentAnime, so that static is set before the build.
     * The method returns after the adapter's loading flag drops.
     */
    private static Detail detailOf(String title) throws InterruptedException
    {
        AppUtils.currentAnime = anime(title);
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView rows = detail.findViewById(R.id.lstDetail);
        waitUntil(() -> !((DetailAdapter) rows.getAdapter()).isLoading);
        titles(rows);
        return detail;
    }

    /**
     * Returns null for a position that has no bound holder.
     */
    private static EpisodesHolder row(Detail detail, int position)
    {
        RecyclerView rows = detail.findViewById(R.id.lstDetail);
        titles(rows);
        return (EpisodesHolder) rows.findViewHolderForAdapterPosition(position);
    }

    /**
     * The config file must be requested before the first list page. The second scroll requests
     * page 3, which is empty, so the total stays at five. The "Completed" filter shows two titles
     * and sets the screen title.
     */
    @Test
    public void homeReadsTheConfigThenPagesTheSiteListUntilAnEmptyPageAndADrawerFilterNarrowsIt() throws Exception
    {
        Main main = started();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 3);
        assertEquals(Arrays.asList("Iron Harbor", "Moonlit Bakery", "School of Storms"), titles(list));
        List<String> asked = site.requests();
        // indexOf returns -1 for a missing request, so config >= 0 is checked first. The page-1
        // index must be larger, which means config was requested earlier.
        int config = asked.indexOf("config.appworld.invalid/config/english.tvt");
        assertTrue(config >= 0 && asked.indexOf("kisame.to/anime-list.html?page=1") > config);

        scrolledToEnd(list);
        waitUntil(() -> titles(list).size() >= 5);
        // The wait is on the loading flag because the empty page adds no rows.
        scrolledToEnd(list);
        waitUntil(() -> !((SearchAdapter) list.getAdapter()).isLoading);
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(site.requests().contains("kisame.to/anime-list.html?page=3"));

        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + main.filterRows.indexOf("Completed"));
        // Idling commits the filter fragment, and the list is then looked up again.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView filtered = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(filtered).size() >= 2);
        assertEquals("Completed", main.getTitle().toString());
        assertEquals(Arrays.asList("Moonlit Bakery", "Silent Blade"), titles(filtered));
    }

    /**
     * The wait demands exactly one result. The row click starts Detail and leaves the chosen anime
     * in AppUtils.currentAnime.
     */
    @Test
    public void searchShowsTheSiteSearchResultsAndARowOpensDetailWithThatAnime() throws InterruptedException
    {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        search.onQueryTextChange("star");
        waitUntil(() -> titles(list).equals(Arrays.asList("Star Courier")));
        assertEquals(Arrays.asList("Star Courier"), titles(list));

        list.getChildAt(0).performClick();
        assertEquals(Detail.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Star Courier", AppUtils.currentAnime.title);
    }

    /**
     * Playing position 1 must fetch that episode's media, mark index 1 watched and save "Star
     * Courier Episode 2" under the title in "AnimeOnlineInfo". On reopen, row 1 takes the theme's
     * colorPrimaryContainer and row 0 does not.
     */
    @Test
    public void detailListsTheEpisodesAndAnEpisodePlaysIsMarkedWatchedAndShownAsTheLast() throws InterruptedException
    {
        Detail detail = detailOf("Star Courier");
        assertEquals("Star Courier", ((TextView) detail.findViewById(R.id.txtAnime)).getText().toString());
        assertEquals(3, AppUtils.currentAnime.episodes.size());

        row(detail, 1).contentLayout.performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Episode.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("iPosEpisode", -1));
        Episode episode = Robolectric.buildActivity(Episode.class, play).setup().get();
        waitUntil(() -> site.requests().contains("media/en-star-courier/2/2.mp4"));

        assertTrue(site.requests().contains("media/en-star-courier/2/2.mp4"));
        assertTrue(AnimeRepository.loadAnime("Star Courier").episodes.get(1).watched);
        assertEquals("Star Courier Episode 2", app.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE).getString("Star Courier", ""));
        episode.finish();

        Detail again = detailOf("Star Courier");
        TypedValue selected = new TypedValue();
        again.getTheme().resolveAttribute(R.attr.colorPrimaryContainer, selected, true);
        assertEquals(selected.data, ((ColorDrawable) row(again, 1).contentLayout.getBackground()).getColor());
        assertTrue(((ColorDrawable) row(again, 0).contentLayout.getBackground()).getColor() != selected.data);
    }

    /**
     * Episode 1 of this anime has no direct media link, so the player must show the WebView and
     * load the episode's embed page. The test waits for the view to become visible, then reads the
     * last loaded URL from the WebView shadow.
     */
    @Test
    public void anEpisodeWithOnlyAPageLinkOpensInTheWebPlayer() throws InterruptedException
    {
        AnimeModel anime = anime("Moonlit Bakery");
        AnimeSiteManager.getInstance().loadAnimeDetails(anime.title, anime, anime.url);
        AppUtils.currentAnime = anime;
        Episode episode = Robolectric.buildActivity(Episode.class,
                new Intent(app, Episode.class).putExtra("iPosEpisode", 1).putExtra("AnimeName", anime.title)).setup().get();
        View web = episode.findViewById(R.id.webPlayerView);
        waitUntil(() -> web.getVisibility() == View.VISIBLE);

        assertTrue(shadowOf((android.webkit.WebView) web).getLastLoadedUrl().endsWith("/embed/en-moonlit-bakery/1"));
    }

    /**
     * prepareFolders sets AppUtils.storePath before the file path uses it. The episode is stored
     * with downloadState 2, a file and a "DOWNLOAD" entry. Marking and unmarking must leave
     * watched false, with the button's tag back at 0. Delete must remove the file, reset the state
     * and drop the entry.
     */
    @Test
    public void theWatchedButtonUnmarksAndDeleteRemovesTheDownloadedEpisode() throws Exception
    {
        AppUtils.prepareFolders(app, "AnimeOnline_DL", "AnimeOnline_CV");
        AnimeModel stored = anime("Silent Blade");
        AnimeSiteManager.getInstance().loadAnimeDetails(stored.title, stored, stored.url);
        stored.episodes.get(0).downloadState = 2;
        AnimeRepository.saveAnime(stored);
        File file = new File(AppUtils.storePath, "SilentBlade/SilentBladeEpisode2.mp4");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[]{1, 2, 3});
        ListStore lists = new ListStore(app, "AnimeOnline_preferences");
        lists.putList("DOWNLOAD", new ArrayList<>(Arrays.asList("Silent Blade")));

        Detail detail = detailOf("Silent Blade");
        // The button is looked up again after the first click instead of reusing this reference.
        ImageButton watched = row(detail, 0).itemView.findViewById(R.id.imgMarkSeenDetail);
        watched.performClick();
        assertTrue(AnimeRepository.loadAnime("Silent Blade").episodes.get(0).watched);
        watched = row(detail, 0).itemView.findViewById(R.id.imgMarkSeenDetail);
        watched.performClick();
        assertFalse(AnimeRepository.loadAnime("Silent Blade").episodes.get(0).watched);
        assertEquals(0, (int) row(detail, 0).itemView.findViewById(R.id.imgMarkSeenDetail).getTag());

        row(detail, 0).itemView.findViewById(R.id.imgDelete).performClick();
        assertFalse(file.exists());
        assertEquals(0, AnimeRepository.loadAnime("Silent Blade").episodes.get(0).downloadState);
        assertFalse(lists.getList("DOWNLOAD").contains("Silent Blade"));
    }

    /**
     * After both menu toggles, drawer rows 1 and 2 titled "Favorites" and "Follow" each list the
     * one anime. Root's row 2, the English source, shows a count of 1.
     */
    @Test
    public void favouritesAndFollowToggledInDetailAreListedInMainAndCountedByRoot() throws InterruptedException
    {
        Detail detail = detailOf("Iron Harbor");
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        shadowOf(detail).clickMenuItem(R.id.action_follow);

        Main main = started();
        main.onDrawerItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> titles(main.findViewById(R.id.recyclerView)).size() >= 1);
        assertEquals("Favorites", main.getTitle().toString());
        assertEquals(Arrays.asList("Iron Harbor"), titles(main.findViewById(R.id.recyclerView)));
        main.onDrawerItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> titles(main.findViewById(R.id.recyclerView)).size() >= 1);
        assertEquals("Follow", main.getTitle().toString());
        assertEquals(Arrays.asList("Iron Harbor"), titles(main.findViewById(R.id.recyclerView)));

        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        assertEquals("1", ((TextView) RootTest.row(sources, 2).findViewById(R.id.tvCount)).getText().toString());
    }

    /**
     * Drawer position 3 is settings; idling commits the fragment before rows are read.
     */
    private static Main settings() throws InterruptedException
    {
        Main main = started();
        main.onDrawerItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Switching notifications off leaves no jobs, and on schedules AnimeJobService. Confirming the
     * source change clears "ANIME-SOURCE" and starts Root.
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
     * This source's sync and login buttons use other view ids (sync_btn, btn_logIn) than the
     * Arabic screen. The upload, clear and restore sequence and the unpaid remove-ads check are
     * the same.
     */
    @Test
    public void signInGoesToGoogleSyncRestoresTheServerListsAndRemoveAdsStaysUnpaid() throws Exception
    {
        // The previous sync URL is kept and restored in finally.
        SyncServer sync = SyncServer.start(0);
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        try
        {
            String email = "reader@example.com";
            app.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
            ListStore store = new ListStore(app, "AnimeOnline_preferences");
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Star Courier", "Silent Blade")));
            assertTrue(AppUtils.uploadBackup("AnimeOnline", email));
            store.putList("FAVORITES", new ArrayList<>());

            Main main = settings();
            main.findViewById(R.id.sync_btn).performClick();
            waitUntil(() -> store.getList("FAVORITES").size() == 2);
            assertEquals(Arrays.asList("Star Courier", "Silent Blade"), store.getList("FAVORITES"));

            main.findViewById(R.id.btn_logIn).performClick();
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
        // The server is stopped at once, so the URL points at a closed port and the sync must
        // fail.
        SyncServer sync = SyncServer.start(0);
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        sync.stop();
        try
        {
            AppUtils.prepareFolders(app, "AnimeOnline_DL", "AnimeOnline_CV");
            app.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE).edit().putString("Email", "reader@example.com").commit();
            ListStore store = new ListStore(app, "AnimeOnline_preferences");
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Star Courier")));

            Main main = settings();
            ani.appworld.en.activity.SettingFragment fragment = (ani.appworld.en.activity.SettingFragment)
                    main.getSupportFragmentManager().findFragmentById(R.id.container);
            // The "sync data" choice of the dialog shown after sign-in (Google's sign-in can't be had here).
            fragment.new SyncDataTask(false).executeOnExecutor(AppUtils.syncExecutor, false);
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Sync Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            assertEquals("Sync Failed", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

            assertEquals(Arrays.asList("Star Courier"), store.getList("FAVORITES"));
        }
        finally
        {
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    /**
     * loadAnimeDetails leaves the model in the repository, so it is reloaded, given lastFetched =
     * 0 and saved. With that value the job's first check treats the anime as due. After
     * releaseUpcoming, the started NotificationIntentService must post one notification naming the
     * anime that opens Main with "Notification-Flag". Opening Detail must clear fetched.
     */
    @Test
    public void theJobsFirstCheckAfterANewEpisodePostsTheNotificationThatOpensMainAndDetailClearsTheMark() throws Exception
    {
        new ListStore(app, "AnimeOnline_preferences").putList("FOLLOW", new ArrayList<>(Arrays.asList("Iron Harbor")));
        AnimeModel anime = anime("Iron Harbor");
        AnimeSiteManager.getInstance().loadAnimeDetails(anime.title, anime, anime.url);
        anime = AnimeRepository.loadAnime("Iron Harbor");
        anime.lastFetched = 0;
        AnimeRepository.saveAnime(anime);
        site.releaseUpcoming();

        // onStartJob is given null; only the service it starts is checked.
        Robolectric.buildService(AnimeJobService.class).create().get().onStartJob(null);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationIntentService.class, check).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Iron Harbor"));
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));

        detailOf("Iron Harbor");
        assertFalse(AnimeRepository.loadAnime("Iron Harbor").fetched);
    }
}

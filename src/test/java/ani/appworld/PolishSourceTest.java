/*
 * End-to-end Robolectric tests of the Polish source, driven against a local SiteServer started
 * with port 0. Before each test, AppUtils.siteServerUrl points at that server, and "PL" is stored
 * as the chosen source. Root, Main, Search, Detail, Episode, the settings fragment, the sync
 * client and the notification services therefore all read its pages. Helpers build an AnimeModel
 * under FavoriteTracker.baseUrl and start activities. Loading happens asynchronously, so tests
 * poll with waitUntil before asserting on rows, preferences, the server's request log and
 * Robolectric's shadows of started activities, jobs and notifications. Static AppUtils fields are
 * shared across tests, so each one that changes them puts them back.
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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ani.appworld.module.AnimeModel;
import ani.appworld.module.EpisodesHolder;
import ani.appworld.module.SettingHolder;
import ani.appworld.pl.activity.Detail;
import ani.appworld.pl.activity.Episode;
import ani.appworld.pl.activity.Main;
import ani.appworld.pl.activity.Search;
import ani.appworld.pl.activity.SettingFragment;
import ani.appworld.pl.adapter.DetailAdapter;
import ani.appworld.pl.adapter.SearchAdapter;
import ani.appworld.pl.common.AnimeUpdateService;
import ani.appworld.pl.notifications.AnimeJobService;
import ani.appworld.pl.notifications.NotificationIntentService;
import ani.appworld.pl.notifications.NotificationServiceStarterReceiver;
import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.FavoriteTracker;
import site.SiteServer;
import sync.SyncServer;

/** The Polish source's jobs, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class PolishSourceTest
{
    private Application app;
    private SiteServer site;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so permission checks in the screens under test
        // pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        // commit() writes synchronously, so an activity built right after already reads the stored
        // source; AppUtils.animeSource carries the same choice in memory.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "PL").commit();
        AppUtils.animeSource = "pl";
    }

    @After
    public void tearDown()
    {
        // Stopping the server and clearing the URL keeps one test's port from reaching the next
        // test.
        site.stop();
        AppUtils.siteServerUrl = null;
    }

    /**
     * Only title and url are filled; for example, slug "pl-cisza-nad-wisla" gives baseUrl +
     * "/anime/pl-cisza-nad-wisla", which the site resolves to that anime.
     */
    private static AnimeModel anime(String slug, String title)
    {
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        anime.url = FavoriteTracker.baseUrl + "/anime/" + slug;
        return anime;
    }

    private static Main started(Intent intent) throws InterruptedException
    {
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        // Polls until the container holds a fragment, so callers can click drawer items or read
        // lists right away.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    private static Detail detailOf(String slug, String title) throws InterruptedException
    {
        // currentAnime is set before building because Detail is started here with no extras.
        AppUtils.currentAnime = anime(slug, title);
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView rows = detail.findViewById(R.id.lstDetail);
        // Waits for the DetailAdapter to stop loading, then reads the row titles once before
        // returning.
        waitUntil(() -> !((DetailAdapter) rows.getAdapter()).isLoading);
        titles(rows);
        return detail;
    }

    @Test
    public void pickedInRootMainPagesTheSiteListAndAGenreInTheDrawerNarrowsIt() throws Exception
    {
        // With no stored source, Root lists the sources, and row 7 is the one that leads to this
        // source's Main.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        sources.performItemClick(RootTest.row(sources, 7), 7, 0);
        Intent next = RootTest.waitForNextActivity(root);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());

        Main main = started(next);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The first page gives three titles; each scroll to the end asks for the next page, and
        // five rows end the list. The request log then shows the page=3 call with an empty genre.
        waitUntil(() -> titles(list).size() >= 3);
        assertEquals(Arrays.asList("Akademia Burz", "Bursztynowy Smok", "Cisza nad Wisłą"), titles(list));
        scrolledToEnd(list);
        waitUntil(() -> titles(list).size() >= 5);
        scrolledToEnd(list);
        waitUntil(() -> !((SearchAdapter) list.getAdapter()).isLoading);
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(site.requests().contains("animepolsku.example/anime?page=3&genre="));

        // A genre's drawer position follows the drawer layout: the sections, one extra row, then
        // filterRows, so "Komedia" sits at SECTIONS.length + 1 + its index.
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + main.filterRows.indexOf("Komedia"));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView filtered = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(filtered).size() >= 2);
        assertEquals("Komedia", main.getTitle().toString());
        assertEquals(Arrays.asList("Akademia Burz", "Kawiarnia pod Lipami"), titles(filtered));
    }

    @Test
    public void mainsSearchFillsSearchAdapterRowsAndARowOpensDetail() throws InterruptedException
    {
        Main main = started(new Intent(app, Main.class));
        // Robolectric only records the started intent, so Search is built from it by hand.
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Search.class.getName(), open.getComponent().getClassName());
        Search search = Robolectric.buildActivity(Search.class, open).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        // Typing "kurier" narrows the results to one title; the result arrives asynchronously,
        // hence the poll.
        search.onQueryTextChange("kurier");
        waitUntil(() -> titles(list).equals(Arrays.asList("Gwiezdny Kurier")));

        list.getChildAt(0).performClick();
        assertEquals(Detail.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // Clicking the row sets AppUtils.currentAnime before Detail starts, so the next screen
        // gets the anime through that static field.
        assertEquals("Gwiezdny Kurier", AppUtils.currentAnime.title);
    }

    @Test
    public void detailListsTheEpisodesAndAnEpisodeResolvedByFavoriteTrackerPlaysIsWatchedAndKeptAsTheLast() throws InterruptedException
    {
        Detail detail = detailOf("pl-gwiezdny-kurier", "Gwiezdny Kurier");
        assertEquals("Gwiezdny Kurier", ((TextView) detail.findViewById(R.id.txtAnime)).getText().toString());
        assertEquals("Sci-Fi, Akcja", ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());
        // Loading the page filled currentAnime.episodes with the two episodes the site lists.
        assertEquals(2, AppUtils.currentAnime.episodes.size());

        RecyclerView rows = detail.findViewById(R.id.lstDetail);
        ((EpisodesHolder) rows.findViewHolderForAdapterPosition(0)).contentLayout.performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Episode.class.getName(), play.getComponent().getClassName());
        Episode episode = Robolectric.buildActivity(Episode.class, play).setup().get();
        // Playback is confirmed by the site receiving the request for that episode's media file.
        waitUntil(() -> site.requests().contains("media/pl-gwiezdny-kurier/2/1.mp4"));

        // The watched flag is persisted in AnimeRepository, and the last-watched label is kept in
        // AnimePolishInfo under the anime title; 720 is the quality picked.
        assertTrue(AnimeRepository.loadAnime("Gwiezdny Kurier").episodes.get(0).watched);
        assertEquals("Gwiezdny Kurier Odcinek 2", app.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE).getString("Gwiezdny Kurier", ""));
        assertEquals(720, AppUtils.selectedQuality);
        // The episode button opens a dialog that lists all of the anime's episodes under its name.
        episode.findViewById(R.id.btn_episode).performClick();
        AlertDialog episodes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gwiezdny Kurier", ((TextView) episodes.findViewById(R.id.txtAnimeName)).getText().toString());
        assertEquals(2, ((RecyclerView) episodes.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        episode.finish();

        Detail again = detailOf("pl-gwiezdny-kurier", "Gwiezdny Kurier");
        RecyclerView shown = again.findViewById(R.id.lstDetail);
        TypedValue selected = new TypedValue();
        again.getTheme().resolveAttribute(R.attr.colorPrimaryContainer, selected, true);
        // On reopening, the watched episode's row is painted with the theme's
        // colorPrimaryContainer.
        assertEquals(selected.data, ((ColorDrawable) ((EpisodesHolder) shown.findViewHolderForAdapterPosition(0)).contentLayout.getBackground()).getColor());
    }

    @Test
    public void anEpisodeWithOnlyAnEmbedPageOpensInTheWebPlayer() throws InterruptedException
    {
        AnimeModel anime = anime("pl-kawiarnia-pod-lipami", "Kawiarnia pod Lipami");
        // Details are loaded before Episode is built; iPosEpisode 1 with AnimeName selects an
        // episode that has only an embed page, so the web player is shown.
        FavoriteTracker.getInstance().loadDetails(anime);
        AppUtils.currentAnime = anime;
        Episode episode = Robolectric.buildActivity(Episode.class,
                new Intent(app, Episode.class).putExtra("iPosEpisode", 1).putExtra("AnimeName", anime.title)).setup().get();
        View web = episode.findViewById(R.id.webPlayerView);
        waitUntil(() -> web.getVisibility() == View.VISIBLE);

        // The page handed to the WebView embeds the episode's embed path.
        assertTrue(shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data.contains("/embed/pl-kawiarnia-pod-lipami/1"));
    }

    @Test
    public void aVideoTheWebPlayerPageAsksForIsHandedToTheNativePlayer() throws InterruptedException
    {
        AnimeModel anime = anime("pl-kawiarnia-pod-lipami", "Kawiarnia pod Lipami");
        FavoriteTracker.getInstance().loadDetails(anime);
        AppUtils.currentAnime = anime;
        Episode episode = Robolectric.buildActivity(Episode.class,
                new Intent(app, Episode.class).putExtra("iPosEpisode", 1).putExtra("AnimeName", anime.title)).setup().get();
        android.webkit.WebView web = episode.findViewById(R.id.webPlayerView);
        waitUntil(() -> web.getVisibility() == View.VISIBLE);

        // The embedded player page asks for its video file, as a WebView would.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, site.url() + "/media/pl-kawiarnia-pod-lipami/1/1.mp4");
        // After the intercepted request, the app fetches the file itself, and the poll waits for
        // the site to log it.
        waitUntil(() -> site.requests().contains("media/pl-kawiarnia-pod-lipami/1/1.mp4"));

        // The web view is then hidden and the native player view shown in its place.
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.player_view).getVisibility());
        assertTrue(site.requests().contains("media/pl-kawiarnia-pod-lipami/1/1.mp4"));
    }

    @Test
    public void anEpisodeOpenedByNameReadsTheStoredAnimeAndTheOldestHasNoPrevious() throws InterruptedException
    {
        AnimeModel anime = anime("pl-cisza-nad-wisla", "Cisza nad Wisłą");
        FavoriteTracker.getInstance().loadDetails(anime);
        AnimeRepository.saveAnime(anime);
        // With currentAnime null, the episode can only come from the anime saved just above under
        // the same title.
        AppUtils.currentAnime = null;
        Episode episode = Robolectric.buildActivity(Episode.class,
                new Intent(app, Episode.class).putExtra("iPosEpisode", 1).putExtra("AnimeName", anime.title)).setup().get();
        waitUntil(() -> site.requests().contains("media/pl-cisza-nad-wisla/1/1.mp4"));
        TextView name = episode.findViewById(R.id.txt_episode_name);
        assertEquals("Odcinek 1", name.getText().toString());

        // Previous on the oldest episode leaves both the shown name and the stored last-watched
        // label at "Odcinek 1".
        episode.findViewById(R.id.btnExoPrev2).performClick();
        assertEquals("Odcinek 1", name.getText().toString());
        assertEquals("Cisza nad Wisłą Odcinek 1", app.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE).getString(anime.title, ""));
    }

    @Test
    public void favouritesAndFollowToggledInDetailAreListedInMainAndCountedByRoot() throws InterruptedException
    {
        Detail detail = detailOf("pl-cisza-nad-wisla", "Cisza nad Wisłą");
        // The menu items toggle favourites and follow for the shown anime; drawer sections 1 and 2
        // of Main then each list it.
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        shadowOf(detail).clickMenuItem(R.id.action_follow);

        Main main = started(new Intent(app, Main.class));
        main.onDrawerItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> titles(main.findViewById(R.id.recyclerView)).size() >= 1);
        assertEquals(Arrays.asList("Cisza nad Wisłą"), titles(main.findViewById(R.id.recyclerView)));
        main.onDrawerItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> titles(main.findViewById(R.id.recyclerView)).size() >= 1);
        assertEquals(Arrays.asList("Cisza nad Wisłą"), titles(main.findViewById(R.id.recyclerView)));

        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        // Root's row 7 count reads "1" once the one anime has been added.
        assertEquals("1", ((TextView) RootTest.row(sources, 7).findViewById(R.id.tvCount)).getText().toString());
    }

    /**
     * Opens drawer section 3, the settings screen, and idles the looper so its fragment is
     * attached.
     */
    private Main settings() throws InterruptedException
    {
        Main main = started(new Intent(app, Main.class));
        main.onDrawerItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void settingsSwitchTheTrackingJobAndChangeTheSourceBackToRoot() throws InterruptedException
    {
        Main main = settings();
        RecyclerView rows = main.findViewById(R.id.listSetting);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // rowWithIcon finds a settings row by its icon; unchecking the switch cancels the job, and
        // checking it schedules AnimeJobService again.
        SettingHolder notifications = rowWithIcon(rows, R.drawable.ic_enable_notifications);
        notifications.switchButton.setChecked(false);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        notifications.switchButton.setChecked(true);
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // The source row opens a confirm dialog; its positive button removes ANIME-SOURCE and
        // starts Root.
        rowWithIcon(rows, R.drawable.ic_animeindo).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInGoesToGoogleSyncImportsTheServerListsAndRemoveAdsStaysUnpaid() throws Exception
    {
        SyncServer sync = SyncServer.start(0);
        // The previous sync URL is kept and put back in finally, so it is restored even when an
        // assertion fails.
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        try
        {
            String email = "czytelnik@example.com";
            // The stored email selects the server-side backup that upload and restore use.
            app.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
            ListStore store = new ListStore(app, "AnimePolish_preferences");
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Gwiezdny Kurier", "Akademia Burz")));
            assertTrue(AppUtils.uploadBackup("AnimePolish", email));
            // The local list is emptied after the upload, so the sync below can only refill it
            // from the server.
            store.putList("FAVORITES", new ArrayList<>());

            Main main = settings();
            main.findViewById(R.id.btnSync).performClick();
            waitUntil(() -> store.getList("FAVORITES").size() == 2);
            assertEquals(Arrays.asList("Gwiezdny Kurier", "Akademia Burz"), store.getList("FAVORITES"));

            main.findViewById(R.id.sign_in_button).performClick();
            // Only the sign-in intent is checked; no sign-in activity actually runs.
            Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());

            // Tapping the subscribe row without any purchase leaves AdManager.adsRemoved false.
            rowWithIcon(main.findViewById(R.id.listSetting), R.drawable.ic_subscribe).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AdManager.adsRemoved);
        }
        finally
        {
            sync.stop();
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    /**
     * Scans the attached fragments for the settings one; it returns null when none is attached.
     */
    private static SettingFragment settingFragment(Main main)
    {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SettingFragment) return (SettingFragment) f;
        return null;
    }

    @Test
    public void aRestoreWhileTheSyncServerIsUnreachableKeepsTheLocalLists() throws Exception
    {
        SyncServer sync = SyncServer.start(0);
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        // The server is stopped right after its URL is taken, so the restore finds nothing
        // listening at that address.
        sync.stop();
        try
        {
            app.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE).edit().putString("Email", "czytelnik@example.com").commit();
            ListStore store = new ListStore(app, "AnimePolish_preferences");
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Gwiezdny Kurier")));

            // The restore choice: wipe local data, then take the server's.
            android.os.AsyncTask<Boolean, Integer, Boolean> restore = settingFragment(settings()).new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, false);
            waitUntil(() -> restore.getStatus() == android.os.AsyncTask.Status.FINISHED);

            // The failed restore leaves the local favourites as they were.
            assertEquals(Arrays.asList("Gwiezdny Kurier"), store.getList("FAVORITES"));
        }
        finally
        {
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    @Test
    public void theUploadChoiceAfterSignInKeepsTheLocalListsAndSendsThemToTheServer() throws Exception
    {
        SyncServer sync = SyncServer.start(0);
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        try
        {
            String email = "czytelnik@example.com";
            app.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
            ListStore store = new ListStore(app, "AnimePolish_preferences");
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Akademia Burz")));

            // The dialog sign-in shows; its positive button is "Wyślij" (upload).
            Method msgDataInfo = SettingFragment.class.getDeclaredMethod("msgDataInfo");
            // msgDataInfo is private, so it is called through reflection after setAccessible.
            msgDataInfo.setAccessible(true);
            msgDataInfo.invoke(settingFragment(settings()));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Polls until the server holds a backup under this source key and email.
            waitUntil(() -> sync.stored("AnimePolish", email) != null);

            assertEquals(Arrays.asList("Akademia Burz"), store.getList("FAVORITES"));
            assertTrue(String.valueOf(sync.stored("AnimePolish", email).get("FAVORITES")).contains("Akademia Burz"));
        }
        finally
        {
            sync.stop();
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    @Test
    public void atBootTheJobIsScheduledAndItsCheckAfterANewEpisodePostsTheNotificationThatOpensMain() throws Exception
    {
        new ListStore(app, "AnimePolish_preferences").putList("FOLLOW", new ArrayList<>(Arrays.asList("Bursztynowy Smok")));
        AnimeModel anime = anime("pl-bursztynowy-smok", "Bursztynowy Smok");
        FavoriteTracker.getInstance().loadDetails(anime);
        AnimeRepository.saveAnime(anime);
        // markNotified returns false here, before any notification for the anime has been sent.
        assertFalse(FavoriteTracker.getInstance().markNotified("Bursztynowy Smok"));
        // releaseUpcoming makes the site list a further episode, which the check below finds; the
        // saved anime ends with 3 episodes.
        site.releaseUpcoming();

        new NotificationServiceStarterReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // onStartJob(null) only starts NotificationIntentService, which is then run by hand with
        // handleIntent.
        Robolectric.buildService(AnimeJobService.class).create().get().onStartJob(null);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationIntentService.class, check).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Bursztynowy Smok"));
        // The notification's saved intent opens Main with Notification-Flag true, which
        // MainDrawerTest shows lands on the Follow section.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));
        assertEquals(3, AnimeRepository.loadAnime("Bursztynowy Smok").episodes.size());
    }

    @Test
    public void aNewEpisodeTheUpdateServiceReadFirstIsStillAnnouncedByTheNotification() throws Exception
    {
        ArrayList<String> follow = new ArrayList<>(Arrays.asList("Bursztynowy Smok"));
        new ListStore(app, "AnimePolish_preferences").putList("FOLLOW", follow);
        AnimeModel anime = anime("pl-bursztynowy-smok", "Bursztynowy Smok");
        FavoriteTracker.getInstance().loadDetails(anime);
        AnimeRepository.saveAnime(anime);
        site.releaseUpcoming();

        // The update service gets an empty FAVORITES list and the follow list; it stores the new
        // episode first and marks the anime fetched.
        Intent update = new Intent(app, AnimeUpdateService.class)
                .putStringArrayListExtra("FAVORITES", new ArrayList<>())
                .putStringArrayListExtra("FOLLOW", follow);
        Robolectric.buildIntentService(AnimeUpdateService.class, update).create().handleIntent();
        assertTrue(AnimeRepository.loadAnime("Bursztynowy Smok").fetched);
        // The notification check runs after that refresh and must still announce the episode
        // exactly once.
        Robolectric.buildIntentService(NotificationIntentService.class, NotificationIntentService.createStartIntent(app)).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Bursztynowy Smok"));
    }
}

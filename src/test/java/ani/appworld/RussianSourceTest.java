/*
 * End-to-end Robolectric tests of the ru source against a local SiteServer, plus a SyncServer for
 * syncing, with WebViewStandIn registered as a shadow. setUp starts the site on a free port,
 * points AppUtils.siteServerUrl at it, and stores "RU" as the picked source so screens built
 * directly run as ru; tearDown stops the site and clears the URL. Tests seed ListStore lists in
 * "AnimeRussian_preferences", values in "AnimeRussianInfo" and AnimeRepository entries. They then
 * drive Main, Detail, Episode, Search, the settings fragment and the notification services. Those
 * screens load on background threads, so results are polled with waitUntil from
 * IndonesianSourceTest.
 */
package ani.appworld;

import static ani.appworld.IndonesianSourceTest.scrolledToEnd;
import static ani.appworld.IndonesianSourceTest.rowWithIcon;
import static ani.appworld.IndonesianSourceTest.titles;
import static ani.appworld.IndonesianSourceTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlertDialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ani.appworld.module.AnimeModel;
import ani.appworld.module.EpisodesHolder;
import ani.appworld.module.SettingHolder;
import ani.appworld.ru.activity.AddDownload;
import ani.appworld.ru.activity.Detail;
import ani.appworld.ru.activity.Episode;
import ani.appworld.ru.activity.Main;
import ani.appworld.ru.activity.Search;
import ani.appworld.ru.activity.SearchByAuthor;
import ani.appworld.ru.activity.SearchRelated;
import ani.appworld.ru.adapter.DetailAdapter;
import ani.appworld.ru.common.AnimeUpdateService;
import ani.appworld.ru.notifications.AnimeJobService;
import ani.appworld.ru.notifications.NotificationIntentService;
import ani.appworld.ru.notifications.NotificationServiceStarterReceiver;
import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.AnimeUrls;
import site.SiteServer;
import sync.SyncServer;

/** The Russian source's jobs, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class RussianSourceTest
{
    /**
     * Position of the Russian source among the 14 rows of Root's list.
     */
    private static final int RU_ROW = 11;
    private Application app;
    private SiteServer site;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 lets the server choose a free port, and site.url() then reports the real one.
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        // The saved code and the static source are both set, so activities and services built
        // without going through Root still act as the ru source.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "RU").commit();
        AppUtils.animeSource = "ru";
    }

    @After
    public void tearDown()
    {
        // The static URL is cleared so nothing later keeps calling a stopped server.
        site.stop();
        AppUtils.siteServerUrl = null;
    }

    /** Root with no saved source, the RU row picked: the Main it opens, once its first screen is attached. */
    private static Main fromRoot() throws InterruptedException
    {
        // Removes the source that setUp saved; otherwise Root would open it by itself instead of
        // listing the sources.
        RuntimeEnvironment.getApplication().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        // RU_ROW is also passed as the item id; only the started intent is checked afterwards.
        sources.performItemClick(RootTest.row(sources, RU_ROW), RU_ROW, RU_ROW);
        Intent opened = RootTest.waitForNextActivity(root);
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
        // Robolectric records the started intent without launching it, so Main is built from that
        // intent here.
        Main main = Robolectric.buildActivity(Main.class, opened).setup().get();
        // Main's first fragment is attached after setup returns, so the wait is on the container
        // holding a fragment.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    private static AnimeModel anime(String title, String slug)
    {
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        // Episode and detail links are resolved under AnimeUrls.baseUrl, and the slug picks the
        // matching page on the local site.
        anime.url = AnimeUrls.baseUrl + "anime/" + slug;
        return anime;
    }

    @Test
    public void browseShowsTheSitePagesNewestFirstAndADrawerFilterNarrowsThem() throws Exception
    {
        Main main = fromRoot();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The first page gives four titles, newest first.
        waitUntil(() -> titles(list).size() >= 4);
        assertEquals(Arrays.asList("Берег тумана", "Звёздный курьер", "Школа котов", "Лунный сад"), titles(list));

        // Scrolling to the end loads the next page, bringing the total to six.
        scrolledToEnd(list);
        waitUntil(() -> titles(list).size() >= 6);
        assertEquals(6, titles(list).size());

        // Drawer positions run through the sections, one more slot, the genres, then the types. So
        // the comedy genre sits at SECTIONS.length + 1 + its index.
        int comedy = Arrays.asList(AnimeUrls.genreNames).indexOf("Комедия");
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + comedy);
        shadowOf(Looper.getMainLooper()).idle();
        // The filter swaps in a new screen, so the list is looked up again instead of reusing the
        // old reference.
        RecyclerView filtered = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(filtered).size() >= 2);
        assertEquals("Комедия", main.getTitle().toString());
        assertEquals(Arrays.asList("Школа котов", "Академия магов"), titles(filtered));

        // Type entries come after all genre names, so the offset adds genreNames.length before the
        // type's own index.
        int movie = AnimeUrls.genreNames.length + Arrays.asList(AnimeUrls.typeNames).indexOf("Фильм");
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + movie);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView movies = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(movies).size() >= 1);
        assertEquals(Arrays.asList("Последний поезд"), titles(movies));
    }

    /** Main started as Root starts it, once its first screen is attached. */
    private Main started() throws InterruptedException
    {
        // Plain intent with no extras, unlike the one a notification tap sends.
        Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup().get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    @Test
    public void theSavedSortOrdersTheList() throws Exception
    {
        // ANIME_SORT is read when Main starts, so each value gets a fresh Main. Value 0 gives the
        // alphabetical order asserted below, and 1 puts "Последний поезд" first.
        app.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE).edit().putInt("ANIME_SORT", 1).commit();
        RecyclerView byRating = started().findViewById(R.id.recyclerView);
        waitUntil(() -> titles(byRating).size() >= 4);
        assertEquals(Arrays.asList("Последний поезд", "Звёздный курьер", "Берег тумана", "Лунный сад"), titles(byRating));

        app.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE).edit().putInt("ANIME_SORT", 0).commit();
        RecyclerView byTitle = started().findViewById(R.id.recyclerView);
        waitUntil(() -> titles(byTitle).size() >= 4);
        assertEquals(Arrays.asList("Академия магов", "Берег тумана", "Звёздный курьер", "Лунный сад"), titles(byTitle));
    }

    @Test
    public void searchFiltersTheCatalogue() throws InterruptedException
    {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        // The full catalogue of six is loaded before filtering, so the filter has all titles to
        // work on.
        waitUntil(() -> titles(list).size() >= 6);

        // Calls the query listener directly; "сад" matches exactly one title.
        search.onQueryTextChange("сад");
        waitUntil(() -> titles(list).size() == 1);
        assertEquals(Arrays.asList("Лунный сад"), titles(list));
    }

    @Test
    public void favouritesAndFollowListTheSavedTitlesAndRootCountsThem() throws InterruptedException
    {
        ListStore store = new ListStore(app, "AnimeRussian_preferences");
        store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Школа котов", "Лунный сад")));
        store.putList("FOLLOW", new ArrayList<>(Arrays.asList("Берег тумана")));
        // With OTHER_SORT 1 the favourites are expected as "Лунный сад" before "Школа котов", the
        // reverse of the order they were stored in.
        app.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE).edit().putInt("OTHER_SORT", 1).commit();

        Main main = started();
        // Drawer item 1 is Favorites and 2 is Follow; other tests use 3 for settings.
        main.onDrawerItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView favourites = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(favourites).size() >= 2);
        assertEquals("Favorites", main.getTitle().toString());
        assertEquals(Arrays.asList("Лунный сад", "Школа котов"), titles(favourites));

        main.onDrawerItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView follow = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(follow).size() >= 1);
        assertEquals(Arrays.asList("Берег тумана"), titles(follow));

        // Root counts favourites from the same ru preferences, so the RU row shows 2. The saved
        // source is removed first so Root lists the sources instead of opening one.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        assertEquals("2", ((TextView) RootTest.row(sources, RU_ROW).findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void theJobFindsANewEpisodeOfAFollowedTitleAndPostsTheNotificationThatOpensMain() throws Exception
    {
        String title = "Звёздный курьер";
        new ListStore(app, "AnimeRussian_preferences").putList("FOLLOW", new ArrayList<>(Arrays.asList(title)));
        AnimeModel anime = anime(title, "ru-zvezdnyi-kurier");
        // Loads the site's three current episodes and saves them as the known state.
        // releaseUpcoming then adds a fourth on the site, giving the job something new to find.
        AnimeUrls.getInstance().loadDetails(title, anime, anime.url);
        AnimeRepository.saveAnime(anime);
        assertEquals(3, anime.episodes.size());
        site.releaseUpcoming();

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A boot broadcast schedules the check, and the first pending job must run
        // AnimeJobService.
        new NotificationServiceStarterReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // onStartJob is called with null parameters. It must start NotificationIntentService, and
        // the schedule must still hold exactly one job.
        Robolectric.buildService(AnimeJobService.class).create().get().onStartJob(null);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        assertEquals(1, jobs.getAllPendingJobs().size());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs the intent service synchronously on the test thread, so the notification exists
        // when the next line reads it.
        Robolectric.buildIntentService(NotificationIntentService.class, check).create().handleIntent();

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(title));
        // The content PendingIntent's saved intent shows that a tap opens ru Main with
        // Notification-Flag set.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));
        // The repository now marks the title as updated and holds all four episodes.
        assertTrue(AnimeRepository.hasUpdate(title));
        assertEquals(4, AnimeRepository.loadAnime(title).episodes.size());
    }

    @Test
    public void detailShowsTheAnimeAndAnEpisodePlaysAndIsRemembered() throws InterruptedException
    {
        AppUtils.currentAnime = anime("Лунный сад", "ru-lunnyi-sad");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Waits until the adapter has finished loading the details from the site.
        waitUntil(() -> !((DetailAdapter) episodes.getAdapter()).isLoading);

        assertEquals("Лунный сад", ((TextView) detail.findViewById(R.id.txtAnime)).getText().toString());
        assertEquals(2, AppUtils.currentAnime.episodes.size());

        // The favourites menu item must add the title to FAVORITES in the ru preferences right
        // away.
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        assertTrue(new ListStore(app, "AnimeRussian_preferences").getList("FAVORITES").contains("Лунный сад"));

        // The holder for position 0 may not exist until the list is laid out, so the lookup is
        // retried; titles(episodes) runs before each lookup.
        waitUntil(() ->
        {
            titles(episodes);
            RecyclerView.ViewHolder row = episodes.findViewHolderForAdapterPosition(0);
            return row instanceof EpisodesHolder && ((EpisodesHolder) row).contentLayout != null;
        });
        ((EpisodesHolder) episodes.findViewHolderForAdapterPosition(0)).contentLayout.performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Episode.class.getName(), play.getComponent().getClassName());

        ActivityController<Episode> playing = Robolectric.buildActivity(Episode.class, play).setup();
        // The played episode's index comes from the intent's iPosEpisode extra, defaulting to 0.
        int index = play.getIntExtra("iPosEpisode", 0);
        AnimeModel.EpisodeModel chosen = AppUtils.currentAnime.episodes.get(index);
        // Cuts the episode URL at "animerus.example" to match the form in which the site records
        // request paths.
        String page = chosen.url.substring(chosen.url.indexOf("animerus.example"));
        waitUntil(() -> site.requests().stream().anyMatch(r -> r.startsWith(page)));
        // A media request for this title shows the player went past the episode page and asked for
        // the stream.
        waitUntil(() -> site.requests().stream().anyMatch(r -> r.startsWith("media/ru-lunnyi-sad/")));

        assertTrue(site.requests().stream().anyMatch(r -> r.startsWith("media/ru-lunnyi-sad/")));
        // The watched episode's title is stored under the anime's title as key in
        // AnimeRussianInfo, and the repository marks that episode watched.
        assertEquals(chosen.title, app.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE).getString("Лунный сад", ""));
        assertTrue(AnimeRepository.loadAnime("Лунный сад").episodes.get(index).watched);
        // Drives the player through pause, stop and destroy so it does not keep running after the
        // test.
        playing.pause().stop().destroy();
    }

    @Test
    public void settingsSwitchNotificationsAndChangeTheSourceBackToRoot() throws InterruptedException
    {
        Main main = started();
        main.onDrawerItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = main.findViewById(R.id.list_setting);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Rows are found by their icon, not by position. Turning the switch off must leave no
        // pending job, and turning it on must schedule AnimeJobService again.
        SettingHolder notifications = rowWithIcon(rows, R.drawable.ic_enable_notifications);
        notifications.switchButton.setChecked(false);
        assertFalse(AppUtils.getInstance().isNotificationsEnabled(main));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        notifications.switchButton.setChecked(true);
        assertTrue(AppUtils.getInstance().isNotificationsEnabled(main));
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // The row with the source icon changes the source. Confirming must clear ANIME-SOURCE and
        // start Root.
        rowWithIcon(rows, R.drawable.ic_animeindo).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncNowMergesWithTheServerBackupAndSignInAndRemoveAdsStopAtTheirEdges() throws Exception
    {
        SyncServer sync = SyncServer.start(0);
        // The previous sync URL is kept here and restored in finally.
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        try
        {
            String email = "chitatel@example.com";
            app.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
            ListStore store = new ListStore(app, "AnimeRussian_preferences");
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Лунный сад")));
            // The server backup holds "Лунный сад" while the local list is changed to "Школа
            // котов", so only a merge leaves both titles on each side.
            assertTrue(AppUtils.uploadBackup("AnimeRussian", email));
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Школа котов")));

            Main main = started();
            main.onDrawerItemClick(3);
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.btn_SyncData).performClick();
            // Sync runs in the background, so the test waits until the server copy contains the
            // local title.
            waitUntil(() -> String.valueOf(sync.stored("AnimeRussian", email).get("FAVORITES")).contains("Школа котов"));
            assertTrue(store.getList("FAVORITES").containsAll(Arrays.asList("Лунный сад", "Школа котов")));
            assertTrue(String.valueOf(sync.stored("AnimeRussian", email).get("FAVORITES")).contains("Лунный сад"));

            main.findViewById(R.id.signIn).performClick();
            // Sign-in starts the sign-in library's hub activity for a result; the test stops at
            // that intent.
            Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());

            rowWithIcon(main.findViewById(R.id.list_setting), R.drawable.ic_subscribe).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Clicking the subscribe row by itself must not set AdManager.adsRemoved.
            assertFalse(AdManager.adsRemoved);
        }
        finally
        {
            sync.stop();
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    @Test
    public void aReplaceWhileTheSyncServerIsUnreachableKeepsTheLocalLists() throws Exception
    {
        SyncServer sync = SyncServer.start(0);
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        // Starting and then stopping the server gives a URL that nothing answers on.
        sync.stop();
        try
        {
            app.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE).edit().putString("Email", "chitatel@example.com").commit();
            ListStore store = new ListStore(app, "AnimeRussian_preferences");
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Лунный сад")));
            Main main = started();
            main.onDrawerItemClick(3);
            shadowOf(Looper.getMainLooper()).idle();
            // Stays null if no settings fragment is among Main's fragments after the drawer pick.
            ani.appworld.ru.activity.SettingFragment settings = null;
            for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof ani.appworld.ru.activity.SettingFragment) settings = (ani.appworld.ru.activity.SettingFragment) f;

            // What the sign-in dialog's "Заменить" (replace) button starts.
            android.os.AsyncTask<Boolean, Integer, Boolean> replace = settings.new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, false);
            // Waits only for the task to end, whatever its result.
            waitUntil(() -> replace.getStatus() == android.os.AsyncTask.Status.FINISHED);

            // The failed replace must leave the local favourites unchanged.
            assertEquals(Arrays.asList("Лунный сад"), store.getList("FAVORITES"));
        }
        finally
        {
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    @Test
    public void aTickedEpisodeIsDownloadedThroughAddDownloadAndDeletedFromDetail() throws InterruptedException
    {
        // Creates the download and cover folders before any download is attempted.
        AppUtils.prepareFolders(app, "AnimeRussian_DL", "AnimeRussian_CV");
        AppUtils.currentAnime = anime("Школа котов", "ru-shkola-kotov");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        waitUntil(() -> !((DetailAdapter) episodes.getAdapter()).isLoading);

        detail.findViewById(R.id.btnDownload).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AddDownload.class.getName(), pick.getComponent().getClassName());
        AddDownload add = Robolectric.buildActivity(AddDownload.class, pick).setup().get();
        // Ticks every episode and starts. Robolectric does not send the result back, so Detail
        // receives RESULT_OK by hand.
        add.findViewById(R.id.btnAddDownloadAll).performClick();
        add.findViewById(R.id.btnAddDownloadStart).performClick();
        shadowOf(detail).receiveResult(pick, android.app.Activity.RESULT_OK, null);

        // downloadState 2 marks a finished download; deletion later sets it back to 0.
        waitUntil(() -> AnimeRepository.loadAnime("Школа котов").episodes.get(0).downloadState == 2);
        // The folder name is the title with every run of characters removed that is not an ASCII
        // word character, a Cyrillic letter in the two ranges, a digit, or one of _/.-. For
        // example, "Школа котов" becomes "Школакотов".
        java.io.File folder = new java.io.File(AppUtils.storePath, "Школа котов".replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", ""));
        assertEquals(2, AnimeRepository.loadAnime("Школа котов").episodes.get(0).downloadState);
        assertTrue(folder.isDirectory() && folder.listFiles().length > 0);

        // The storage button asks for confirmation. Accepting must empty the folder, reset the
        // state to 0 and drop the title from DOWNLOAD.
        detail.findViewById(R.id.btnStorage).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, folder.listFiles().length);
        assertEquals(0, AnimeRepository.loadAnime("Школа котов").episodes.get(0).downloadState);
        assertFalse(new ListStore(app, "AnimeRussian_preferences").getList("DOWNLOAD").contains("Школа котов"));
    }

    @Test
    public void detailSearchesTheAuthorsOtherTitlesAndTheRelatedOnes() throws InterruptedException
    {
        AppUtils.currentAnime = anime("Лунный сад", "ru-lunnyi-sad");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        waitUntil(() -> !((DetailAdapter) ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter()).isLoading);

        // searchByAuthor and searchRelated are view click handlers, so they are called with the
        // title view as the clicked view.
        detail.searchByAuthor(detail.findViewById(R.id.txtAnime));
        Intent byAuthor = shadowOf(detail).getNextStartedActivity();
        SearchByAuthor author = Robolectric.buildActivity(SearchByAuthor.class, byAuthor).setup().get();
        RecyclerView authorRows = author.findViewById(R.id.lstSearchResult);
        waitUntil(() -> titles(authorRows).size() >= 2);
        // Two site titles share this title's author, including the title itself.
        assertEquals(Arrays.asList("Звёздный курьер", "Лунный сад"), titles(authorRows));

        detail.searchRelated(detail.findViewById(R.id.txtAnime));
        Intent related = shadowOf(detail).getNextStartedActivity();
        SearchRelated relatedScreen = Robolectric.buildActivity(SearchRelated.class, related).setup().get();
        RecyclerView relatedRows = relatedScreen.findViewById(R.id.lstSearchResult);
        waitUntil(() -> titles(relatedRows).size() >= 1);
        assertEquals(Arrays.asList("Звёздный курьер"), titles(relatedRows));
    }

    /** Picks an item of the list menu ru Main shows for Favorites and Follow, as a tap on it would. */
    private static void pick(Main main, int id)
    {
        // Inflates the same menu resource into a detached MenuBuilder so findItem returns a real
        // MenuItem to hand to Main.
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(main);
        main.getMenuInflater().inflate(R.menu.menu_ru_list, menu);
        // FEATURE_OPTIONS_PANEL makes Main treat the call as an options-menu selection.
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    @Test
    public void theFollowMenuShowsUpdatesOnlyAndDeletesTickedTitles() throws InterruptedException
    {
        List<String> followed = Arrays.asList("Берег тумана", "Лунный сад", "Школа котов");
        new ListStore(app, "AnimeRussian_preferences").putList("FOLLOW", new ArrayList<>(followed));
        for (String title : followed)
        {
            AnimeModel anime = anime(title, "x");
            // Only "Лунный сад" is marked fetched, and it is the one title the update-only view is
            // expected to keep.
            anime.fetched = title.equals("Лунный сад");
            AnimeRepository.saveAnime(anime);
        }
        Main main = started();
        main.onDrawerItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 3);

        pick(main, R.id.action_show_update_only);
        waitUntil(() -> titles(list).size() == 1);
        assertEquals(Arrays.asList("Лунный сад"), titles(list));
        // Picking the same item again switches back to all three titles.
        pick(main, R.id.action_show_update_only);
        waitUntil(() -> titles(list).size() == 3);

        // In edit mode a row tap ticks that row. The third row is ticked and then deleted.
        pick(main, R.id.action_edit);
        titles(list);
        list.getChildAt(2).performClick();
        pick(main, R.id.action_delete);
        waitUntil(() -> titles(list).size() == 2);
        // FOLLOW keeps the two unticked titles in their stored order.
        assertEquals(Arrays.asList("Берег тумана", "Лунный сад"), new ListStore(app, "AnimeRussian_preferences").getList("FOLLOW"));
    }

    @Test
    public void episodeReadsTheStoredAnimeWhenNoneIsHandedOver() throws InterruptedException
    {
        AnimeModel anime = anime("Берег тумана", "ru-bereg-tumana");
        AnimeUrls.getInstance().loadDetails(anime.title, anime, anime.url);
        AnimeRepository.saveAnime(anime);
        // With no current anime, Episode has to load the title named in the AnimeName extra from
        // the repository.
        AppUtils.currentAnime = null;

        Intent play = new Intent(app, Episode.class).putExtra("iPosEpisode", 1).putExtra("AnimeName", anime.title);
        ActivityController<Episode> playing = Robolectric.buildActivity(Episode.class, play).setup();
        // Episode 1's page is the one the site must be asked for.
        String page = anime.episodes.get(1).url.substring(anime.episodes.get(1).url.indexOf("animerus.example"));
        waitUntil(() -> site.requests().stream().anyMatch(r -> r.startsWith(page)));
        assertTrue(site.requests().stream().anyMatch(r -> r.startsWith(page)));
        playing.pause().stop().destroy();
    }

    @Test
    public void theEpisodeChosenInThePlayerStaysWhenTheScreenIsRecreated() throws InterruptedException
    {
        AnimeModel anime = anime("Берег тумана", "ru-bereg-tumana");
        AnimeUrls.getInstance().loadDetails(anime.title, anime, anime.url);
        AnimeRepository.saveAnime(anime);
        AppUtils.currentAnime = anime;

        Intent play = new Intent(app, Episode.class).putExtra("iPosEpisode", 1).putExtra("AnimeName", anime.title);
        ActivityController<Episode> playing = Robolectric.buildActivity(Episode.class, play).setup();
        // The player's next button switches to the episode at index 0, as the assertion shows.
        // Recreating the activity must keep that choice instead of returning to index 1 from the
        // intent.
        playing.get().findViewById(R.id.exo_next2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        playing.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(anime.episodes.get(0).title, app.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE).getString(anime.title, ""));
        playing.pause().stop().destroy();
    }

    @Test
    public void aSettingsRowRecycledFromTheChangeSourceRowDoesNotResetTheSource() throws InterruptedException
    {
        Main main = started();
        main.onDrawerItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = main.findViewById(R.id.list_setting);
        // Binds the change-source holder to the storage row's position, as recycling would. A
        // click on it must then act as the storage row and show no change-source dialog.
        int storage = rows.getChildAdapterPosition(rowWithIcon(rows, R.drawable.ic_storage).itemView);
        SettingHolder reset = rowWithIcon(rows, R.drawable.ic_animeindo);
        rows.getAdapter().bindViewHolder(reset, storage);

        // Clears recorded dialogs so one shown earlier is not mistaken for one from this click.
        ShadowAlertDialog.reset();
        reset.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNewEpisodeTheUpdateServiceReadFirstIsStillAnnouncedByTheNotification() throws Exception
    {
        String title = "Звёздный курьер";
        ArrayList<String> follow = new ArrayList<>(Arrays.asList(title));
        new ListStore(app, "AnimeRussian_preferences").putList("FOLLOW", follow);
        AnimeModel anime = anime(title, "ru-zvezdnyi-kurier");
        AnimeUrls.getInstance().loadDetails(title, anime, anime.url);
        AnimeRepository.saveAnime(anime);
        site.releaseUpcoming();

        // The update service gets its lists through extras: an empty favourites list and the
        // followed title.
        Intent update = new Intent(app, AnimeUpdateService.class)
                .putStringArrayListExtra("FAVORITES", new ArrayList<>())
                .putStringArrayListExtra("FOLLOW", follow);
        // The update service reads the new episode first and marks the update. The notification
        // service must still announce it rather than finding nothing new.
        Robolectric.buildIntentService(AnimeUpdateService.class, update).create().handleIntent();
        assertTrue(AnimeRepository.hasUpdate(title));
        Robolectric.buildIntentService(NotificationIntentService.class, NotificationIntentService.createStartIntent(app)).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(title));
    }
}

/*
 * Drives the app's Turkish source end to end under Robolectric, against a local SiteServer whose
 * request log the tests inspect. setUp points AppUtils.siteServerUrl at that server and picks the
 * source both in the "RootInfo" preferences and in AppUtils.animeSource; tearDown stops it. The
 * helpers open Main, Detail and episode rows and wait on background loads through
 * IndonesianSourceTest.waitUntil. The tests cover home paging, drawer ordering and genres, search,
 * playback, favourites and follow, the follow menu, settings, sync, and the job that posts
 * new-episode notifications. AppUtils fields are static, so each test that changes one puts it
 * back or relies on setUp.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ani.appworld.module.EpisodesHolder;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.SettingHolder;
import ani.appworld.tr.activity.Detail;
import ani.appworld.tr.activity.Episode;
import ani.appworld.tr.activity.Main;
import ani.appworld.tr.activity.Search;
import ani.appworld.tr.notifications.AnimeJobService;
import ani.appworld.tr.notifications.NotificationIntentService;
import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.TurkAnimeRepository;
import site.SiteServer;
import sync.SyncServer;

/** The Turkish source's jobs, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class TurkishSourceTest
{
    private Application app;
    private SiteServer site;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Storage permission is granted up front so activities that check it at start do not stop
        // early in the tests.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 lets the system pick a free port; site.url() then reports the one actually bound.
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        // commit() rather than apply() writes synchronously, so the activities built next read
        // "TR" at once.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "TR").commit();
        AppUtils.animeSource = "tr";
    }

    @After
    public void tearDown()
    {
        site.stop();
        // AppUtils.siteServerUrl is static; clearing it keeps a stopped server's address from
        // reaching the next test class.
        AppUtils.siteServerUrl = null;
    }

    /**
     * Builds a bare model whose url uses the turkanime.co anime path with a "tr-" prefix, so
     * anime("Kahve Fali", "kahve-fali") points at ".../anime/tr-kahve-fali". An empty slug leaves
     * the url ending in "tr-".
     */
    private static AnimeModel anime(String title, String slug)
    {
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        anime.url = "https://www.turkanime.co/anime/tr-" + slug;
        return anime;
    }

    /**
     * Waiting for the container fragment means later lookups of views inside it, such as
     * R.id.anime_list_view, do not run before it is attached.
     */
    private static Main started() throws InterruptedException
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    /**
     * Opens Main, then selects a drawer row; the tests use 1 for favourites, 2 for follow and 3
     * for settings.
     */
    private static Main showing(int drawerRow) throws InterruptedException
    {
        Main main = started();
        main.onDrawerItemClick(drawerRow);
        // Idling the main looper runs the work posted by the click, so the new fragment's views
        // exist before the caller looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Builds Detail for whatever AppUtils.currentAnime holds, so callers set that first.
     */
    private static Detail detail() throws InterruptedException
    {
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView rows = detail.findViewById(R.id.lstTrEpisodes);
        // Both conditions are needed: rows alone can appear before the fetched anime is saved, and
        // tests that next call AnimeRepository.load rely on the saved copy.
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0
                && AnimeRepository.isStored(AppUtils.currentAnime.title));
        // The returned list is unused; row() and rowTitled() make the same call before they read
        // children or holders.
        titles(rows);
        return detail;
    }

    private static EpisodesHolder row(Detail detail, int position)
    {
        RecyclerView rows = detail.findViewById(R.id.lstTrEpisodes);
        titles(rows);
        // findViewHolderForAdapterPosition returns null for a position not currently laid out, and
        // the cast fails if that row is not an EpisodesHolder.
        return (EpisodesHolder) rows.findViewHolderForAdapterPosition(position);
    }

    /**
     * Only attached children are searched, so a title scrolled off screen is reported as missing.
     * contentEquals compares the CharSequence text without converting it to a String first.
     */
    private static View rowTitled(RecyclerView list, String title)
    {
        titles(list);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView text = list.getChildAt(i).findViewById(R.id.txtAnime);
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void homeReadsTheConfigThenPagesTheNewEpisodesAndTheDrawerOrdersAndFiltersIt() throws Exception
    {
        Main main = started();
        RecyclerView list = main.findViewById(R.id.anime_list_view);
        waitUntil(() -> titles(list).size() >= 2);
        assertEquals(Arrays.asList("Kapadokya Balonculari", "Lise Voleybol Kulubu"), titles(list));
        List<String> asked = site.requests();
        // indexOf gives -1 for an absent entry, so config >= 0 proves the config was fetched, and
        // a larger index for page 1 proves the page was asked for only after it.
        int config = asked.indexOf("config.appworld.invalid/config/turkish.tvt");
        assertTrue(config >= 0 && asked.indexOf("www.turkanime.net/ajax/yenieklenenanime&sayfa=1") > config);

        // Scrolling to the end triggers the next page; the two new titles are appended after the
        // first page, not in its place.
        scrolledToEnd(list);
        waitUntil(() -> titles(list).size() >= 4);
        assertEquals(Arrays.asList("Kapadokya Balonculari", "Lise Voleybol Kulubu", "Yildiz Avcisi", "Kahve Fali"), titles(list));

        // Drawer positions past the sections are counted from here. If SECTIONS had 4 entries,
        // filters would be 5, the by-score row 7, and a genre at index 0 of genreNames row 8.
        int filters = MainDrawerActivity.SECTIONS.length + 1;
        main.onDrawerItemClick(filters + 2);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView byScore = main.findViewById(R.id.anime_list_view);
        waitUntil(() -> titles(byScore).size() >= 2);
        // The same two titles as the home page, now in the opposite order.
        assertEquals(Arrays.asList("Lise Voleybol Kulubu", "Kapadokya Balonculari"), titles(byScore));

        main.onDrawerItemClick(filters + 3 + Arrays.asList(TurkAnimeRepository.genreNames).indexOf("Aksiyon"));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView genre = main.findViewById(R.id.anime_list_view);
        waitUntil(() -> titles(genre).size() >= 2);
        // Picking a genre also sets the activity title to the genre's name.
        assertEquals("Aksiyon", main.getTitle().toString());
        assertEquals(Arrays.asList("Yildiz Avcisi", "Bogazin Ejderi"), titles(genre));
    }

    @Test
    public void searchFiltersTheSiteListAndARowOpensDetail() throws InterruptedException
    {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        waitUntil(() -> titles(list).size() >= 5);
        // "ejder" matches "Bogazin Ejderi" despite the capital E, so the filter ignores case.
        search.onQueryTextChange("ejder");
        waitUntil(() -> titles(list).size() == 1);
        assertEquals(Arrays.asList("Bogazin Ejderi"), titles(list));

        list.getChildAt(0).performClick();
        // The click both starts Detail and leaves the chosen anime in AppUtils.currentAnime, which
        // Detail reads.
        assertEquals(Detail.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Bogazin Ejderi", AppUtils.currentAnime.title);
    }

    @Test
    public void aHomeRowOpensDetailAndAnEpisodePlaysIsMarkedWatchedAndShownAsTheLast() throws Exception
    {
        Main main = started();
        RecyclerView list = main.findViewById(R.id.anime_list_view);
        waitUntil(() -> titles(list).size() >= 2);
        rowTitled(list, "Kapadokya Balonculari").performClick();
        assertEquals(Detail.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Detail detail = detail();
        assertEquals("Kapadokya Balonculari", ((TextView) detail.findViewById(R.id.txtTrTitle)).getText().toString());
        // Episodes are kept newest first: index 0 is episode 3, and episodeCount agrees with the
        // three parsed rows.
        assertEquals(Arrays.asList("3. Bölüm", "2. Bölüm", "1. Bölüm"), Arrays.asList(AppUtils.currentAnime.episodes.get(0).title,
                AppUtils.currentAnime.episodes.get(1).title, AppUtils.currentAnime.episodes.get(2).title));
        assertEquals("3", AppUtils.currentAnime.episodeCount);

        // Position 1 is "2. Bölüm", so playback must fetch the media path for episode 2, and
        // episode index 1 is the one marked watched.
        row(detail, 1).contentLayout.performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Episode.class.getName(), play.getComponent().getClassName());
        // The Episode activity is built from the exact intent Detail started, so it gets the same
        // extras.
        Episode episode = Robolectric.buildActivity(Episode.class, play).setup().get();
        waitUntil(() -> site.requests().contains("media/tr-kapadokya-balonculari/2/1.mp4"));
        assertTrue(site.requests().contains("media/tr-kapadokya-balonculari/2/1.mp4"));
        assertTrue(AnimeRepository.load("Kapadokya Balonculari").episodes.get(1).watched);
        episode.finish();

        // Reopening Detail shows the last watched episode: row 1 gets the theme's drawer selection
        // colour, while row 0 does not.
        Detail again = detail();
        TypedValue selected = new TypedValue();
        // resolveRefs true follows references, so selected.data is the final colour value compared
        // with the ColorDrawable.
        again.getTheme().resolveAttribute(R.attr.color_drawer_selection, selected, true);
        assertEquals(selected.data, ((ColorDrawable) row(again, 1).contentLayout.getBackground()).getColor());
        assertTrue(((ColorDrawable) row(again, 0).contentLayout.getBackground()).getColor() != selected.data);
    }

    @Test
    public void anEpisodeWithOnlyAnEmbedPlaysInTheWebPlayer() throws InterruptedException
    {
        AppUtils.currentAnime = anime("Kahve Fali", "kahve-fali");
        // Detail is opened only to fetch and store the episodes into AppUtils.currentAnime, then
        // closed before Episode reads them.
        detail().finish();
        // iPosEpisode 0 picks the first stored episode; for this title the page offers only an
        // embed, so the web player is shown instead of a media request.
        Episode episode = Robolectric.buildActivity(Episode.class, new Intent(app, Episode.class).putExtra("iPosEpisode", 0)).setup().get();
        View web = episode.findViewById(R.id.trWebPlayer);
        waitUntil(() -> web.getVisibility() == View.VISIBLE);
        assertTrue(shadowOf((android.webkit.WebView) web).getLastLoadedUrl().endsWith("turkanime.co/embed/tr-kahve-fali/1"));
        episode.finish();
    }

    @Test
    public void detailTogglesFavouriteAndFollowWhichMainListsAndRootCounts() throws InterruptedException
    {
        AppUtils.currentAnime = anime("Bogazin Ejderi", "bogazin-ejderi");
        Detail detail = detail();
        // Each menu click toggles; the second follow click below removes the title again.
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        shadowOf(detail).clickMenuItem(R.id.action_follow);
        // Favourites and follow are stored as lists in the "AnimeTurkish_preferences" file, under
        // the keys "FAVORITES" and "FOLLOW".
        ListStore store = new ListStore(app, "AnimeTurkish_preferences");
        assertEquals(Arrays.asList("Bogazin Ejderi"), store.getList("FAVORITES"));
        assertEquals(Arrays.asList("Bogazin Ejderi"), store.getList("FOLLOW"));

        // Drawer row 1 lists favourites and row 2 follows; each shows the one title just added.
        for (int row = 1; row <= 2; row++)
        {
            Main main = showing(row);
            RecyclerView list = main.findViewById(R.id.anime_list_view);
            waitUntil(() -> titles(list).size() >= 1);
            assertEquals(Arrays.asList("Bogazin Ejderi"), titles(list));
        }

        shadowOf(detail).clickMenuItem(R.id.action_follow);
        assertTrue(store.getList("FOLLOW").isEmpty());
        // Removing the stored source makes Root start without a chosen source, so it shows its
        // list of sources.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        // With follow emptied, only the favourite remains, and Root's row 10, read through
        // RootTest.row, shows a count of 1.
        assertEquals("1", ((TextView) RootTest.row(sources, 10).findViewById(R.id.tvCount)).getText().toString());
    }

    /** Picks an item of the list menu Main shows for Favorites and Follow, as a tap on it would. */
    private static void pick(Main main, int id)
    {
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(main);
        main.getMenuInflater().inflate(R.menu.menu_tr_list, menu);
        // menu.findItem returns null for an id that menu_tr_list does not define.
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    @Test
    public void theFollowMenuShowsUpdatesOnlyAndDeletesTickedTitles() throws InterruptedException
    {
        List<String> followed = Arrays.asList("Bogazin Ejderi", "Kahve Fali", "Yildiz Avcisi");
        // Three followed titles are saved locally; only "Kahve Fali" is marked fetched, which is
        // what the update filter keeps.
        new ListStore(app, "AnimeTurkish_preferences").putList("FOLLOW", new ArrayList<>(followed));
        for (String title : followed)
        {
            AnimeModel anime = anime(title, "");
            anime.fetched = title.equals("Kahve Fali");
            AnimeRepository.save(anime);
        }
        Main main = showing(2);
        RecyclerView list = main.findViewById(R.id.anime_list_view);
        waitUntil(() -> titles(list).size() >= 3);

        // The update item toggles: the first pick narrows the list to the one fetched title, the
        // second restores all three.
        pick(main, R.id.action_update);
        waitUntil(() -> titles(list).size() == 1);
        assertEquals(Arrays.asList("Kahve Fali"), titles(list));
        pick(main, R.id.action_update);
        waitUntil(() -> titles(list).size() == 3);

        // In edit mode a row click ticks the row instead of opening Detail; delete then removes
        // the ticked titles from both the list and the stored FOLLOW list, keeping the order of
        // the rest.
        pick(main, R.id.action_edit);
        rowTitled(list, "Yildiz Avcisi").performClick();
        pick(main, R.id.action_delete);
        waitUntil(() -> titles(list).size() == 2);
        assertEquals(Arrays.asList("Bogazin Ejderi", "Kahve Fali"), new ListStore(app, "AnimeTurkish_preferences").getList("FOLLOW"));
    }

    @Test
    public void settingsSwitchNotificationsAndChangeTheSourceBackToRoot() throws InterruptedException
    {
        Main main = showing(3);
        RecyclerView rows = main.findViewById(R.id.list_setting);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        SettingHolder notifications = rowWithIcon(rows, R.drawable.ic_enable_notifications);
        // Turning notifications off leaves no pending job; turning them back on schedules exactly
        // the AnimeJobService job at index 0.
        notifications.switchButton.setChecked(false);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        notifications.switchButton.setChecked(true);
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // The source row asks for confirmation; the positive button clears the stored source and
        // starts Root.
        rowWithIcon(rows, R.drawable.ic_animeindo).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInGoesToGoogleSyncRestoresTheServerListsAndRemoveAdsStaysUnpaid() throws Exception
    {
        // AppUtils.syncServerUrl is saved and restored in finally, so a failed assertion still
        // leaves later tests the previous server address.
        SyncServer sync = SyncServer.start(0);
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        try
        {
            String email = "okur@example.com";
            app.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
            ListStore store = new ListStore(app, "AnimeTurkish_preferences");
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Kahve Fali", "Bogazin Ejderi")));
            // The backup is uploaded with two favourites, then the local list is emptied, so a
            // non-empty list afterwards can only come from the server.
            assertTrue(AppUtils.uploadBackup("AnimeTurkish", email));
            store.putList("FAVORITES", new ArrayList<>());

            Main main = showing(3);
            main.findViewById(R.id.btn_SyncData).performClick();
            waitUntil(() -> store.getList("FAVORITES").size() == 2);
            // The restore keeps the uploaded order.
            assertEquals(Arrays.asList("Kahve Fali", "Bogazin Ejderi"), store.getList("FAVORITES"));

            main.findViewById(R.id.signIn).performClick();
            // Sign-in is started for a result and targets the Google Play services sign-in hub
            // activity.
            Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());

            rowWithIcon(main.findViewById(R.id.list_setting), R.drawable.ic_subscribe).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Tapping the subscribe row does not complete a purchase, so ads stay on.
            assertFalse(AdManager.adsRemoved);
        }
        finally
        {
            sync.stop();
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    /** Follows only followed, releases a new episode of Kapadokya Balonculari and runs the job's check; returns what it posted. */
    private List<Notification> afterTheCheckWithANewEpisode(String followed) throws Exception
    {
        String title = "Kapadokya Balonculari";
        // Only the given title is followed; the released episode always belongs to "Kapadokya
        // Balonculari", so passing another title checks that unfollowed titles stay silent.
        new ListStore(app, "AnimeTurkish_preferences").putList("FOLLOW", new ArrayList<>(Arrays.asList(followed)));
        AnimeModel anime = anime(title, "kapadokya-balonculari");
        // Loading details first saves the current episodes as the baseline the check compares
        // with; the release happens only afterwards, so the check sees one new episode.
        TurkAnimeRepository.getInstance().loadAnimeDetails(title, anime, anime.url);
        anime = AnimeRepository.load(title);
        anime.lastFetched = 0;
        AnimeRepository.save(anime);
        site.releaseUpcoming();

        // The job's onStartJob is called directly with null parameters; it hands the work to
        // NotificationIntentService, which is then run synchronously through handleIntent.
        Robolectric.buildService(AnimeJobService.class).create().get().onStartJob(null);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationIntentService.class, check).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void aNewEpisodeFoundByTheFirstCheckPostsTheNotificationThatOpensMain() throws Exception
    {
        List<Notification> posted = afterTheCheckWithANewEpisode("Kapadokya Balonculari");
        assertEquals(1, posted.size());
        assertEquals("Kapadokya Balonculari", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is what a tap would send: it opens Main and carries "Notification-Flag"
        // set to true.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));
    }

    @Test
    public void aNewEpisodeOfATitleTheUserNeitherFollowsNorFavouritesPostsNothing() throws Exception
    {
        assertTrue(afterTheCheckWithANewEpisode("Kahve Fali").isEmpty());
    }
}

/*
 * Runs the French source of the app end to end under Robolectric. Real activities, services and
 * dialogs work against a local site server, and some tests also use a separate sync server. setUp
 * points AppUtils at the site, records "FR" as the chosen source in RootInfo, sets the source code
 * to "fr" and empties the shared catalogue, so every test starts from the same static state. Each
 * test waits on background work with the polling helper from IndonesianSourceTest, then reads
 * lists, preferences, ListStore lists, AnimeRepository or shadowed system services. Tests that
 * swap other AppUtils URLs restore them in finally blocks so later tests see the old values.
 */
package ani.appworld;

import static ani.appworld.IndonesianSourceTest.rowWithIcon;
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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Looper;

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

import ani.appworld.fr.activity.AddDownload;
import ani.appworld.fr.activity.Detail;
import ani.appworld.fr.activity.Search;
import ani.appworld.fr.activity.SearchByAuthor;
import ani.appworld.fr.activity.SearchRelated;
import ani.appworld.fr.activity.Episode;
import ani.appworld.fr.activity.Main;
import ani.appworld.fr.common.AnimeUpdateService;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.EpisodesHolder;
import ani.appworld.fr.adapter.DetailAdapter;
import ani.appworld.fr.notifications.AnimeJobService;
import ani.appworld.fr.notifications.NotificationIntentService;
import ani.appworld.module.SettingHolder;
import app.support.AdManager;
import app.support.AnimeRepository;
import sync.SyncServer;
import app.support.DownloadManager;
import site.SiteServer;

/** The French source's jobs, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class FrenchSourceTest
{
    /**
     * Robolectric application, used for preferences, system services and string lookups in every
     * test.
     */
    private Application app;
    /**
     * Started fresh for each test; tests read its request log and call releaseUpcoming to change
     * what it serves.
     */
    private SiteServer site;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Granted for the whole run, so code that writes to external storage, such as the download
        // and storage tests, sees the permission as held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 lets the server take any free port, and url() gives back the address it actually
        // bound.
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        // commit writes synchronously, so the source choice is stored before any activity of the
        // test is built.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "FR").commit();
        AppUtils.animeSource = "fr";
        // allAnime is static and shared across tests, so clearing it keeps an earlier test's
        // catalogue out of the count of 5 asserted in the home test.
        AppUtils.allAnime.clear();
    }

    @After
    public void tearDown()
    {
        // Stopped and unset so no later test reaches a closed server through a stale static URL.
        site.stop();
        AppUtils.siteServerUrl = null;
    }

    /**
     * Polls the condition until it holds, so assertions run only after background loading has
     * finished.
     */
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        IndonesianSourceTest.waitUntil(done);
    }

    /**
     * Row titles of a list in display order, as read by the shared helper.
     */
    private static List<String> titles(RecyclerView list)
    {
        return IndonesianSourceTest.titles(list);
    }

    @Test
    public void homeShowsTheLatestReleasesAndAGenreOfTheDrawerNarrowsTheCatalogue() throws Exception
    {
        // setup() runs create, start and resume, which is what starts the home list loading.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The wait only needs the list to have filled; the next assertion checks all five rows in
        // order.
        waitUntil(() -> titles(list).size() >= 4);
        // Latest releases first; the upcoming episode is not out, so the sword anime is not newest.
        assertEquals(Arrays.asList("L'Ombre du Phare", "La Lame d'Argent", "Le Club de Robotique",
                "Le Café des Chats", "La Route des Étoiles"), titles(list));

        // Genre rows sit after the fixed SECTIONS rows plus one more row, so genre i is drawer row
        // SECTIONS.length + 1 + i; with four sections and "Comédie" at index 2 that would be row
        // 7.
        int comedy = Arrays.asList(DownloadManager.genres).indexOf("Comédie");
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + comedy);
        // Runs whatever the click queued on the main thread, so the view looked up next belongs to
        // the genre screen.
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up again rather than reusing list, since the genre screen is what the drawer
        // click shows.
        RecyclerView filtered = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(filtered).size() >= 2);
        assertEquals("Comédie", main.getTitle().toString());
        // The whole catalogue (two pages of the site), sorted by score, narrowed to the genre.
        assertEquals(Arrays.asList("Le Club de Robotique", "Le Café des Chats"), titles(filtered));
        // The genre filter loaded the whole catalogue into the shared list, so it holds all five
        // titles, not just the two shown.
        assertEquals(5, AppUtils.allAnime.size());
    }

    /** An anime of the stand-in site by title and slug, with its page URL. */
    private static AnimeModel anime(String title, String slug)
    {
        // Builds only the fields Detail needs here: a title and a page URL that ends in the slug.
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        anime.url = "https://www.neko-sama.fr/anime/info/" + slug;
        return anime;
    }

    /**
     * Opens Detail for an anime and returns once its episode list has finished loading and row 0
     * is bound with a content layout. Callers can then click or read the first row at once.
     */
    private static Detail detailOf(AnimeModel anime) throws InterruptedException
    {
        // No intent extras are passed; Detail gets its anime through this static field.
        AppUtils.currentAnime = anime;
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        waitUntil(() ->
        {
            titles(episodes);
            // isLoading alone is not enough; the first row's holder must also exist and have its
            // layout, or a later click would hit null.
            return !((DetailAdapter) episodes.getAdapter()).isLoading
                    && episodes.findViewHolderForAdapterPosition(0) != null
                    && ((EpisodesHolder) episodes.findViewHolderForAdapterPosition(0)).contentLayout != null;
        });
        return detail;
    }

    @Test
    public void detailShowsTheAnimeAndAnEpisodePlaysIsMarkedWatchedAndShownAsLast() throws Exception
    {
        // The slug must match a page the site server serves for this title.
        Detail detail = detailOf(anime("La Lame d'Argent", "fr-lame-d-argent"));
        assertEquals("La Lame d'Argent", ((TextView) detail.findViewById(R.id.txtAnime)).getText().toString());
        assertEquals("Claire Morel", ((TextView) detail.findViewById(R.id.txtAuthor)).getText().toString());
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Two released episodes; the upcoming one is not out until releaseUpcoming is called.
        assertEquals(2, episodes.getAdapter().getItemCount());

        ((EpisodesHolder) episodes.findViewHolderForAdapterPosition(0)).contentLayout.performClick();
        // The shadow records the started intent instead of launching, so the test builds Episode
        // from it by hand.
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Episode.class.getName(), play.getComponent().getClassName());
        // Passing the recorded intent gives Episode the same extras Detail put on it.
        Episode episode = Robolectric.buildActivity(Episode.class, play).setup().get();
        // Row 0 is episode 2, the latest released one, so playing it must request that episode's
        // page.
        waitUntil(() -> site.requests().stream().anyMatch(r -> r.contains("neko-sama.fr/anime/episode/fr-lame-d-argent/2")));
        // Waits until the episode's sources are saved, which is the last thing checked below.
        waitUntil(() -> !AnimeRepository.load("La Lame d'Argent").episodes.get(0).sources.isEmpty());

        // AnimeFrenchInfo keeps the last watched episode label per title; the "" default applies
        // only if nothing was written.
        assertEquals("Épisode 2", app.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE).getString("La Lame d'Argent", ""));
        AnimeModel.EpisodeModel stored = AnimeRepository.load("La Lame d'Argent").episodes.get(0);
        assertTrue(stored.watched);
        // The first link of the first source points at the media file the site serves for episode
        // 2.
        assertTrue(stored.sources.get(0).links.get(0).endsWith("/media/fr-lame-d-argent/2/1.mp4"));
        // Finished before Detail is reopened, so only one screen for this anime is live.
        episode.finish();

        // Reopened with the stored model, so the watched state comes from the repository and not
        // from the earlier object.
        Detail again = detailOf(AnimeRepository.load("La Lame d'Argent"));
        RecyclerView rows = again.findViewById(R.id.lstDetail);
        android.util.TypedValue selected = new android.util.TypedValue();
        // Resolves the theme's selection colour; the last watched row is expected to be painted
        // with it.
        again.getTheme().resolveAttribute(R.attr.color_drawer_selection, selected, true);
        View row = ((EpisodesHolder) rows.findViewHolderForAdapterPosition(0)).contentLayout;
        // Compares against the resolved colour, so the check holds under any theme that defines
        // the attribute.
        assertEquals(selected.data, ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void aTitleWithABlockedGenreShowsNoEpisodes() throws InterruptedException
    {
        AppUtils.currentAnime = anime("Le Club de Robotique", "fr-club-de-robotique");
        // Built directly instead of through detailOf, because detailOf waits for a row 0 that
        // never appears when the list stays empty.
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        waitUntil(() -> !((DetailAdapter) episodes.getAdapter()).isLoading);

        assertEquals(0, episodes.getAdapter().getItemCount());
        // Besides the empty list, the user gets the "can't parse this anime" toast.
        assertEquals(app.getString(R.string.lbl_cant_parse_this_anime), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** Main with the drawer row picked and its screen attached. */
    private static Main mainShowing(int drawerRow)
    {
        // Drawer rows used by these tests are 1 for favourites, 2 for followed titles and 3 for
        // settings.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.onDrawerItemClick(drawerRow);
        // Lets the screen change queued by the click run before the caller looks up its views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void titlesMarkedInDetailAreListedInFavouritesAndFollowAndRootCountsTheFavourites() throws Exception
    {
        // Each Detail is fully loaded before its menu item is clicked, so the title's data is
        // there when it is added to the list.
        shadowOf(detailOf(anime("Le Café des Chats", "fr-cafe-des-chats"))).clickMenuItem(R.id.action_favorites);
        shadowOf(detailOf(anime("La Route des Étoiles", "fr-route-des-etoiles"))).clickMenuItem(R.id.action_favorites);
        shadowOf(detailOf(anime("L'Ombre du Phare", "fr-ombre-du-phare"))).clickMenuItem(R.id.action_follow);
        // Sorted by date: the update date Detail kept for each title, newest first.
        app.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE).edit().putInt("OTHER_SORT", 2).commit();

        // Favourites show only the two favourited titles; the followed one is kept in a separate
        // list.
        Main favourites = mainShowing(1);
        RecyclerView list = favourites.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 2);
        assertEquals(Arrays.asList("Le Café des Chats", "La Route des Étoiles"), titles(list));

        Main follow = mainShowing(2);
        RecyclerView followed = follow.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(followed).size() >= 1);
        assertEquals(Arrays.asList("L'Ombre du Phare"), titles(followed));

        // With the source choice removed, Root is built as on a first run and lists the sources.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        // Row 4 is the French source; its count of 2 matches the two favourites, and the followed
        // title is not counted.
        assertEquals("2", ((TextView) RootTest.row(sources, 4).findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void theCleanOptionNamedDownloadsEmptiesTheDownloadListAndKeepsTheFavourites() throws Exception
    {
        // The same preference file the app keeps its FAVORITES, DOWNLOAD and FOLLOW lists in.
        ListStore store = new ListStore(app, "AnimeFrench_preferences");
        store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Le Café des Chats")));
        store.putList("DOWNLOAD", new ArrayList<>(Arrays.asList("L'Ombre du Phare")));

        Main main = mainShowing(3);
        // Settings rows have no ids, so the cache row is found by its icon.
        rowWithIcon(main.findViewById(R.id.list_setting), R.drawable.ic_cache).itemView.performClick();
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The option is found by its label, so its place in the dialog does not matter.
        int downloads = 0;
        while (!options.getAdapter().getItem(downloads).toString().equals("Téléchargements")) downloads++;
        // A null view is enough here; position and id are both the option's index.
        options.performItemClick(null, downloads, downloads);
        // Clearing runs off the main thread, so the test polls until the list is empty.
        waitUntil(() -> store.getList("DOWNLOAD").isEmpty());

        // Only the downloads list is cleared; the favourites kept before the clean stay as they
        // were.
        assertEquals(Arrays.asList("Le Café des Chats"), store.getList("FAVORITES"));
    }

    @Test
    public void settingsSignInGoesToGoogleRemoveAdsStaysUnpaidNotificationsScheduleTheJobAndChangeSourceOpensRoot() throws Exception
    {
        // The storage info is filled in asynchronously, so the test waits for the text before
        // asserting it.
        Main main = mainShowing(3);
        // The storage row shows the storage's space (written to the row's info, which it displays).
        waitUntil(() -> rowWithIcon(main.findViewById(R.id.list_setting), R.drawable.ic_storage)
                .storageInfo.getText().toString().contains(" free of "));
        assertTrue(rowWithIcon(main.findViewById(R.id.list_setting), R.drawable.ic_storage)
                .storageInfo.getText().toString().contains(" free of "));
        // Sign-in is started for a result and is expected to open the sign-in hub activity of the
        // Play services library.
        main.findViewById(R.id.btn_logIn).performClick();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        RecyclerView rows = main.findViewById(R.id.list_setting);
        rowWithIcon(rows, R.drawable.ic_subscribe).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No purchase completes in the test, so tapping the subscribe row leaves ads enabled.
        assertFalse(AdManager.adsRemoved);

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        SettingHolder notifications = rowWithIcon(rows, R.drawable.ic_enable_notifications);
        // Unchecking first and seeing no pending job shows that the job found afterwards was
        // scheduled by checking the switch.
        notifications.switchButton.setChecked(false);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        notifications.switchButton.setChecked(true);
        assertTrue(AppUtils.getInstance().isNotificationsEnabled(main));
        // The scheduled job runs AnimeJobService, the same service the notification test starts by
        // hand.
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // The change-source row asks for confirmation; only the positive button clears the choice
        // and opens Root.
        rowWithIcon(rows, R.drawable.ic_animeindo).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncMergesTheAccountBackupOnTheSyncServerWithTheLocalListsAndUploadsTheResult() throws Exception
    {
        // A second local server takes the place of the sync backend; the old URL is saved so it
        // can be restored in finally.
        SyncServer sync = SyncServer.start(0);
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        try
        {
            String email = "lecteur@example.com";
            // Sync works on the account email stored in AnimeFrenchInfo.
            app.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
            ListStore store = new ListStore(app, "AnimeFrench_preferences");
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Le Café des Chats")));
            // Puts Café on the server, then local favourites are replaced with Ombre, so the two
            // sides differ before syncing.
            assertTrue(AppUtils.uploadBackup("AnimeFrench", email));
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("L'Ombre du Phare")));

            Main main = mainShowing(3);
            main.findViewById(R.id.btn_SyncData).performClick();
            // The upload runs after the merge, so once the server holds the local title the merge
            // has finished.
            waitUntil(() -> String.valueOf(sync.stored("AnimeFrench", email).get("FAVORITES")).contains("L'Ombre du Phare"));

            // Local favourites become the union of both sides: {Café} on the server plus {Ombre}
            // locally gives both.
            assertTrue(store.getList("FAVORITES").containsAll(Arrays.asList("Le Café des Chats", "L'Ombre du Phare")));
            String uploaded = String.valueOf(sync.stored("AnimeFrench", email).get("FAVORITES"));
            assertTrue(uploaded.contains("Le Café des Chats") && uploaded.contains("L'Ombre du Phare"));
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
        // Started and stopped at once, so the saved URL points at a closed port and every request
        // fails.
        SyncServer sync = SyncServer.start(0);
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        sync.stop();
        try
        {
            app.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE).edit().putString("Email", "lecteur@example.com").commit();
            ListStore store = new ListStore(app, "AnimeFrench_preferences");
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Le Café des Chats")));
            Main main = mainShowing(3);
            // The settings fragment is the one placed in the container by drawer row 3.
            ani.appworld.fr.activity.SettingFragment settings = (ani.appworld.fr.activity.SettingFragment)
                    main.getSupportFragmentManager().findFragmentById(R.id.container);

            // The "replace" choice of the dialog shown after sign-in.
            android.os.AsyncTask<Boolean, Integer, Boolean> restore = settings.new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, false);
            // Waits for the task itself rather than for a change in data, because on failure
            // nothing should change.
            waitUntil(() -> restore.getStatus() == android.os.AsyncTask.Status.FINISHED);

            // The failed replace leaves the local favourites as they were instead of emptying
            // them.
            assertEquals(Arrays.asList("Le Café des Chats"), store.getList("FAVORITES"));
        }
        finally
        {
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    @Test
    public void aNewEpisodeOfAFollowedTitlePostsTheNotificationThatOpensMainAndNothingElseDoes() throws Exception
    {
        String title = "La Lame d'Argent";
        // Two followed titles, but only La Lame d'Argent will gain an episode.
        new ListStore(app, "AnimeFrench_preferences").putList("FOLLOW", new ArrayList<>(Arrays.asList(title, "L'Ombre du Phare")));
        // Each followed title is prepared with its model and page URL before the check runs.
        DownloadManager.getInstance().prepare(title, anime(title, "fr-lame-d-argent"), anime(title, "fr-lame-d-argent").url);
        DownloadManager.getInstance().prepare("L'Ombre du Phare", anime("L'Ombre du Phare", "fr-ombre-du-phare"),
                anime("L'Ombre du Phare", "fr-ombre-du-phare").url);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Before the release neither title has anything new, so the check posts nothing.
        Robolectric.buildIntentService(NotificationIntentService.class, NotificationIntentService.createStartIntent(app)).create().handleIntent();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Makes the upcoming episode public, taking La Lame d'Argent from 2 released episodes to
        // 3.
        site.releaseUpcoming();
        Robolectric.buildIntentService(NotificationIntentService.class, NotificationIntentService.createStartIntent(app)).create().handleIntent();

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification: the newly released title gets one and L'Ombre du Phare gets
        // none.
        assertEquals(1, posted.size());
        assertEquals(title, posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow exposes the intent wrapped in the notification's PendingIntent.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        // Main is opened with Notification-Flag set to true.
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));
        assertTrue(AnimeRepository.load(title).fetched);
        // The check also saved the fetched anime, now with 3 episodes.
        assertEquals(3, AnimeRepository.load(title).episodes.size());

        // The job runs the same check and re-arms itself.
        Robolectric.buildService(AnimeJobService.class).create().get().onStartJob(null);
        // The job does not check for updates itself; it starts NotificationIntentService with
        // ACTION_START.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals(NotificationIntentService.ACTION_START, started.getAction());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // After the run a job for AnimeJobService is pending again, so the checks keep recurring.
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void searchFromMainFindsTheCatalogueTitlesContainingTheText() throws Exception
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The search menu item only starts Search; the test builds Search from the recorded
        // intent.
        shadowOf(main).clickMenuItem(R.id.action_search);
        Search search = Robolectric.buildActivity(Search.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        // All five catalogue titles are listed before any query is typed.
        waitUntil(() -> titles(list).size() >= 5);

        // The lowercase "chat" matches "Chats", so the filter ignores case and matches any part of
        // a title.
        search.onQueryTextChange("chat");
        waitUntil(() -> titles(list).size() == 1);
        assertEquals(Arrays.asList("Le Café des Chats"), titles(list));
    }

    @Test
    public void detailSearchesByAuthorAndRelatedAnime() throws Exception
    {
        Detail detail = detailOf(anime("La Lame d'Argent", "fr-lame-d-argent"));
        // Searching by the author lists every title of that author, this one included.
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthor byAuthor = Robolectric.buildActivity(SearchByAuthor.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        RecyclerView authors = byAuthor.findViewById(R.id.lstSearchResult);
        waitUntil(() -> titles(authors).size() >= 2);
        assertEquals(Arrays.asList("La Lame d'Argent", "L'Ombre du Phare"), titles(authors));

        // Called directly with the layout, as a click handler would be.
        detail.searchRelated(detail.findViewById(R.id.layoutRelated));
        SearchRelated related = Robolectric.buildActivity(SearchRelated.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        RecyclerView rows = related.findViewById(R.id.lstSearchResult);
        waitUntil(() -> titles(rows).size() >= 1);
        // Only the related title is listed, not the anime being viewed.
        assertEquals(Arrays.asList("L'Ombre du Phare"), titles(rows));
    }

    @Test
    public void episodesTickedInAddDownloadAreDownloadedAndDetailDeletesThem() throws Exception
    {
        // Creates the download and cover folders the download code writes into.
        AppUtils.prepareFolders(app, "AnimeFrench_DL", "AnimeFrench_CV");
        Detail detail = detailOf(anime("Le Café des Chats", "fr-cafe-des-chats"));
        detail.findViewById(R.id.btnDownload).performClick();
        // AddDownload is started for a result, so Detail acts only when the result comes back.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AddDownload.class.getName(), pick.getComponent().getClassName());
        AddDownload add = Robolectric.buildActivity(AddDownload.class, pick).setup().get();
        // Ticks every episode, then starts the download.
        add.findViewById(R.id.btnAddDownloadAll).performClick();
        add.findViewById(R.id.btnAddDownloadStart).performClick();
        // Robolectric does not pass results back between activities, so the OK result is handed to
        // Detail here.
        shadowOf(detail).receiveResult(pick, android.app.Activity.RESULT_OK, null);

        waitUntil(() -> AnimeRepository.load("Le Café des Chats").episodes.stream().allMatch(e -> e.downloadState == 2));
        // The folder name is the title without spaces or é: "Le Café des Chats" becomes
        // "LeCafdesChats".
        java.io.File folder = new java.io.File(AppUtils.storePath, "LeCafdesChats");
        assertTrue(AnimeRepository.load("Le Café des Chats").episodes.stream().allMatch(e -> e.downloadState == 2));
        assertEquals(3, folder.listFiles().length);
        // The first file has content, not just a name.
        assertTrue(folder.listFiles()[0].length() > 0);

        detail.findViewById(R.id.btnStorage).performClick();
        // Deleting needs the dialog confirmed; idling then runs the work it queued.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Passes whether the folder was removed or only emptied.
        assertFalse(folder.exists() && folder.listFiles().length > 0);
        assertEquals(0, AnimeRepository.load("Le Café des Chats").episodes.get(0).downloadState);
        // Deleting the files also takes the title off the DOWNLOAD list and resets each episode's
        // state to 0.
        assertFalse(new ListStore(app, "AnimeFrench_preferences").getList("DOWNLOAD").contains("Le Café des Chats"));
    }

    @Test
    public void detailShowsTheCommentCountAndTheCommentsTabOfTheAnime() throws Exception
    {
        // The same local server also answers the comment and comment-count requests; the four
        // static values are saved and restored in finally.
        SyncServer comments = SyncServer.start(0);
        String[] saved = {AppUtils.syncServerUrl, AppUtils.webRoot, AppUtils.commentUrlFormat, AppUtils.commentCountUrlFormat};
        AppUtils.syncServerUrl = comments.url();
        AppUtils.webRoot = comments.url() + "/web/";
        AppUtils.commentUrlFormat = comments.url() + "/comments?href=%s&url=%s&locale=%s";
        AppUtils.commentCountUrlFormat = comments.url() + "/comments/count?href=%s";
        try
        {
            // The permalink is webRoot, then "AnimeFrench/", then the title with hyphens for
            // spaces.
            String permalink = AppUtils.webRoot + "AnimeFrench/Le-Café-des-Chats";
            // Posting one comment straight to the server makes the count Detail reads equal to 1.
            new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(comments.url() + "/comments")
                    .post(new okhttp3.FormBody.Builder().add("href", permalink).add("name", "Léa").add("text", "Super !").build())
                    .build()).execute().close();
            Detail detail = detailOf(anime("Le Café des Chats", "fr-cafe-des-chats"));
            TextView count = detail.findViewById(R.id.lblCommentCount);
            // The count label stays hidden until the count has loaded.
            waitUntil(() -> count.getVisibility() == View.VISIBLE);
            assertEquals("1", count.getText().toString());

            // Called with a null view as a click handler would be; the comment page loads in the
            // WebView.
            detail.showComment(null);
            shadowOf(Looper.getMainLooper()).idle();
            String loaded = shadowOf((android.webkit.WebView) detail.findViewById(R.id.webComment)).getLastLoadedUrl();
            // The href slot of commentUrlFormat holds the URL-encoded permalink, and the locale
            // slot comes last.
            assertTrue(loaded.startsWith(comments.url() + "/comments?href=" + java.net.URLEncoder.encode(permalink, "UTF-8")));
            assertTrue(loaded.endsWith("&locale=fr_FR"));
        }
        finally
        {
            comments.stop();
            AppUtils.syncServerUrl = saved[0];
            AppUtils.webRoot = saved[1];
            AppUtils.commentUrlFormat = saved[2];
            AppUtils.commentCountUrlFormat = saved[3];
        }
    }

    @Test
    public void aNewEpisodeTheUpdateServiceReadFirstIsStillAnnouncedByTheNotification() throws Exception
    {
        String title = "La Lame d'Argent";
        // Only La Lame d'Argent is followed, and its new episode is out before either service
        // runs.
        ArrayList<String> follow = new ArrayList<>(Arrays.asList(title));
        new ListStore(app, "AnimeFrench_preferences").putList("FOLLOW", follow);
        DownloadManager.getInstance().prepare(title, anime(title, "fr-lame-d-argent"), anime(title, "fr-lame-d-argent").url);
        site.releaseUpcoming();

        // Empty favourites and this follow list are the lists the update service refreshes.
        Intent update = new Intent(app, AnimeUpdateService.class)
                .putStringArrayListExtra("FAVORITES", new ArrayList<>())
                .putStringArrayListExtra("FOLLOW", follow);
        Robolectric.buildIntentService(AnimeUpdateService.class, update).create().handleIntent();
        // The update service has already fetched and saved the anime with its new episode.
        assertTrue(AnimeRepository.load(title).fetched);
        Robolectric.buildIntentService(NotificationIntentService.class, NotificationIntentService.createStartIntent(app)).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Even though the new episode was already saved, the notification check still posts
        // exactly one notification for the title.
        assertEquals(1, posted.size());
        assertEquals(title, posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}

/*
 * Runs the Spanish anime source end to end under Robolectric. Before each test a local SiteServer
 * starts on a free port, AppUtils.siteServerUrl points at it, and "ES" is stored as the chosen
 * source, so activities and services fetch their pages from that server. Tests drive Main, Search,
 * Detail, Episode, AddDownload, SearchByAuthor, Root and the notification services through clicks
 * and direct calls. They poll with waitUntil until background loads finish, then check views, the
 * lists in ListStore, AnimeRepository and the URLs the server logged. Static AppUtils fields
 * outlive each test, so tearDown resets them, and several helpers delegate to
 * IndonesianSourceTest.
 */
package ani.appworld;

import android.widget.Spinner;
import static ani.appworld.IndonesianSourceTest.rowWithIcon;
import static ani.appworld.IndonesianSourceTest.scrolledToEnd;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ani.appworld.es.activity.AddDownload;
import ani.appworld.es.common.AnimeUpdateService;
import ani.appworld.es.activity.Detail;
import ani.appworld.es.activity.Episode;
import ani.appworld.es.activity.Main;
import ani.appworld.es.activity.Search;
import ani.appworld.es.activity.SearchByAuthor;
import ani.appworld.es.notifications.AnimeJobService;
import ani.appworld.es.notifications.NotificationEventReceiver;
import ani.appworld.es.notifications.NotificationIntentService;
import ani.appworld.es.notifications.NotificationServiceStarterReceiver;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.EpisodesHolder;
import ani.appworld.module.SettingHolder;
import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.FollowManager;
import site.SiteServer;
import sync.SyncServer;

/** The Spanish source's jobs, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class SpanishSourceTest
{
    /**
     * The Robolectric application, fetched again for each test; every preference file the tests
     * read or write lives under it.
     */
    private Application app;
    /**
     * Started in setUp and stopped in tearDown. Its requests() log lets tests assert the exact
     * pages an activity or service fetched.
     */
    private SiteServer site;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // The download test writes episode files to external storage, so the permission is granted
        // before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 lets the server take any free port, and url() then reports the address that was
        // actually bound.
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        // The source is stored both in RootInfo preferences and in the static
        // AppUtils.animeSource, because code that reads either one must see the Spanish source.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "ES").commit();
        AppUtils.animeSource = "es";
    }

    @After
    public void tearDown()
    {
        // Stopping the server frees its port; the URL is then cleared so no later code reaches a
        // closed server.
        site.stop();
        AppUtils.siteServerUrl = null;
        // The drawer filters are static and survive the test instance. Without this reset, the
        // genre, type, status and year chosen in the browse test would be added to the next test's
        // browse request.
        AppUtils.genreFilter = AppUtils.typeFilter = AppUtils.statusFilter = AppUtils.yearFilter = "";
    }

    /**
     * Polls done until it returns true. Background loads finish off the test thread, so every
     * assertion about loaded data waits here first.
     */
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        IndonesianSourceTest.waitUntil(done);
    }

    /** An anime of the stand-in site by slug and title, with its page URL. */
    private static AnimeModel anime(String slug, String title)
    {
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        // The page URL is built from the slug. For example, "es-sombras-de-toledo" gives the URL
        // that the search test expects in AppUtils.currentAnime after a row is tapped.
        anime.url = "https://animeespanol.example/anime/" + slug;
        return anime;
    }

    private ListStore lists()
    {
        // FAVORITES, FOLLOW and DOWNLOAD are stored in the "AnimeSpanish_preferences" file. The
        // tests seed and check them through this helper.
        return new ListStore(app, "AnimeSpanish_preferences");
    }

    private static List<String> titles(RecyclerView list)
    {
        return IndonesianSourceTest.titles(list);
    }

    private static Main started() throws InterruptedException
    {
        // setup() runs create, start and resume, so Main builds its drawer and begins loading its
        // first fragment.
        Main main = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
        // The browse list lives in a fragment, so callers wait until the container holds one
        // before they look up its views.
        IndonesianSourceTest.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    /** The drawer row of a filter named name (after the sections and the genre header). */
    private static int filterRow(Main main, String name)
    {
        // Worked example: with k sections, a filter at index 0 of filterRows maps to drawer row k
        // + 1, because the genre header takes row k.
        return MainDrawerActivity.SECTIONS.length + 1 + main.filterRows.indexOf(name);
    }

    @Test
    public void browseShowsTheSitePagesAndDrawerFiltersNarrowThem() throws Exception
    {
        Main main = started();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The first page holds four titles. Scrolling to the end asks for the next page, and the
        // list grows to seven in all.
        IndonesianSourceTest.waitUntil(() -> titles(list).size() >= 4);
        assertEquals(Arrays.asList("Sombras de Toledo", "Capitán Tormenta", "Robots de Barrio", "La Cocina de Marta"), titles(list));
        scrolledToEnd(list);
        IndonesianSourceTest.waitUntil(() -> titles(list).size() >= 7);
        assertEquals(7, titles(list).size());

        main.onDrawerItemClick(filterRow(main, "Acción"));
        // Idling the main looper runs the fragment change the drawer click queued. After that, the
        // list is looked up again so the checks read the list now on screen.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView genre = main.findViewById(R.id.recyclerView);
        IndonesianSourceTest.waitUntil(() -> titles(genre).size() >= 2);
        assertEquals(Arrays.asList("Sombras de Toledo", "Capitán Tormenta"), titles(genre));
        assertEquals("Acción", main.getTitle().toString());

        // A second filter narrows the genre's list; the sort order comes from ANIME_SORT.
        main.onDrawerItemClick(filterRow(main, "Título"));
        // Each click adds one filter to those already chosen, so sort, year and type all apply
        // together with the genre.
        main.onDrawerItemClick(filterRow(main, "2026"));
        main.onDrawerItemClick(filterRow(main, "TV"));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView narrowed = main.findViewById(R.id.recyclerView);
        IndonesianSourceTest.waitUntil(() -> titles(narrowed).size() >= 2);
        assertEquals(Arrays.asList("Capitán Tormenta", "Sombras de Toledo"), titles(narrowed));
        // All chosen filters go into a single browse request for page 1, with the unset status
        // left empty and the sort sent as order=title.
        assertTrue(site.requests().contains("animeespanol.example/browse?genre=acci%C3%B3n&type=TV&status=&year=2026&order=title&page=1"));
        // Adding a status filter on top leaves no match. The wait uses the adapter's item count,
        // and the request check confirms the filtered page was actually fetched.
        main.onDrawerItemClick(filterRow(main, "Concluido"));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView none = main.findViewById(R.id.recyclerView);
        IndonesianSourceTest.waitUntil(() -> none.getAdapter().getItemCount() == 0);
        assertTrue(site.requests().stream().anyMatch(r -> r.contains("status=concluido")));
        assertTrue(titles(none).isEmpty());
    }

    @Test
    public void searchFindsTheCatalogueTitlesAndOpensDetail() throws InterruptedException
    {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        // Search first loads the catalogue (six titles or more); only then is a query typed.
        waitUntil(() -> titles(list).size() >= 6);
        search.onQueryTextChange("toledo");
        // The query "toledo" leaves exactly one row.
        waitUntil(() -> titles(list).size() == 1);
        assertEquals(Arrays.asList("Sombras de Toledo"), titles(list));
        // Tapping a row starts Detail and stores the chosen anime in AppUtils.currentAnime. Detail
        // reads it from there, not from the intent.
        list.getChildAt(0).performClick();
        assertEquals(Detail.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertEquals("https://animeespanol.example/anime/es-sombras-de-toledo", AppUtils.currentAnime.url);
    }

    private static Detail detailOf(AnimeModel anime) throws InterruptedException
    {
        // Detail takes its anime from this static field, so it must be set before the activity is
        // built.
        AppUtils.currentAnime = anime;
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // The adapter's isLoading flag drops once the episode list is fetched and parsed. Tests
        // read episode rows only after that.
        waitUntil(() -> !((ani.appworld.es.adapter.DetailAdapter) episodes.getAdapter()).isLoading);
        return detail;
    }

    @Test
    public void detailShowsTheAnimeAndAnEpisodePlaysIsMarkedWatchedAndRemembered() throws InterruptedException
    {
        Detail detail = detailOf(anime("es-capitan-tormenta", "Capitán Tormenta"));
        assertEquals("Capitán Tormenta", ((TextView) detail.findViewById(R.id.txtAnime)).getText().toString());
        // Genres, author and view count come from the anime's page on the local server, in the
        // form shown there.
        assertEquals("Acción, Aventura", ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());
        assertEquals("Lucía Ferrer", ((TextView) detail.findViewById(R.id.txtAuthor)).getText().toString());
        assertEquals("125,430 views", ((TextView) detail.findViewById(R.id.txtViews)).getText().toString());
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // The anime has three episodes. Row 0 is the newest, episode 3, as the page request
        // further down shows.
        assertEquals(3, episodes.getAdapter().getItemCount());
        waitUntil(() ->
        {
            titles(episodes);
            return episodes.findViewHolderForAdapterPosition(0) instanceof EpisodesHolder;
        });
        ((EpisodesHolder) episodes.findViewHolderForAdapterPosition(0)).contentLayout.performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Episode.class.getName(), play.getComponent().getClassName());
        Episode episode = Robolectric.buildActivity(Episode.class, play).setup().get();
        // Episode fetches the watch page of episode 3 at /ver/<slug>-3.
        waitUntil(() -> site.requests().contains("animeespanol.example/ver/es-capitan-tormenta-3"));
        com.google.android.exoplayer2.ui.StyledPlayerView player = episode.findViewById(R.id.playerView);
        waitUntil(() -> player.getPlayer() != null && player.getPlayer().getCurrentMediaItem() != null);
        // The player's first media item is part 1 of episode 3, found on that watch page.
        assertTrue(player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString()
                .endsWith("/media/es-capitan-tormenta/3/1.mp4"));
        // AnimeSpanishInfo keeps, under each title, a label for the last episode played.
        assertEquals("Capitán Tormenta Episodio 3",
                app.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE).getString("Capitán Tormenta", ""));
        AnimeModel stored = AnimeRepository.load("Capitán Tormenta");
        // Playing marks the episode watched in AnimeRepository at once. Its sources arrive later,
        // so the next line waits for them before checking that the first source has two links.
        assertTrue(stored.episodes.get(0).watched);
        waitUntil(() -> !AnimeRepository.load("Capitán Tormenta").episodes.get(0).sources.isEmpty());
        assertEquals(2, AnimeRepository.load("Capitán Tormenta").episodes.get(0).sources.get(0).links.size());

        // Detail opened again marks the last watched episode.
        Detail again = detailOf(anime("es-capitan-tormenta", "Capitán Tormenta"));
        RecyclerView rows = again.findViewById(R.id.lstDetail);
        waitUntil(() ->
        {
            titles(rows);
            return rows.findViewHolderForAdapterPosition(0) instanceof EpisodesHolder;
        });
        // The theme's drawer selection colour is resolved here. Row 0's background must equal it,
        // which shows that the last watched episode is highlighted.
        android.util.TypedValue selected = new android.util.TypedValue();
        again.getTheme().resolveAttribute(R.attr.color_drawer_selection, selected, true);
        View row = ((EpisodesHolder) rows.findViewHolderForAdapterPosition(0)).contentLayout;
        assertEquals(selected.data, ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());
    }

    /** The intent Capitán Tormenta's Detail starts when its first episode row (the newest) is tapped. */
    private static Intent playIntent() throws InterruptedException
    {
        Detail detail = detailOf(anime("es-capitan-tormenta", "Capitán Tormenta"));
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        waitUntil(() ->
        {
            titles(episodes);
            return episodes.findViewHolderForAdapterPosition(0) instanceof EpisodesHolder;
        });
        ((EpisodesHolder) episodes.findViewHolderForAdapterPosition(0)).contentLayout.performClick();
        // Returns the captured intent without starting it, so each caller builds Episode its own
        // way.
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void anEpisodeSwitchedToInThePlayerStaysWhenThePlayerIsRecreated() throws InterruptedException
    {
        ActivityController<Episode> player = Robolectric.buildActivity(Episode.class, playIntent()).setup();
        waitUntil(() -> site.requests().contains("animeespanol.example/ver/es-capitan-tormenta-3"));
        // The previous button moves from episode 3 to episode 2, and the wait confirms episode 2's
        // page was fetched.
        player.get().findViewById(R.id.btnExoPrev2).performClick();
        waitUntil(() -> site.requests().contains("animeespanol.example/ver/es-capitan-tormenta-2"));
        // recreate destroys the activity and builds a new one. The original intent named episode
        // 3, so "2/3" afterwards shows the switch survived. The label is the current episode over
        // the count.
        player.recreate();

        assertEquals("Capitán Tormenta Episodio 2",
                app.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE).getString("Capitán Tormenta", ""));
        assertEquals("2/3", ((TextView) player.get().findViewById(R.id.btnEpisode)).getText().toString());
    }

    @Test
    public void aNewIntentForAnotherEpisodePlaysThatEpisode() throws InterruptedException
    {
        Intent play = playIntent();
        ActivityController<Episode> player = Robolectric.buildActivity(Episode.class, play).setup();
        waitUntil(() -> site.requests().contains("animeespanol.example/ver/es-capitan-tormenta-3"));
        // iPosEpisode counts rows from the newest: position 0 is episode 3, so position 2 is
        // episode 1, which the wait then expects to be fetched.
        player.newIntent(new Intent(play).putExtra("iPosEpisode", 2));
        waitUntil(() -> site.requests().contains("animeespanol.example/ver/es-capitan-tormenta-1"));

        assertTrue(site.requests().contains("animeespanol.example/ver/es-capitan-tormenta-1"));
        assertEquals("Capitán Tormenta Episodio 1",
                app.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE).getString("Capitán Tormenta", ""));
    }

    @Test
    public void detailDownloadsThroughAddDownloadDeletesAndSearchesByAuthor() throws InterruptedException
    {
        // Creates the download and cover folders that AddDownload and Detail write into.
        AppUtils.prepareFolders(app, "AnimeSpanish_DL", "AnimeSpanish_CV");
        Detail detail = detailOf(anime("es-la-cocina-de-marta", "La Cocina de Marta"));
        detail.findViewById(R.id.btnDownload).performClick();
        // Detail opens AddDownload for a result, so the request intent is taken from the
        // for-result record.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AddDownload.class.getName(), pick.getComponent().getClassName());
        AddDownload add = Robolectric.buildActivity(AddDownload.class, pick).setup().get();
        // Selects every episode, then starts the download.
        add.findViewById(R.id.btnAddDownloadAll).performClick();
        add.findViewById(R.id.btnAddDownloadStart).performClick();
        // Robolectric does not deliver results between separately built activities, so RESULT_OK
        // is handed back to Detail by hand.
        shadowOf(detail).receiveResult(pick, android.app.Activity.RESULT_OK, null);
        // Waits until every episode's downloadState reaches 2. The folder then holds two files.
        waitUntil(() -> AnimeRepository.load("La Cocina de Marta").episodes.stream().allMatch(e -> e.downloadState == 2));
        // The folder name is the title with its spaces removed: "La Cocina de Marta" becomes
        // "LaCocinadeMarta".
        java.io.File folder = new java.io.File(AppUtils.storePath, "LaCocinadeMarta");
        assertEquals(2, folder.listFiles().length);
        detail.findViewById(R.id.btnStorage).performClick();
        // The storage button asks for confirmation first. Pressing the positive button deletes the
        // files and removes the title from the DOWNLOAD list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, folder.listFiles().length);
        assertFalse(lists().getList("DOWNLOAD").contains("La Cocina de Marta"));

        // Called directly with the button view. SearchByAuthor then lists the two titles that
        // share this anime's author.
        detail.searchByAuthor(detail.findViewById(R.id.btnSearchByAuthor));
        Intent author = shadowOf(detail).getNextStartedActivity();
        assertEquals(SearchByAuthor.class.getName(), author.getComponent().getClassName());
        SearchByAuthor byAuthor = Robolectric.buildActivity(SearchByAuthor.class, author).setup().get();
        RecyclerView rows = byAuthor.findViewById(R.id.animeList);
        waitUntil(() -> titles(rows).size() >= 2);
        assertEquals(Arrays.asList("Robots de Barrio", "La Cocina de Marta"), titles(rows));
    }

    @Test
    public void favouritesAndFollowAreToggledInDetailListedInMainAndCountedByRoot() throws Exception
    {
        Detail detail = detailOf(anime("es-estrella-fugaz", "Estrella Fugaz"));
        // The menu items toggle the title in FAVORITES and FOLLOW. Only Estrella Fugaz is
        // followed, so FOLLOW ends with one title.
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        shadowOf(detail).clickMenuItem(R.id.action_follow);
        detail = detailOf(anime("es-el-ultimo-dragon", "El Último Dragón"));
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        assertEquals(Arrays.asList("El Último Dragón", "Estrella Fugaz"), lists().getList("FAVORITES"));
        assertEquals(Arrays.asList("Estrella Fugaz"), lists().getList("FOLLOW"));

        // Sorted by date: the newest update first (Detail keeps it under DATE-<title>).
        app.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE).edit().putInt("OTHER_SORT", 2).commit();
        Main main = started();
        // In the drawer, row 1 shows favourites, row 2 followed titles and row 3 settings, as this
        // and later tests use them.
        main.onDrawerItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView favourites = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(favourites).size() >= 2);
        assertEquals(Arrays.asList("Estrella Fugaz", "El Último Dragón"), titles(favourites));
        // The title sort reverses the date order seen above.
        shadowOf(main).clickMenuItem(R.id.es_sort_title);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView byTitle = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(byTitle).size() >= 2);
        assertEquals(Arrays.asList("El Último Dragón", "Estrella Fugaz"), titles(byTitle));
        main.onDrawerItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView follow = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(follow).size() >= 1);
        assertEquals(Arrays.asList("Estrella Fugaz"), titles(follow));

        // The stored source is removed before Root is built, so Root shows its list of sources.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        // Row 3's count of 2 matches the two favourites stored for this source.
        assertEquals("2", ((TextView) RootTest.row(sources, 3).findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void theLanguagePickedInTheSettingsIsTheOneDetailShows() throws InterruptedException
    {
        Main main = started();
        main.onDrawerItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        // rowWithIcon finds a settings row by its icon, so the test does not depend on row
        // positions.
        Spinner languages = rowWithIcon(main.findViewById(R.id.list_setting), R.drawable.ic_language).spinner;
        // Calling the listener directly stands in for a user's pick. Position 1 is English, as the
        // assertion below confirms.
        languages.getOnItemSelectedListener().onItemSelected(languages, languages, 1, 1);

        Detail detail = detailOf(anime("es-capitan-tormenta", "Capitán Tormenta"));
        assertEquals(app.getString(R.string.english), languages.getItemAtPosition(1));
        // A Detail built after the pick uses the English locale.
        assertEquals("en", detail.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void settingsScheduleNotificationsStayUnpaidAndChangeTheSourceBackToRoot() throws InterruptedException
    {
        Main main = started();
        main.onDrawerItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = main.findViewById(R.id.list_setting);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        SettingHolder notifications = rowWithIcon(rows, R.drawable.ic_enable_notifications);
        // Turning the switch off leaves no pending job; turning it back on schedules
        // AnimeJobService.
        notifications.switchButton.setChecked(false);
        assertFalse(AppUtils.getInstance().isNotificationsEnabled(main));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        notifications.switchButton.setChecked(true);
        assertTrue(AppUtils.getInstance().isNotificationsEnabled(main));
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        main.findViewById(R.id.signIn).performClick();
        // The sign-in button starts the sign-in hub activity of Google Play services for a result.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        rowWithIcon(rows, R.drawable.ic_subscribe).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the subscribe row does not mark ads as removed.
        assertFalse(AdManager.adsRemoved);

        rowWithIcon(rows, R.drawable.ic_animeindo).itemView.performClick();
        // Confirming the source change clears the stored source and sends the user back to Root.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncNowMergesTheServerBackupWithTheLocalListsAndUploadsThem() throws Exception
    {
        SyncServer sync = SyncServer.start(0);
        // The previous sync URL is kept and restored in finally, because the field is static and
        // outlives this test.
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        try
        {
            String email = "lector@example.com";
            // The email stored in AnimeSpanishInfo names the backup that sync reads and writes.
            app.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
            lists().putList("FAVORITES", new ArrayList<>(Arrays.asList("Estrella Fugaz")));
            assertTrue(AppUtils.uploadBackup("AnimeSpanish", email));
            // The server now holds Estrella Fugaz while the local list holds only Robots de
            // Barrio. After syncing, both sides must hold both titles.
            lists().putList("FAVORITES", new ArrayList<>(Arrays.asList("Robots de Barrio")));
            Main main = started();
            main.onDrawerItemClick(3);
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.btn_SyncData).performClick();
            waitUntil(() -> String.valueOf(sync.stored("AnimeSpanish", email).get("FAVORITES")).contains("Robots de Barrio"));
            assertTrue(lists().getList("FAVORITES").containsAll(Arrays.asList("Estrella Fugaz", "Robots de Barrio")));
            assertTrue(String.valueOf(sync.stored("AnimeSpanish", email).get("FAVORITES")).contains("Estrella Fugaz"));
        }
        finally
        {
            sync.stop();
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    @Test
    public void aNewEpisodeOfAFollowedTitlePostsTheNotificationThatOpensMain() throws Exception
    {
        String title = "Capitán Tormenta";
        lists().putList("FOLLOW", new ArrayList<>(Arrays.asList(title)));
        lists().putList("FAVORITES", new ArrayList<>(Arrays.asList("Robots de Barrio")));
        AnimeModel anime = anime("es-capitan-tormenta", title);
        // loadDetail fills the model with the episodes the site lists now. Saving it records that
        // state as the baseline for later checks.
        FollowManager.getInstance().loadDetail(title, anime, anime.url);
        AnimeRepository.save(anime);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm (NotificationEventReceiver) starts the check: nothing new yet.
        NotificationEventReceiver.setupAlarm(app);
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Gets the intent behind the scheduled alarm and delivers it to the receiver by hand,
        // which starts NotificationIntentService.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new NotificationEventReceiver().onReceive(app, alarm);
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(NotificationIntentService.class, start).create().handleIntent();
        // Nothing was released yet, so the first check posts no notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // The job (AnimeJobService) starts it again once the episode is out, and re-arms itself.
        site.releaseUpcoming();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // onStartJob is called with null parameters, and it schedules the next run again.
        Robolectric.buildService(AnimeJobService.class).create().get().onStartJob(null);
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        start = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(NotificationIntentService.class, start).create().handleIntent();
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // The single notification's text is the followed title. The repository also records the
        // update for that title.
        assertEquals(title, posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(AnimeRepository.hasUpdate(title));
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        // The notification opens Main with Notification-Flag set.
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));
    }

    @Test
    public void aNewEpisodeTheUpdateServiceReadFirstIsStillAnnouncedByTheNotification() throws Exception
    {
        String title = "Capitán Tormenta";
        ArrayList<String> follow = new ArrayList<>(Arrays.asList(title));
        lists().putList("FOLLOW", follow);
        AnimeModel anime = anime("es-capitan-tormenta", title);
        FollowManager.getInstance().loadDetail(title, anime, anime.url);
        AnimeRepository.save(anime);
        site.releaseUpcoming();

        Intent update = new Intent(app, AnimeUpdateService.class)
                .putStringArrayListExtra("FAVORITES", new ArrayList<>())
                .putStringArrayListExtra("FOLLOW", follow);
        // The update service is given an empty favourites list and the follow list, and records
        // the new episode for the title first.
        Robolectric.buildIntentService(AnimeUpdateService.class, update).create().handleIntent();
        assertTrue(AnimeRepository.hasUpdate(title));
        // The notification check runs after that. It must still announce the episode that the
        // update service already recorded.
        Robolectric.buildIntentService(NotificationIntentService.class,
                NotificationIntentService.createIntentStartNotificationService(app)).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(title, posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void detailHidesTheEpisodesOfABlockedGenre() throws InterruptedException
    {
        Detail detail = detailOf(anime("es-noches-de-verano", "Noches de Verano"));
        // The genres are shown, but the episode list stays empty and a toast says the anime can't
        // be parsed.
        assertEquals("Romance, Ecchi", ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());
        assertEquals(0, ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.lbl_cant_parse_this_anime), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cleaningDownloadsResetsTheEpisodesDownloadState() throws Exception
    {
        AnimeModel anime = anime("es-la-cocina-de-marta", "La Cocina de Marta");
        FollowManager.getInstance().loadDetail(anime.title, anime, anime.url);
        anime.downloaded = true;
        // Episode 0 is pre-marked with state 2 and 1000 bytes, and the title is added to DOWNLOAD,
        // so the cleanup has something to reset.
        anime.episodes.get(0).downloadState = 2;
        anime.episodes.get(0).downloadedBytes = 1000;
        AnimeRepository.save(anime);
        lists().putList("DOWNLOAD", new ArrayList<>(Arrays.asList(anime.title)));
        Main main = started();
        main.onDrawerItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        rowWithIcon(main.findViewById(R.id.list_setting), R.drawable.ic_cache).itemView.performClick();
        // The cache row opens a dialog, and item 1 of it cleans the downloads.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> lists().getList("DOWNLOAD").isEmpty());
        AnimeModel.EpisodeModel episode = AnimeRepository.load(anime.title).episodes.get(0);
        // After cleanup, state and byte count are back to 0 and the anime is no longer marked
        // downloaded.
        assertEquals(0, episode.downloadState);
        assertEquals(0, episode.downloadedBytes);
        assertFalse(AnimeRepository.load(anime.title).downloaded);
    }

    @Test
    public void theBootReceiverSchedulesTheCheckOnlyWithNotificationsOn()
    {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        AppUtils.getInstance().setNotificationsEnabled(app, false);
        // With notifications off, the boot broadcast schedules nothing. With them on, the same
        // broadcast schedules AnimeJobService.
        new NotificationServiceStarterReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        AppUtils.getInstance().setNotificationsEnabled(app, true);
        new NotificationServiceStarterReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }
}

/*
 * Robolectric tests that drive the Indonesian source against a local SiteServer: browsing and
 * genre filters, reading the remote config first, search, favourites and follow lists,
 * notifications, the detail, player and cast, a title with no episodes, pages on the host the
 * config names, settings, sync, comments and downloads. They also hold static helpers the German
 * tests reuse. waitUntil idles the main looper while polling, titles and rowWithIcon lay a list
 * out before reading its rows, and scrolledToEnd fakes the end of a scroll. setUp chooses source
 * "ID" and clears AppUtils.genreFilter. tearDown stops the servers and restores the sync URL.
 */
package ani.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.ModuleUnavailableException;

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
import java.util.function.BooleanSupplier;

import ani.appworld.id.activity.AddDownload;
import ani.appworld.id.activity.Detail;
import ani.appworld.id.activity.Episode;
import ani.appworld.id.activity.Main;
import ani.appworld.id.adapter.DetailAdapter;
import ani.appworld.id.notifications.AnimeJobService;
import ani.appworld.module.SettingHolder;
import ani.appworld.id.activity.Search;
import ani.appworld.id.notifications.NotificationIntentService;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.EpisodesHolder;
import app.support.AdManager;
import app.support.AnimeIndoSource;
import app.support.AnimeRepository;
import site.SiteServer;
import sync.SyncServer;

/** The Indonesian source's jobs, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class IndonesianSourceTest
{
    private Application app;
    private SiteServer site;
    /**
     * Set only by startSync. tearDown restores the previous URL only when this is non-null.
     */
    private SyncServer sync;
    private String syncUrl;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        // Written with commit() so the source is stored before any activity reads it.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "ID").commit();
        AppUtils.animeSource = "id";
        // AppUtils.genreFilter is static, so it is reset before each test instead of carrying over
        // a value set by another test.
        AppUtils.genreFilter = "";
    }

    @After
    public void tearDown()
    {
        site.stop();
        AppUtils.siteServerUrl = null;
        if (sync != null)
        {
            sync.stop();
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    /** The sync stand-in on a free port, the app pointed at it. */
    private void startSync() throws java.io.IOException
    {
        // Port 0 picks a free port. The old URL is kept first, so tearDown can restore it.
        sync = SyncServer.start(0);
        syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException
    {
        // Polls at most 600 times with 50 ms sleeps, about 30 s in all. On timeout it returns
        // without failing and leaves the report to the caller's assertions. Each round idles the
        // main looper, where Robolectric holds posted results until it is idled.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs work posted after the final check passed, so the caller sees the
        // settled state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles a list shows (each row's txtAnime). */
    static List<String> titles(RecyclerView list)
    {
        // A fixed 720 x 20000 px layout makes the list bind every row that fits, since
        // findViewById only sees laid-out children. Rows past 20000 px are not read.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView title = list.getChildAt(i).findViewById(R.id.txtAnime);
            // Rows without R.id.txtAnime are skipped, so the result holds only rows that show a
            // title.
            if (title != null)
            {
                out.add(title.getText().toString());
            }
        }
        return out;
    }

    /** An anime of the stand-in site by title, with its page URL on the site's current host. */
    private static AnimeModel anime(String title)
    {
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        // Built from the source's current baseUrl, lower-cased with each space replaced by a dash.
        // For example, "Pedang Bulan" becomes baseUrl + "/anime/pedang-bulan".
        anime.url = AnimeIndoSource.baseUrl + "/anime/" + title.toLowerCase().replace(' ', '-');
        return anime;
    }

    /** Main started by intent, once its first screen is attached (after the remote config is read). */
    static Main started(Intent intent) throws InterruptedException
    {
        // Delegates to the generic startedMain, which the German tests can also use with their own
        // Main class.
        return startedMain(Main.class, intent);
    }

    /** A language's Main started by intent, once its first screen is attached. */
    static <T extends MainDrawerActivity> T startedMain(Class<T> mainClass, Intent intent) throws InterruptedException
    {
        // setup() runs create, start and resume. The wait then covers the remote config read that
        // comes before the first screen.
        T main = Robolectric.buildActivity(mainClass, intent).setup().get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    /** Main with the drawer row picked and its screen attached. */
    private static Main mainShowing(int drawerRow) throws InterruptedException
    {
        Main main = started(new Intent());
        // The drawer click commits a fragment change, which runs on the main looper once it is
        // idled below.
        main.onDrawerItemClick(drawerRow);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static void scrolledToEnd(RecyclerView list) throws ReflectiveOperationException
    {
        // setScrollState is private to RecyclerView and is reached by reflection. Moving from
        // DRAGGING to IDLE makes scroll listeners see a scroll that has ended, without moving the
        // list.
        Method state = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        state.setAccessible(true);
        state.invoke(list, RecyclerView.SCROLL_STATE_DRAGGING);
        state.invoke(list, RecyclerView.SCROLL_STATE_IDLE);
    }

    @Test
    public void browseShowsTheSitePagesAndAGenreFiltersThem() throws Exception
    {
        Main main = started(new Intent());
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 2);
        List<String> first = titles(list);
        // The first page holds exactly two titles; after the faked scroll the next page brings the
        // total to four.
        assertEquals(2, first.size());

        scrolledToEnd(list);
        waitUntil(() -> titles(list).size() >= 4);
        assertEquals(4, titles(list).size());
        assertTrue(titles(list).containsAll(first));

        int comedy = Arrays.asList(AnimeIndoSource.genreNames).indexOf("Comedy");
        // Unlike the German drawer, no status rows come before the genres: the row is
        // SECTIONS.length + 1 + the genre's index in AnimeIndoSource.genreNames.
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + comedy);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView filtered = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(filtered).size() >= 2);
        assertEquals("Comedy", main.getTitle().toString());
        // Two known titles must be absent from the Comedy list, which shows the filter was
        // applied.
        assertFalse(titles(filtered).contains("Pedang Bulan"));
        assertFalse(titles(filtered).contains("Laut Senja"));
    }

    @Test
    public void mainReadsTheRemoteConfigBeforeTheHomeList() throws Exception
    {
        // Sets a page format on a host other than the one the config gives, so a home list loaded
        // before the config was read would show up in the requests.
        AnimeIndoSource.pageUrlFormat = "https://animeindo.cam/page/%d";
        Main main = started(new Intent());
        waitUntil(() -> titles(main.findViewById(R.id.recyclerView)).size() >= 2);

        List<String> asked = site.requests();
        // Requests are recorded as host and path without scheme, so positions in the list give
        // their order.
        int config = asked.indexOf("config.appworld.invalid/config/indo.tvt");
        assertTrue(config >= 0);
        // The first page on the config's host comes after the config request, and no page is
        // requested on the preset host.
        assertTrue(asked.indexOf("animeindo.cc/page/1") > config);
        assertFalse(asked.stream().anyMatch(r -> r.startsWith("animeindo.cam/page/")));
    }

    @Test
    public void searchFiltersTheCatalogue() throws InterruptedException
    {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        // The full catalogue loads first, at least five titles; the query then narrows it to one
        // match.
        waitUntil(() -> titles(list).size() >= 5);

        search.onQueryTextChange("kucing");
        waitUntil(() -> titles(list).size() == 1);

        assertEquals(Arrays.asList("Kucing Detektif"), titles(list));
    }

    @Test
    public void favouritesListTheSavedTitlesAndRootCountsThem() throws InterruptedException
    {
        ListStore store = new ListStore(app, "AnimeIndo_preferences");
        // Titles stored in an order other than the one expected on screen; OTHER_SORT 1 decides
        // the order the screen shows.
        store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Robot Sawah", "Pedang Bulan")));
        app.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).edit().putInt("OTHER_SORT", 1).commit();
        // The favourites screen is given saved repository entries for both titles.
        AnimeRepository.saveAnime(anime("Pedang Bulan"));
        AnimeRepository.saveAnime(anime("Robot Sawah"));

        Main main = mainShowing(1);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 2);

        assertEquals("Favorites", main.getTitle().toString());
        assertEquals(Arrays.asList("Pedang Bulan", "Robot Sawah"), titles(list));

        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        // Row 5 of Root's source list is this source; its count of 2 matches the two favourites.
        assertEquals("2", ((TextView) RootTest.row(sources, 5).findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void aNewEpisodeOfAFollowedTitlePostsTheNotificationThatOpensMain() throws Exception
    {
        String title = "Langit Biru Academy";
        new ListStore(app, "AnimeIndo_preferences").putList("FOLLOW", new ArrayList<>(Arrays.asList(title)));
        AnimeModel anime = anime(title);
        // Loads and saves the detail as it is before release, so the stored episodes lack the
        // upcoming one.
        AnimeIndoSource.getInstance().loadDetails(title, anime, anime.url);
        anime = AnimeRepository.loadAnime(title);
        // lastFetched is set to 0 and saved again before the service runs.
        anime.lastFetched = 0;
        AnimeRepository.saveAnime(anime);
        site.releaseUpcoming();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs the notification service at most twice, stopping as soon as a notification appears.
        // The single-notification assertion below still catches a second post.
        for (int run = 0; run < 2 && shadowOf(manager).getAllNotifications().isEmpty(); run++)
        {
            Robolectric.buildIntentService(NotificationIntentService.class,
                    NotificationIntentService.getStartIntent(app)).create().handleIntent();
        }

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(title));
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));
    }

    @Test
    public void detailShowsTheAnimeAndItsEpisodesAndAnEpisodePlaysAndIsRemembered() throws InterruptedException
    {
        AppUtils.currentAnime = anime("Pedang Bulan");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Waits on the adapter's isLoading flag, which covers the episode fetch as well as layout.
        waitUntil(() -> !((DetailAdapter) episodes.getAdapter()).isLoading);

        assertEquals("Pedang Bulan", ((TextView) detail.findViewById(R.id.txtAnime)).getText().toString());
        assertEquals(3, AppUtils.currentAnime.episodes.size());

        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        // The favourites menu item stores the title in FAVORITES at once.
        assertTrue(new ListStore(app, "AnimeIndo_preferences").getList("FAVORITES").contains("Pedang Bulan"));

        // The list refreshes once more at its first layout (Detail's deferred refresh), so the rows are read after it.
        waitUntil(() ->
        {
            // Lays out each round, since Detail refreshes the list once more at its first layout
            // and holders bound before that are replaced.
            titles(episodes);
            return episodes.findViewHolderForAdapterPosition(0) instanceof EpisodesHolder;
        });
        ((EpisodesHolder) episodes.findViewHolderForAdapterPosition(0)).contentLayout.performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Episode.class.getName(), play.getComponent().getClassName());

        Episode episode = Robolectric.buildActivity(Episode.class, play).setup().get();
        // The index comes from the intent the row sent, so the test does not assume which row maps
        // to which episode.
        int index = play.getIntExtra("iPosEpisode", 0);
        AnimeModel.EpisodeModel chosen = AppUtils.currentAnime.episodes.get(index);
        String page = chosen.url.substring(chosen.url.indexOf("://") + 3);
        waitUntil(() -> site.requests().stream().anyMatch(r -> r.startsWith(page)));

        // The last watched episode's title is stored in AnimeIndoInfo under the anime's title, and
        // the stored episode is marked watched.
        assertEquals(chosen.title, app.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).getString("Pedang Bulan", ""));
        AnimeModel.EpisodeModel stored = AnimeRepository.loadAnime("Pedang Bulan").episodes.get(index);
        assertTrue(stored.watched);
        assertTrue(site.requests().stream().anyMatch(r -> r.startsWith(page)));
        // Cast finds the app's options provider and stops at the device's edge: no Play services here.
        RuntimeException cast = assertThrows(RuntimeException.class, () -> CastContext.getSharedInstance(episode));
        // The RuntimeException wraps ModuleUnavailableException, which shows Cast got as far as
        // the missing Play services module.
        assertTrue(cast.getCause() instanceof ModuleUnavailableException);
        episode.finish();

        // A fresh Detail must show the watched row with the theme's color_drawer_selection as its
        // background colour.
        Detail again = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView rows = again.findViewById(R.id.lstDetail);
        waitUntil(() ->
        {
            titles(rows);
            return rows.findViewHolderForAdapterPosition(index) instanceof EpisodesHolder;
        });
        android.util.TypedValue selected = new android.util.TypedValue();
        // resolveAttribute with resolveRefs true leaves the resolved colour in selected.data,
        // which is compared with the row's ColorDrawable.
        again.getTheme().resolveAttribute(R.attr.color_drawer_selection, selected, true);
        View row = ((EpisodesHolder) rows.findViewHolderForAdapterPosition(index)).contentLayout;
        assertEquals(selected.data, ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void anAdultTitleShowsNoEpisodes() throws InterruptedException
    {
        AppUtils.currentAnime = anime("Malam Kelabu");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        waitUntil(() -> !((DetailAdapter) episodes.getAdapter()).isLoading);

        // This title loads with no episodes at all, and the toast shows
        // R.string.lbl_cant_parse_this_anime.
        assertEquals(0, episodes.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.lbl_cant_parse_this_anime), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAnimeOnTheNewHostShowsItsEpisodesAndAnEpisodeItsMirrors()
    {
        // The config moves the site to animeindo.cc, whose pages are template 1; the catalogue's
        // links resolve there.
        AnimeIndoSource.getInstance().loadConfig();
        // Clears the cache so that getAnimeList reads the catalogue again under the config just
        // loaded.
        AppUtils.animeCache.clear();
        AnimeModel anime = AnimeIndoSource.getInstance().getAnimeList().stream()
                .filter(a -> a.title.equals("Kucing Detektif")).findFirst().get();
        AnimeIndoSource.getInstance().loadDetails(anime.title, anime, anime.url);

        assertEquals("Mystery, Comedy, Slice of Life", anime.genres);
        // Two episodes, with "Episode 2" at index 0, so this page lists the newest episode first.
        assertEquals(2, anime.episodes.size());
        assertEquals("Episode 2", anime.episodes.get(0).title);
        // Asks for the mirrors of index 0, Episode 2. The first argument is null here.
        AnimeModel.SourceModel source = AnimeIndoSource.getInstance().loadVideoLinks(null, anime.title,
                anime.episodes.get(0).title, anime.episodes.get(0).url);
        // Both mirrors point at the local site: an mp4 file and an HLS playlist under
        // media/kucing-detektif/2/.
        assertTrue(source.links.contains(site.url() + "/media/kucing-detektif/2/1.mp4"));
        assertTrue(source.links.contains(site.url() + "/media/kucing-detektif/2/2/index.m3u8"));
    }

    static SettingHolder rowWithIcon(RecyclerView rows, int icon)
    {
        // Lays the list out first; findViewHolderForAdapterPosition returns null for positions
        // that are not laid out.
        titles(rows);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++)
        {
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
            // Matches on the resource the icon drawable was created from, which Robolectric's
            // shadow records, instead of on row text or position.
            if (holder instanceof SettingHolder && ((SettingHolder) holder).itemIcon.getDrawable() != null
                    && shadowOf(((SettingHolder) holder).itemIcon.getDrawable()).getCreatedFromResId() == icon)
            {
                return (SettingHolder) holder;
            }
        }
        // Throws when no laid-out row has the icon, so a missing or off-screen row fails the test
        // here.
        throw new AssertionError("no settings row with icon " + icon);
    }

    @Test
    public void settingsSwitchNotificationsAndChangeTheSourceBackToRoot() throws InterruptedException
    {
        Main main = mainShowing(3);
        RecyclerView rows = main.findViewById(R.id.list_setting);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        SettingHolder notifications = rowWithIcon(rows, R.drawable.ic_enable_notifications);
        // Turning the switch off disables notifications and leaves no pending job; on again
        // re-enables them and schedules AnimeJobService.
        notifications.switchButton.setChecked(false);
        assertFalse(AppUtils.getInstance().isNotificationsEnabled(main));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        notifications.switchButton.setChecked(true);
        assertTrue(AppUtils.getInstance().isNotificationsEnabled(main));
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        rowWithIcon(rows, R.drawable.ic_animeindo).itemView.performClick();
        // Confirming the change-source dialog clears ANIME-SOURCE and starts Root.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAccountSyncRestoresTheListsKeptOnTheSyncServer() throws Exception
    {
        startSync();
        String email = "reader@example.com";
        app.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
        ListStore store = new ListStore(app, "AnimeIndo_preferences");
        store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Kucing Detektif", "Laut Senja")));
        // The server's backup holds two favourites; the local list is then emptied.
        assertTrue(AppUtils.uploadBackup("AnimeIndo", email));

        store.putList("FAVORITES", new ArrayList<>());
        // Called directly on the test thread, so the restored list can be checked at once without
        // waiting.
        AnimeIndoSource.getInstance().syncAccount(app);

        assertEquals(Arrays.asList("Kucing Detektif", "Laut Senja"), store.getList("FAVORITES"));
    }

    @Test
    public void detailShowsTheCommentCountAndTheCommentsTab() throws Exception
    {
        // Started on DEFAULT_PORT and not on a free port, because Detail reaches the comment
        // service through AppUtils.syncServerUrl, which this test leaves unchanged.
        SyncServer comments = SyncServer.start(SyncServer.DEFAULT_PORT);
        try
        {
            // The permalink is AppUtils.webRoot plus the source and the title with spaces as
            // dashes; the comment is filed under this href.
            String permalink = AppUtils.webRoot + "AnimeIndo/Kucing-Detektif";
            okhttp3.Response posted = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                    .url(AppUtils.syncServerUrl + "/comments")
                    .post(new okhttp3.FormBody.Builder().add("href", permalink).add("name", "Rina").add("text", "Seru!").build())
                    .build()).execute();
            // Closing the response frees the OkHttp connection; the body is not read.
            posted.close();
            AppUtils.currentAnime = anime("Kucing Detektif");
            Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
            TextView count = detail.findViewById(R.id.lblCommentCount);
            // The count label only becomes visible once the count has arrived, so visibility marks
            // the end of the request.
            waitUntil(() -> count.getVisibility() == View.VISIBLE);
            assertEquals("1", count.getText().toString());

            detail.showComment(null);
            shadowOf(Looper.getMainLooper()).idle();
            String loaded = shadowOf((android.webkit.WebView) detail.findViewById(R.id.webComment)).getLastLoadedUrl();
            // The comment tab loads the comments page with the permalink URL-encoded as the href
            // parameter.
            assertTrue(loaded.startsWith(AppUtils.syncServerUrl + "/comments?href=" + java.net.URLEncoder.encode(permalink, "UTF-8")));
        }
        finally
        {
            // Stops the server in finally, so a failed assertion does not leave the fixed port
            // taken for later tests.
            comments.stop();
        }
    }

    @Test
    public void aTickedEpisodeIsDownloadedThroughAddDownloadAndDeletedFromDetail() throws InterruptedException
    {
        // Creates the download and cover folders under the names given; AppUtils.storePath, used
        // below, points into them.
        AppUtils.prepareFolders(app, "AnimeIndo_DL", "AnimeIndo_CV");
        AppUtils.currentAnime = anime("Laut Senja");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        waitUntil(() -> !((DetailAdapter) episodes.getAdapter()).isLoading);

        detail.findViewById(R.id.btnDownload).performClick();
        // Download opens AddDownload for a result. That activity is built from the captured
        // intent, and its result is handed back by hand.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AddDownload.class.getName(), pick.getComponent().getClassName());
        AddDownload add = Robolectric.buildActivity(AddDownload.class, pick).setup().get();
        add.findViewById(R.id.btnAddDownloadAll).performClick();
        add.findViewById(R.id.btnAddDownloadStart).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Robolectric does not pass the result between activities on its own, so Detail receives
        // it through its shadow.
        shadowOf(detail).receiveResult(pick, android.app.Activity.RESULT_OK, null);

        waitUntil(() -> AnimeRepository.loadAnime("Laut Senja").episodes.get(0).downloadState == 2);
        // The folder name keeps word characters, '/', '.' and '-' and drops other runs, so "Laut
        // Senja" becomes "LautSenja".
        java.io.File folder = new java.io.File(AppUtils.storePath, "Laut Senja".replaceAll("[^\\w/.-]+", ""));
        assertEquals(2, AnimeRepository.loadAnime("Laut Senja").episodes.get(0).downloadState);
        // The folder exists and holds at least one file that is not empty, which shows the bytes
        // were written.
        assertTrue(folder.isDirectory() && folder.listFiles().length > 0 && folder.listFiles()[0].length() > 0);

        detail.findViewById(R.id.btnStorage).performClick();
        // Confirming the storage dialog deletes the files, resets downloadState to 0 and removes
        // the title from DOWNLOAD.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, folder.listFiles().length);
        assertEquals(0, AnimeRepository.loadAnime("Laut Senja").episodes.get(0).downloadState);
        assertFalse(new ListStore(app, "AnimeIndo_preferences").getList("DOWNLOAD").contains("Laut Senja"));
    }

    @Test
    public void syncNowMergesTheServerBackupWithTheLocalListsAndUploadsTheResult() throws Exception
    {
        startSync();
        String email = "reader@example.com";
        app.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
        ListStore store = new ListStore(app, "AnimeIndo_preferences");
        store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Kucing Detektif")));
        // The server holds one favourite and the local list another, so a merge must keep both.
        assertTrue(AppUtils.uploadBackup("AnimeIndo", email));
        store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Robot Sawah")));

        Main main = mainShowing(3);
        main.findViewById(R.id.btn_SyncData).performClick();
        // The server copy gains the local title only after the merge is uploaded, so this wait
        // marks the sync's end.
        waitUntil(() -> String.valueOf(sync.stored("AnimeIndo", email).get("FAVORITES")).contains("Robot Sawah"));

        assertTrue(store.getList("FAVORITES").containsAll(Arrays.asList("Kucing Detektif", "Robot Sawah")));
        String uploaded = String.valueOf(sync.stored("AnimeIndo", email).get("FAVORITES"));
        assertTrue(uploaded.contains("Kucing Detektif") && uploaded.contains("Robot Sawah"));
    }

    @Test
    public void aReplacingSyncThatCannotReachTheServerKeepsTheLocalLists() throws Exception
    {
        String url = AppUtils.syncServerUrl;
        // Starting and at once stopping a server on a free port leaves a URL on which nothing
        // listens.
        SyncServer stopped = SyncServer.start(0);
        AppUtils.syncServerUrl = stopped.url();
        stopped.stop();
        try
        {
            app.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).edit().putString("Email", "reader@example.com").commit();
            ListStore store = new ListStore(app, "AnimeIndo_preferences");
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Kucing Detektif")));
            Main main = mainShowing(3);
            ani.appworld.id.activity.SettingFragment settings = (ani.appworld.id.activity.SettingFragment)
                    main.getSupportFragmentManager().findFragmentById(R.id.container);

            // The "replace" choice of the dialog shown after sign-in.
            android.os.AsyncTask<Boolean, Integer, Boolean> restore = settings.new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, false);
            waitUntil(() -> restore.getStatus() == android.os.AsyncTask.Status.FINISHED);

            assertEquals(Arrays.asList("Kucing Detektif"), store.getList("FAVORITES"));
        }
        finally
        {
            // The earlier URL is restored in finally, whatever the outcome.
            AppUtils.syncServerUrl = url;
        }
    }

    @Test
    public void signInGoesToGoogleAndRemoveAdsStaysUnpaid() throws InterruptedException
    {
        Main main = mainShowing(3);

        main.findViewById(R.id.signIn).performClick();
        // Sign-in starts Play services' sign-in activity for a result; the test stops at that
        // intent.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                signIn.getComponent().getClassName());

        RecyclerView rows = main.findViewById(R.id.list_setting);
        rowWithIcon(rows, R.drawable.ic_subscribe).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No purchase is possible in the test environment, so ads stay on and a toast says so.
        assertFalse(AdManager.adsRemoved);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Purchase is not available right now"));
    }

    private static View rowTitled(RecyclerView list, String title)
    {
        // Lays the list out first, so the search covers every row within titles' 20000 px layout.
        titles(list);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView text = list.getChildAt(i).findViewById(R.id.txtAnime);
            // contentEquals compares the title with the TextView's CharSequence, which need not be
            // a String.
            if (text != null && title.contentEquals(text.getText()))
            {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Picks an item of the list menu Main shows for Favorites and Follow, as a tap on it would. */
    private static void pick(Main main, int id)
    {
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(main);
        // Inflates only menu_anime_list, not Main's own options menu, so the list actions are
        // found whatever else Main's menu holds.
        main.getMenuInflater().inflate(R.menu.menu_anime_list, menu);
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    @Test
    public void theFollowMenuShowsUpdatesOnlyAndDeletesTickedTitles() throws InterruptedException
    {
        List<String> followed = Arrays.asList("Pedang Bulan", "Robot Sawah", "Laut Senja");
        new ListStore(app, "AnimeIndo_preferences").putList("FOLLOW", new ArrayList<>(followed));
        for (String title : followed)
        {
            AnimeModel anime = anime(title);
            // Only Robot Sawah is saved as fetched, so the update filter below must leave it
            // alone.
            anime.fetched = title.equals("Robot Sawah");
            AnimeRepository.saveAnime(anime);
        }
        Main main = mainShowing(2);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 3);
        assertEquals("Follow", main.getTitle().toString());

        // The same action toggles: the first pick shows fetched titles only, the second shows all
        // three again.
        pick(main, R.id.action_show_update);
        waitUntil(() -> titles(list).size() == 1);
        assertEquals(Arrays.asList("Robot Sawah"), titles(list));
        pick(main, R.id.action_show_update);
        waitUntil(() -> titles(list).size() == 3);

        // Enters delete mode; a click then ticks Laut Senja, and the delete item removes only the
        // ticked title from FOLLOW and from the list.
        pick(main, R.id.action_delete_favorite);
        rowTitled(list, "Laut Senja").performClick();
        pick(main, R.id.action_delete_favorite_item);
        waitUntil(() -> titles(list).size() == 2);

        assertEquals(Arrays.asList("Pedang Bulan", "Robot Sawah"), new ListStore(app, "AnimeIndo_preferences").getList("FOLLOW"));
        assertFalse(titles(list).contains("Laut Senja"));
    }
}

/*
 * Drives the Thai source's screens under Robolectric against a local site server, and checks what
 * lists show and which paths the server was asked for. Each test gets a fresh server in setUp; its
 * URL, the chosen source "TH" in the RootInfo preferences and the static AppUtils.animeSource all
 * point the app at the Thai source. Loading runs off the main thread, so tests poll with waitUntil
 * before asserting. State kept in statics carries from test to test, so setUp and tearDown reset
 * it on both sides. This includes AppUtils.currentAnime, the AnimeThaiSource singleton,
 * AnimeRepository and AppUtils.animeList.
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
import android.content.Intent;
import android.content.Context;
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

import ani.appworld.module.AnimeModel;
import ani.appworld.module.SettingHolder;
import ani.appworld.th.activity.Detail;
import ani.appworld.th.activity.Episode;
import ani.appworld.th.activity.Main;
import ani.appworld.th.activity.Search;
import ani.appworld.th.activity.SearchByAuthor;
import ani.appworld.th.adapter.DetailAdapter;
import ani.appworld.th.notifications.AnimeJobService;
import ani.appworld.th.notifications.NotificationIntentService;
import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.AnimeThaiSource;
import site.SiteServer;
import sync.SyncServer;

/** The Thai source's jobs, from its Main, on the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class ThaiSourceTest
{
    /**
     * The Robolectric application, used for preferences, system services and started intents.
     */
    private Application app;
    /**
     * Started fresh for each test; its requests() record is what the playback and paging tests
     * assert on.
     */
    private SiteServer site;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        // commit() writes synchronously, so the saved source is in place before any activity reads
        // it.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "TH").commit();
        AppUtils.animeSource = "th";
        // Clears the catalogue a previous test may have filled, so lists start empty.
        AppUtils.animeList.clear();
    }

    @After
    public void tearDown()
    {
        site.stop();
        AppUtils.siteServerUrl = null;
        // What th's config turned on, and the catalogue it filled, are the other sources' too.
        AppUtils.useListHost = false;
        AppUtils.supportedVideos = ".mp4;.m3u8";
        AppUtils.animeList.clear();
    }

    @Test
    public void browseShowsTheSitePagesAndACategoryOrGenreNarrowsThem() throws Exception
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The first page of the home list holds 9 titles, and "Talat Nam" comes first.
        waitUntil(() -> titles(list).size() >= 9);
        List<String> first = titles(list);
        assertEquals(9, first.size());
        assertEquals("Talat Nam", first.get(0));

        // Scrolling to the end loads the next page: 9 plus 2 gives 11, and containsAll shows the
        // first page was kept, not replaced.
        scrolledToEnd(list);
        waitUntil(() -> titles(list).size() >= 11);
        assertEquals(11, titles(list).size());
        assertTrue(titles(list).containsAll(first));

        // The drawer lists the sections first and then one more row before the Thai labels, so
        // SECTIONS.length + 1 is the first label and one more is the second, the label named
        // dubbed here.
        int dubbed = MainDrawerActivity.SECTIONS.length + 1 + 1;
        main.onDrawerItemClick(dubbed);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView category = main.findViewById(R.id.animeList);
        waitUntil(() -> titles(category).size() >= 5);
        assertEquals("พากย์ไทย", main.getTitle().toString());
        assertEquals(Arrays.asList("Maew Nak Sueb", "Muay Lek", "Nak Dontri", "Rong Rian Mek", "Talat Nam"), titles(category));

        // Genre rows follow the Thai labels, so a genre's row is SECTIONS.length + 1 +
        // thaiLabels.length plus its index in genreNames.
        int comedy = Arrays.asList(AnimeThaiSource.genreNames).indexOf("Comedy (ตลก)");
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + 1 + AnimeThaiSource.thaiLabels.length + comedy);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView genre = main.findViewById(R.id.animeList);
        waitUntil(() -> titles(genre).size() >= 3);
        assertEquals(Arrays.asList("Hun Yon Na", "Maew Nak Sueb", "Talat Nam"), titles(genre));

        // The last drawer row is Yaoi alone, and it opens the yaoi genre page.
        main.onDrawerItemClick(MainDrawerActivity.SECTIONS.length + AnimeThaiSource.thaiLabels.length + AnimeThaiSource.genreNames.length);
        shadowOf(Looper.getMainLooper()).idle();
        // The genre page is loaded off the main thread, so the test waits for the server to see
        // the request before checking the title.
        waitUntil(() -> site.requests().contains("ok-anime.com/genre/41/yaoi"));
        assertEquals("Yaoi (ช-ช)", main.getTitle().toString());
        assertTrue(site.requests().contains("ok-anime.com/genre/41/yaoi"));
    }

    /** The first view of type found under view. */
    static <T extends View> T find(View view, Class<T> type)
    {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
        {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void searchFiltersTheWholeListAsTheUserTypes() throws InterruptedException
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The menu is clicked only once Main's list exists, that is, once Main has shown its first
        // screen.
        waitUntil(() -> main.findViewById(R.id.recyclerView) != null);
        shadowOf(main).clickMenuItem(R.id.action_search);
        // Search is built from the intent Main started for the menu item, with that intent's
        // extras.
        Search search = Robolectric.buildActivity(Search.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = search.findViewById(R.id.animeList);
        waitUntil(() -> titles(list).size() >= 11);
        android.widget.SearchView query = find(search.getWindow().getDecorView(), android.widget.SearchView.class);

        // setQuery with submit false filters as the text changes. "MAEW" matches "Maew Nak Sueb",
        // so the match ignores case.
        query.setQuery("MAEW", false);
        assertEquals(Arrays.asList("Maew Nak Sueb"), titles(list));
        query.setQuery("zzz", false);
        assertEquals(0, titles(list).size());
        // An empty query brings back all 11 titles of the whole list, not only the first page.
        query.setQuery("", false);
        assertEquals(11, titles(list).size());
    }

    @Test
    public void anEpisodeOfAHomeListTitlePlays() throws InterruptedException
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 9);
        // The row is picked by the title's index in the list, not by a fixed position.
        list.findViewHolderForAdapterPosition(titles(list).indexOf("Ratree Dam")).itemView.performClick();
        Detail detail = Robolectric.buildActivity(Detail.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // isLoading turns false once the episode rows have been filled.
        waitUntil(() -> !((DetailAdapter) episodes.getAdapter()).isLoading);
        assertEquals(Arrays.asList("Ratree Dam ตอนที่ 2", "Ratree Dam ตอนที่ 1"), titles(episodes));

        // Rows run newest first, so position 0 is episode 2 and playback asks for its first file,
        // 2/1.mp4.
        episodes.findViewHolderForAdapterPosition(0).itemView.performClick();
        Episode episode = Robolectric.buildActivity(Episode.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        waitUntil(() -> site.requests().contains("media/th-ratree-dam/2/1.mp4"));
        assertTrue(site.requests().contains("media/th-ratree-dam/2/1.mp4"));
        episode.finish();
    }

    @Test
    public void anEpisodeStartedWithNoCurrentAnimeFindsItByNameAndPlays() throws InterruptedException
    {
        AnimeModel anime = anime("Dap Fah");
        // Loads the details into the repository first, so the player has something to find by name
        // once currentAnime is cleared.
        AnimeThaiSource.getInstance().loadDetails("Dap Fah", anime, anime.url);
        AppUtils.currentAnime = null;

        // With four episodes listed newest first (4, 3, 2, 1), iPosEpisode 1 is episode 3, which
        // is why the request asks for ep=3.
        Intent play = new Intent(app, Episode.class).putExtra("iPosEpisode", 1).putExtra("AnimeName", "Dap Fah");
        Episode episode = Robolectric.buildActivity(Episode.class, play).setup().get();
        waitUntil(() -> site.requests().contains("ok-anime.com/gethls.php?id=th-dap-fah&ep=3"));
        assertTrue(site.requests().contains("ok-anime.com/gethls.php?id=th-dap-fah&ep=3"));
        // The last episode played is kept in AnimeThaiInfo under the anime's name.
        assertEquals("Dap Fah ตอนที่ 3", app.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE).getString("Dap Fah", ""));
        episode.finish();
    }

    @Test
    public void aNewIntentToThePlayerPlaysTheEpisodeItAsksFor() throws InterruptedException
    {
        AppUtils.currentAnime = fromListHost("Dap Fah");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        waitUntil(() -> !((DetailAdapter) episodes.getAdapter()).isLoading);
        titles(episodes);
        // Position 0 is episode 4, so this first play asks for 4/1.mp4.
        episodes.findViewHolderForAdapterPosition(0).itemView.performClick();
        org.robolectric.android.controller.ActivityController<Episode> player =
                Robolectric.buildActivity(Episode.class, shadowOf(detail).getNextStartedActivity()).setup();
        waitUntil(() -> site.requests().contains("media/th-dap-fah/4/1.mp4"));

        titles(episodes);
        episodes.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The second intent goes to the player that is already running, through newIntent.
        // Position 2 is episode 2, so the player switches to 2/1.mp4 and the remembered episode
        // follows.
        player.newIntent(shadowOf(detail).getNextStartedActivity());
        waitUntil(() -> site.requests().contains("media/th-dap-fah/2/1.mp4"));
        assertTrue(site.requests().contains("media/th-dap-fah/2/1.mp4"));
        assertEquals("Dap Fah ตอนที่ 2", app.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE).getString("Dap Fah", ""));
        player.get().finish();
    }

    /** An anime of the stand-in site by title, with its page URL. */
    private static AnimeModel anime(String title)
    {
        // The page URL is the title in lower case with spaces turned into hyphens, so "Dap Fah"
        // gives .../anime/th-dap-fah.
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        anime.url = "https://ok-anime.com/anime/th-" + title.toLowerCase().replace(' ', '-');
        return anime;
    }

    /** An anime as the remote list gives it (with its genres and author), after the config Main reads. */
    private static AnimeModel fromListHost(String title)
    {
        // The remote config is applied first so that getAnimeList is filled. get() throws if no
        // title matches exactly, which fails the test.
        AnimeThaiSource.getInstance().applyRemoteConfig();
        return AnimeThaiSource.getInstance().getAnimeList().stream().filter(a -> a.title.equals(title)).findFirst().get();
    }

    /**
     * Builds a Main, picks drawer row drawerRow, and runs the main looper so the chosen screen is
     * in place. The tests use row 1 for favourites, 2 for follow and 3 for settings.
     */
    private static Main mainShowing(int drawerRow)
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.onDrawerItemClick(drawerRow);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void detailShowsTheAnimeFollowsItsAuthorAndAnEpisodePlaysAndIsRemembered() throws Exception
    {
        AppUtils.currentAnime = fromListHost("Dap Fah");
        // Detail is built with no intent and reads the anime from AppUtils.currentAnime.
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        waitUntil(() -> !((DetailAdapter) episodes.getAdapter()).isLoading);

        assertEquals("Dap Fah", ((TextView) detail.findViewById(R.id.txtAnime)).getText().toString());
        assertEquals(Arrays.asList("Dap Fah ตอนที่ 4", "Dap Fah ตอนที่ 3", "Dap Fah ตอนที่ 2", "Dap Fah ตอนที่ 1"), titles(episodes));

        // Following stores the title in the FOLLOW list of the AnimeThai_preferences store.
        shadowOf(detail).clickMenuItem(R.id.action_follow);
        assertTrue(new ListStore(app, "AnimeThai_preferences").getList("FOLLOW").contains("Dap Fah"));

        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthor byAuthor = Robolectric.buildActivity(SearchByAuthor.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        RecyclerView authorList = byAuthor.findViewById(R.id.animeList);
        waitUntil(() -> titles(authorList).size() >= 2);
        // The author screen's title is "By " followed by the author from the list entry.
        assertEquals("By Kanya Studio", byAuthor.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Dap Fah", "Hun Yon Na"), titles(authorList));
        // The author list pages like the home list: the second page adds "Muay Lek", and the
        // server sees the page/2 request.
        scrolledToEnd(authorList);
        waitUntil(() -> titles(authorList).size() >= 3);
        assertEquals(Arrays.asList("Dap Fah", "Hun Yon Na", "Muay Lek"), titles(authorList));
        assertTrue(site.requests().contains("ok-anime.com/author/Kanya+Studio/page/2"));

        // Position 1 is episode 3. Playback first asks gethls for that episode and then fetches
        // its first media file.
        episodes.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Episode.class.getName(), play.getComponent().getClassName());
        Episode episode = Robolectric.buildActivity(Episode.class, play).setup().get();
        waitUntil(() -> site.requests().stream().anyMatch(r -> r.startsWith("media/th-dap-fah/3/")));

        assertTrue(site.requests().contains("ok-anime.com/gethls.php?id=th-dap-fah&ep=3"));
        assertTrue(site.requests().contains("media/th-dap-fah/3/1.mp4"));
        assertEquals("Dap Fah ตอนที่ 3", app.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE).getString("Dap Fah", ""));
        // The repository index matches the row position: episodes.get(1) is the episode 3 just
        // played.
        assertTrue(AnimeRepository.load("Dap Fah").episodes.get(1).watched);
        episode.finish();

        // A second Detail reads the same currentAnime. A watched row is drawn with a light grey
        // ColorDrawable background.
        Detail again = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView rows = again.findViewById(R.id.lstDetail);
        waitUntil(() -> !((DetailAdapter) rows.getAdapter()).isLoading);
        titles(rows);
        assertEquals(android.graphics.Color.LTGRAY,
                ((android.graphics.drawable.ColorDrawable) rows.findViewHolderForAdapterPosition(1).itemView.getBackground()).getColor());
    }

    @Test
    public void favouritesListTheSavedTitlesAndRootCountsThem() throws InterruptedException
    {
        new ListStore(app, "AnimeThai_preferences").putList("FAVORITES", new ArrayList<>(Arrays.asList("Talat Nam", "Dap Fah")));
        // With OTHER_SORT set to 1, the saved order "Talat Nam", "Dap Fah" is shown as "Dap Fah",
        // "Talat Nam".
        app.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE).edit().putInt("OTHER_SORT", 1).commit();

        Main main = mainShowing(1);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 2);
        assertEquals(Arrays.asList("Dap Fah", "Talat Nam"), titles(list));

        // The saved source is removed first, the same state the settings test leaves when it sends
        // the user back to Root.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = root.findViewById(R.id.lstAnime);
        // Row 9 is the TH row (index 9 in StartApp's code table); its count is the two saved
        // favourites.
        assertEquals("2", ((TextView) RootTest.row(sources, 9).findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void aNewEpisodeOfAFollowedTitlePostsTheNotificationThatOpensMain() throws Exception
    {
        new ListStore(app, "AnimeThai_preferences").putList("FOLLOW", new ArrayList<>(Arrays.asList("Dap Fah")));
        AnimeModel anime = anime("Dap Fah");
        AnimeThaiSource.getInstance().loadDetails("Dap Fah", anime, anime.url);
        anime = AnimeRepository.load("Dap Fah");
        // The stored copy is saved back with lastFetched set to 0 before the site releases its
        // upcoming episode.
        anime.lastFetched = 0;
        AnimeRepository.save(anime);
        site.releaseUpcoming();

        // The boot/time receiver schedules the job; the job starts the check.
        new ani.appworld.th.notifications.NotificationServiceStarterReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The boot broadcast leaves one pending job, and its first entry runs AnimeJobService.
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs at most two rounds and stops as soon as a notification exists. Each round starts
        // the job, takes the intent the job started, and handles it in place.
        for (int run = 0; run < 2 && shadowOf(manager).getAllNotifications().isEmpty(); run++)
        {
            Robolectric.buildService(AnimeJobService.class).create().get().onStartJob(null);
            Intent check = shadowOf(app).getNextStartedService();
            assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
            Robolectric.buildIntentService(NotificationIntentService.class, check).create().handleIntent();
        }

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification is posted, with the anime's title as its text.
        assertEquals(1, posted.size());
        assertEquals("Dap Fah", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's PendingIntent opens Main with Notification-Flag set to true.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));
    }

    @Test
    public void settingsSwitchNotificationsAndChangeTheSourceBackToRoot() throws InterruptedException
    {
        Main main = mainShowing(3);
        RecyclerView rows = main.findViewById(R.id.list_setting);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        SettingHolder notifications = rowWithIcon(rows, R.drawable.ic_enable_notifications);
        // Turning the switch off leaves no pending jobs; turning it on schedules AnimeJobService
        // again.
        notifications.switchButton.setChecked(false);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        notifications.switchButton.setChecked(true);
        assertEquals(AnimeJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        rowWithIcon(rows, R.drawable.ic_animeindo).itemView.performClick();
        // Changing the source asks for confirmation; the positive button confirms, and idling the
        // looper lets the change run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInGoesToGoogleRemoveAdsStaysUnpaidAndSyncMergesWithTheServer() throws Exception
    {
        SyncServer sync = SyncServer.start(0);
        // The previous sync URL is saved so the finally block can restore it even if an assertion
        // fails.
        String syncUrl = AppUtils.syncServerUrl;
        AppUtils.syncServerUrl = sync.url();
        try
        {
            String email = "reader@example.com";
            ListStore store = new ListStore(app, "AnimeThai_preferences");
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Muay Lek")));
            // The backup uploaded while signed in holds "Muay Lek"; the local list is then changed
            // to "Talat Nam", so the two sides differ.
            assertTrue(AppUtils.uploadBackup("AnimeThai", email));
            store.putList("FAVORITES", new ArrayList<>(Arrays.asList("Talat Nam")));
            app.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();

            Main main = mainShowing(3);
            // Refresh merges both ways, so afterwards both the local store and the server hold
            // "Muay Lek" and "Talat Nam".
            main.findViewById(R.id.btn_refresh).performClick();
            waitUntil(() -> String.valueOf(sync.stored("AnimeThai", email).get("FAVORITES")).contains("Talat Nam"));
            assertTrue(store.getList("FAVORITES").containsAll(Arrays.asList("Muay Lek", "Talat Nam")));
            assertTrue(String.valueOf(sync.stored("AnimeThai", email).get("FAVORITES")).contains("Muay Lek"));

            // With no Email stored the user counts as signed out, so the sign-in button starts the
            // sign-in activity for a result.
            app.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE).edit().remove("Email").commit();
            Main signedOut = mainShowing(3);
            signedOut.findViewById(R.id.btn_sign_in).performClick();
            assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                    shadowOf(signedOut).getNextStartedActivityForResult().intent.getComponent().getClassName());

            rowWithIcon(signedOut.findViewById(R.id.list_setting), R.drawable.ic_subscribe).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The purchase isn't available here, so ads stay on and a toast explains why.
            assertFalse(AdManager.adsRemoved);
            assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Purchase is not available right now"));
        }
        finally
        {
            sync.stop();
            AppUtils.syncServerUrl = syncUrl;
        }
    }

    /** Picks an item of the list menu Main shows for Favorites and Follow, as a tap on it would. */
    private static void pick(Main main, int id)
    {
        // The menu is inflated into a fresh MenuBuilder and the item is passed straight to
        // onMenuItemSelected, with no toolbar involved.
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(main);
        main.getMenuInflater().inflate(R.menu.menu_anime_list, menu);
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    @Test
    public void theFollowMenuShowsUpdatedTitlesOnlyAndDeletesTickedOnes() throws InterruptedException
    {
        ListStore store = new ListStore(app, "AnimeThai_preferences");
        store.putList("FOLLOW", new ArrayList<>(Arrays.asList("Muay Lek", "Dap Fah")));
        AnimeModel updated = anime("Dap Fah");
        // Only "Dap Fah" is saved with fetched set to true; "Muay Lek" has no repository entry, so
        // the update filter leaves one title.
        updated.fetched = true;
        AnimeRepository.save(updated);

        Main main = mainShowing(2);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(list).size() >= 2);
        pick(main, R.id.action_show_update);
        waitUntil(() -> titles(list).size() == 1);
        assertEquals(Arrays.asList("Dap Fah"), titles(list));

        // Delete mode lets a row be ticked by tapping it; the delete item then removes the ticked
        // titles from the list and from the FOLLOW store.
        pick(main, R.id.action_delete_favorite);
        titles(list);
        list.getChildAt(0).performClick();
        pick(main, R.id.action_delete_favorite_item);
        waitUntil(() -> titles(list).isEmpty());
        assertEquals(Arrays.asList("Muay Lek"), store.getList("FOLLOW"));
    }

    @Test
    public void anAdultTitleShowsNoEpisodes() throws InterruptedException
    {
        // Taken from the remote list. The Detail screen ends up with no episode rows and a toast
        // saying the page can't be parsed.
        AppUtils.currentAnime = fromListHost("Ratree Dam");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        waitUntil(() -> !((DetailAdapter) episodes.getAdapter()).isLoading);

        assertTrue(titles(episodes).isEmpty());
        assertEquals(app.getString(R.string.lbl_cant_parse_this_anime), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}

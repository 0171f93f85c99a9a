package app.support;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ani.appworld.AppUtils;
import ani.appworld.HtmlSource;
import ani.appworld.ListStore;
import ani.appworld.MyApplication;
import ani.appworld.module.AnimeModel;
import ani.appworld.pl.activity.SettingFragment;
import ani.appworld.pl.notifications.AnimeJobService;

/**
 * The Polish (PL) source: the site's list pages (ul.anime-list), an anime's page (title, cover,
 * status, genres, description, ul.episodes newest first), an episode's players (ul.players,
 * data-url), the new-episode check over the favourites and follow titles, its job, and the
 * account sync AppLifecycleTracker runs.
 */
public class FavoriteTracker extends SourceAccountSync {

    public static String baseUrl = "https://animepolsku.example";
    /** List page: page number, then a genre slug (empty: the whole list). */
    public static String listUrlFormat = baseUrl + "/anime?page=%d&genre=%s";
    /** Search results: the query (URL-encoded). */
    public static String searchUrlFormat = baseUrl + "/anime?page=1&q=%s";
    public static final String[] genreNames = {"Akcja", "Komedia", "Dramat", "Fantasy", "Romans", "Sci-Fi"};
    public static final String[] genreSlugs = {"akcja", "komedia", "dramat", "fantasy", "romans", "sci-fi"};

    private static final int JOB_ID = 0;
    private static FavoriteTracker instance;

    private FavoriteTracker() {
        super("AnimePolish");
    }

    public static synchronized FavoriteTracker getInstance() {
        if (instance == null) instance = new FavoriteTracker();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void refreshAccount(Context context) {
        restoreAccount(context);
    }

    /** The anime of a list or search page; empty past the last page. */
    public List<AnimeModel> loadList(String url) {
        List<AnimeModel> out = new ArrayList<>();
        Document doc = new HtmlSource(url).fetchDocumentRaw();
        if (doc == null) return out;
        for (Element a : doc.select("ul.anime-list > li > a")) {
            AnimeModel anime = new AnimeModel();
            anime.title = a.text().trim();
            anime.url = AppUtils.resolveUrl(baseUrl, a.attr("href"));
            out.add(anime);
        }
        return out;
    }

    /** Fills anime from its page: cover, status, genres, description and the episodes (newest first). */
    public void loadDetails(AnimeModel anime) {
        Document doc = new HtmlSource(anime.url).fetchDocumentRaw();
        if (doc == null) return;
        Element cover = doc.selectFirst("img.cover");
        if (cover != null) anime.coverUrl = AppUtils.resolveUrl(anime.url, cover.attr("src"));
        anime.status = doc.select(".status").text();
        anime.genres = doc.select(".genres").text();
        anime.description = doc.select(".description").text();
        List<AnimeModel.EpisodeModel> episodes = new ArrayList<>();
        for (Element a : doc.select("ul.episodes > li > a")) {
            AnimeModel.EpisodeModel ep = new AnimeModel.EpisodeModel();
            ep.title = a.text().trim();
            ep.url = AppUtils.resolveUrl(anime.url, a.attr("href"));
            ep.date = a.attr("data-date");
            // What the player and the lists saved of an episode already known is kept.
            for (AnimeModel.EpisodeModel old : anime.episodes) {
                if (old.url.equals(ep.url)) ep = old;
            }
            episodes.add(ep);
        }
        anime.episodes = episodes;
        anime.episodeCount = String.valueOf(episodes.size());
    }

    /** The video links of an episode's page (its players), in the given source or a new one. */
    public AnimeModel.SourceModel resolve(AnimeModel.SourceModel source, String title, String episodeName, String episodeUrl) {
        AnimeModel.SourceModel out = source != null ? source : new AnimeModel.SourceModel();
        out.name = episodeName;
        out.url = episodeUrl;
        out.links = new ArrayList<>();
        Document doc = new HtmlSource(episodeUrl).fetchDocumentRaw();
        if (doc == null) return out;
        for (Element player : doc.select("ul.players > li[data-url]")) {
            out.links.add(AppUtils.resolveUrl(episodeUrl, player.attr("data-url")));
        }
        return out;
    }

    /** The titles the new-episode check follows: favourites, then follow. */
    public Iterable<String> getTrackedIds() {
        ListStore lists = new ListStore(MyApplication.getContext(), "AnimePolish_preferences");
        Set<String> titles = new LinkedHashSet<>(lists.getList("FAVORITES"));
        titles.addAll(lists.getList("FOLLOW"));
        return titles;
    }

    /**
     * Reads the title's page again; true when its newest episode is not the one stored, and the
     * anime is then stored with its new episodes and marked (fetched) until Detail opens it. While
     * it is marked, true is returned without reading the page.
     */
    public boolean markNotified(String title) {
        AnimeModel anime = AnimeRepository.load(title);
        if (anime.fetched) return true;
        if (AppUtils.isEmpty(anime.url)) return false;
        String newest = anime.episodes.isEmpty() ? "" : anime.episodes.get(0).url;
        loadDetails(anime);
        if (anime.episodes.isEmpty() || anime.episodes.get(0).url.equals(newest)) return false;
        anime.fetched = true;
        AnimeRepository.saveAnime(anime);
        return true;
    }

    /** Takes a cloud backup into the lists, settings and saved anime; the task shows the progress. */
    public void importData(HashMap<String, Object> data, SettingFragment.SyncTask task) {
        if (data == null) return;
        if (task != null) task.reportProgress(50);
        restoreBackup(MyApplication.getContext(), data);
        if (task != null) task.reportProgress(80);
    }

    /** The new-episode check's next run: AnimeJobService in 3 to 5 hours. */
    public void scheduleJob(Context context) {
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, AnimeJobService.class));
        builder.setMinimumLatency(3L * 3600_000L);
        builder.setOverrideDeadline(5L * 3600_000L);
        context.getSystemService(JobScheduler.class).schedule(builder.build());
    }

    public void startTracking(Context context) {
        scheduleJob(context);
    }

    public void stopTracking(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }
}

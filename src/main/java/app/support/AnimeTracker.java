package app.support;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.MyApplication;
import ani.appworld.ar.activity.SettingFragment;
import ani.appworld.ar.notifications.AnimeJobService;
import ani.appworld.module.AnimeModel;

/**
 * The Arabic (AR) source: its paged anime list (Main's home and drawer filters, the search), an
 * anime's page with its episodes (Detail, the update check), an episode's video links (Episode),
 * the new-episode check and its job, and the account sync.
 */
public class AnimeTracker extends SourceAccountSync {

    /** The list pages: page number, then one filter (key=value) or none. */
    public static final String LIST_URL_FORMAT = "https://anime-arabic.invalid/anime-list?page=%d&%s=%s";

    /** The drawer's filters: the shown names and the values the list's status/type filters take. */
    public static final String[] statusNames = {"يعرض الآن", "مكتمل"};
    public static final String[] statusValues = {"airing", "completed"};
    public static final String[] typeNames = {"TV", "Movie", "OVA"};
    public static final String[] genreNames = {"أكشن", "مغامرات", "كوميدي", "دراما", "خيال"};

    private static final int JOB_ID = 18;

    private static AnimeTracker instance;

    private AnimeTracker() {
        super("AnimeArabic");
    }

    public static synchronized AnimeTracker getInstance() {
        if (instance == null) instance = new AnimeTracker();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void syncAccount(Context context) {
        restoreAccount(context);
    }

    /** List page n (from 1), narrowed by one filter (key "status", "type", "genre", "letter" or "q"; "" for none). */
    public List<AnimeModel> loadList(int page, String key, String value) {
        String url = String.format(LIST_URL_FORMAT, page, key.isEmpty() ? "all" : key, AppUtils.urlEncode(value));
        List<AnimeModel> result = new ArrayList<>();
        for (Element card : Jsoup.parse(AppUtils.httpGet(url, 20 * 1000), url).select(".anime-card")) {
            AnimeModel anime = new AnimeModel();
            Element link = card.selectFirst("a");
            anime.title = link.text().trim();
            anime.url = link.attr("abs:href");
            anime.coverUrl = card.select("img").attr("abs:src");
            anime.status = card.attr("data-status");
            anime.type = card.attr("data-type");
            result.add(anime);
        }
        return result;
    }

    /** The site's search: the first list page of titles containing query. */
    public List<AnimeModel> search(String query) {
        return loadList(1, "q", query);
    }

    /**
     * Reads the anime's page (anime.url) into anime: cover, status, type, genres, description and
     * the episodes, newest first (the newest also in firstEpisodeTitle); the state of episodes
     * already known is kept. False when the page can't be read.
     */
    public boolean loadDetail(AnimeModel anime) {
        String html = AppUtils.httpGet(anime.url, 20 * 1000);
        if (AppUtils.isEmpty(html)) return false;
        Document doc = Jsoup.parse(html, anime.url);
        Element info = doc.getElementById("anime");
        if (info == null) return false;
        anime.coverUrl = info.select("img.cover").attr("abs:src");
        anime.status = info.select(".status").text();
        anime.type = info.select(".type").text();
        anime.genres = info.select(".genres").text();
        anime.description = info.select(".description").text();
        List<AnimeModel.EpisodeModel> episodes = new ArrayList<>();
        for (Element row : doc.select("#episodes li.episode")) {
            AnimeModel.EpisodeModel episode = new AnimeModel.EpisodeModel();
            Element link = row.selectFirst("a");
            episode.url = link.attr("abs:href");
            for (AnimeModel.EpisodeModel known : anime.episodes) {
                if (known.url.equals(episode.url)) episode = known;
            }
            episode.title = link.text().trim();
            episode.number = row.attr("data-number");
            episode.date = row.select(".date").text();
            episodes.add(0, episode);
        }
        anime.episodes = episodes;
        anime.firstEpisodeTitle = episodes.isEmpty() ? "" : episodes.get(0).title;
        anime.updatedOn = episodes.isEmpty() ? "" : episodes.get(0).date;
        anime.lastFetched = System.currentTimeMillis();
        return true;
    }

    /**
     * The video links of an episode's page (its servers, in the page's order); a source already
     * known (src) keeps its player position and duration.
     */
    public AnimeModel.SourceModel findSource(AnimeModel.SourceModel src, String animeName, String episodeTitle, String episodeUrl) {
        AnimeModel.SourceModel source = src != null ? src : new AnimeModel.SourceModel();
        source.url = episodeUrl;
        source.name = animeName + " " + episodeTitle;
        source.links.clear();
        String html = AppUtils.httpGet(episodeUrl, 20 * 1000);
        if (AppUtils.isEmpty(html)) return source;
        for (Element server : Jsoup.parse(html, episodeUrl).select(".server[data-url]")) {
            String link = server.attr("abs:data-url");
            if (!source.links.contains(link)) source.links.add(link);
            source.info = server.text();
        }
        return source;
    }

    /** The titles the update check looks at: this source's favourites and followed titles. */
    public List<String> getTrackedNames() {
        ArrayList<String> names = new ArrayList<>(AppUtils.getInstance().getStorage(MyApplication.getContext()).getList("FAVORITES"));
        for (String name : AppUtils.getInstance().getStorage(MyApplication.getContext()).getList("FOLLOW")) {
            if (!names.contains(name)) names.add(name);
        }
        return names;
    }

    /**
     * Reads the stored anime's page again; true when its newest episode is not the one stored,
     * which marks the anime (fetched) until Detail shows it. While it is marked, true is returned
     * without reading the page.
     */
    public boolean checkForUpdate(String name) {
        AnimeModel anime = AnimeRepository.load(name);
        if (anime == null || AppUtils.isEmpty(anime.url)) return false;
        if (anime.fetched) return true;
        String newest = anime.episodes.isEmpty() ? "" : anime.episodes.get(0).url;
        if (!loadDetail(anime)) return false;
        boolean update = !anime.episodes.isEmpty() && !anime.episodes.get(0).url.equals(newest);
        if (update) anime.fetched = true;
        AnimeRepository.save(anime);
        return update;
    }

    /** Runs the update check (AnimeJobService) in 3 to 5 hours. */
    public void scheduleJob(Context context) {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, AnimeJobService.class))
                .setMinimumLatency(3L * 3600_000L)
                .setOverrideDeadline(5L * 3600_000L)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    public void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    /** Takes a downloaded backup (lists, settings, saved anime) into this source's lists; reports progress to task. */
    public void importData(HashMap<String, Object> info, SettingFragment.SyncDataTask task) {
        if (info == null) return;
        restoreBackup(MyApplication.getContext(), info);
        task.reportProgress(60);
    }
}

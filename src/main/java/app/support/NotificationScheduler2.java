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
import ani.appworld.de.activity.SettingFragment;
import ani.appworld.de.notifications.AnimeJobService;
import ani.appworld.module.AnimeModel;

/**
 * The German (DE) source, anime-loads.org: the sort keys of its search list (HomeFragment reads the
 * list itself), an anime's page with its episodes (Detail, the update check), an episode's video
 * links (Episode), the new-episode check and its job, and the account sync.
 */
public class NotificationScheduler2 extends SourceAccountSync {

    /** The site's sort keys, indexed by the saved ANIME_SORT (Main's sort menu, labels de_sort_names). */
    public static final String[] sortValues = {"updated", "title", "year", "rating", "views"};

    /** The site's status filters (Main's drawer): shown names and the values its filter takes. */
    public static final String[] statusNames = {"Laufend", "Abgeschlossen"};
    public static final String[] statusValues = {"ongoing", "completed"};
    /** The site's genres (Main's drawer); the filter takes each lower-cased, spaces as "-". */
    public static final String[] genreNames = {"Action", "Adventure", "Comedy", "Drama", "Fantasy", "Mystery",
            "Romance", "School", "Sci-Fi", "Slice of Life"};

    private static final String SITE = "https://www.anime-loads.org";
    private static final int JOB_ID = 2;

    private static NotificationScheduler2 instance;

    private NotificationScheduler2() {
        super("AnimeGerman");
    }

    public static synchronized NotificationScheduler2 getInstance() {
        if (instance == null) instance = new NotificationScheduler2();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void syncAccount(Context context) {
        restoreAccount(context);
    }

    /**
     * Reads the anime's page (anime.url) into anime: cover, status, genres, description, update date
     * and the episodes, newest first; the watch state of episodes already known is kept.
     * False when the page can't be read.
     */
    public boolean loadDetail(AnimeModel anime) {
        String html = AppUtils.httpGet(anime.url, 20 * 1000);
        if (html.isEmpty()) return false;
        Document doc = Jsoup.parse(html, anime.url);
        Element info = doc.getElementById("anime");
        if (info == null) return false;
        anime.coverUrl = info.select("img.cover").attr("abs:src");
        anime.status = info.select(".status").text();
        anime.genres = info.select(".genres").text();
        anime.description = info.select(".description").text();
        anime.updatedOn = info.select(".updated").text();
        List<AnimeModel.EpisodeModel> episodes = new ArrayList<>();
        for (Element row : doc.select("#episodes li.episode")) {
            AnimeModel.EpisodeModel episode = new AnimeModel.EpisodeModel();
            Element link = row.selectFirst("a");
            episode.title = link.text();
            episode.url = link.attr("abs:href");
            episode.number = row.attr("data-number");
            episode.date = row.select(".date").text();
            for (AnimeModel.EpisodeModel known : anime.episodes) {
                if (known.url.equals(episode.url)) {
                    episode = known;
                    episode.date = row.select(".date").text();
                    break;
                }
            }
            episodes.add(0, episode);
        }
        anime.episodes = episodes;
        anime.lastFetched = System.currentTimeMillis();
        return true;
    }

    /**
     * The video links of an episode's page (its streams, in the page's order); a source already
     * known (src) keeps its player position and duration.
     */
    public AnimeModel.SourceModel fetchSource(AnimeModel.SourceModel src, String animeName, String episodeName, String episodeUrl) {
        AnimeModel.SourceModel source = src != null ? src : new AnimeModel.SourceModel();
        source.url = episodeUrl;
        source.name = animeName + " " + episodeName;
        source.links.clear();
        String html = AppUtils.httpGet(episodeUrl, 20 * 1000);
        if (html.isEmpty()) return source;
        for (Element stream : Jsoup.parse(html, episodeUrl).select(".stream[data-url]")) {
            String link = stream.attr("abs:data-url");
            if (!source.links.contains(link)) source.links.add(link);
            source.info = stream.attr("data-host");
        }
        return source;
    }

    /** The titles the update check looks at: this source's favourites and followed titles. */
    public List<String> getTitles() {
        ArrayList<String> titles = new ArrayList<>(AppUtils.getInstance().getStorage(MyApplication.getContext()).getList("FAVORITES"));
        for (String title : AppUtils.getInstance().getStorage(MyApplication.getContext()).getList("FOLLOW")) {
            if (!titles.contains(title)) titles.add(title);
        }
        return titles;
    }

    /**
     * Reads the stored anime's page again; true when its newest episode is not the one stored, which
     * marks the anime (fetched) until Detail shows it. While it is marked, true is returned without
     * reading the page.
     */
    public boolean checkForUpdate(String title) {
        AnimeModel anime = AnimeRepository.load(title);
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
    public void schedule(Context context) {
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
    public void importData(HashMap<String, Object> info, SettingFragment.SyncTask task) {
        if (info == null) return;
        restoreBackup(MyApplication.getContext(), info);
        task.updateProgress(80);
    }

    /** The site's search (the list HomeFragment reads, first page): title and link of each result. */
    public List<AnimeModel> search(String query) {
        String url = SITE + "/search/page/1?q=" + AppUtils.urlEncode(query) + "&type=anime&sort=" + sortValues[0];
        List<AnimeModel> result = new ArrayList<>();
        for (Element link : Jsoup.parse(AppUtils.httpGet(url, 20 * 1000), url).select("#list .title-list a")) {
            AnimeModel anime = new AnimeModel();
            anime.title = link.text().trim();
            anime.url = link.attr("abs:href");
            result.add(anime);
        }
        return result;
    }
}

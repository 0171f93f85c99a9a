package app.support;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.RequiresApi;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.HtmlSource;
import ani.appworld.MyApplication;
import ani.appworld.module.AnimeModel;
import ani.appworld.vi.activity.SettingFragment;
import ani.appworld.vi.notifications.AnimeJobService;

/**
 * The Vietnamese (VI) source: the site's list pages (latest updates, genres, the whole catalogue),
 * an anime's page (details, episodes, related titles), an episode's video links, the backup
 * restore, the update job and the account sync AppLifecycleTracker runs for it.
 */
public class NotificationScheduler extends SourceAccountSync {

    public static String baseUrl = "https://animeviet.example";
    /** The latest updates, page by page (1-based). */
    public static String listUrlFormat = baseUrl + "/danh-sach/page/%d";
    /** A genre's titles, page by page: genre slug, page. */
    public static String genreUrlFormat = baseUrl + "/the-loai/%s/page/%d";
    public static String catalogueUrl = baseUrl + "/tat-ca";

    /** The drawer's genre filters: names and the slugs of their pages. */
    public static final String[] genreNames = {"Hành Động", "Phiêu Lưu", "Hài Hước", "Trinh Thám", "Giả Tưởng", "Khoa Học", "Lãng Mạn"};
    public static final String[] genreSlugs = {"hành-động", "phiêu-lưu", "hài-hước", "trinh-thám", "giả-tưởng", "khoa-học", "lãng-mạn"};

    /** Genres shown only to users who allowed adult titles. */
    public static final List<String> adultGenres = Arrays.asList("18+", "Hentai", "Ecchi", "Adult");

    private static NotificationScheduler instance;

    private NotificationScheduler() {
        super("AnimeViet");
    }

    public static synchronized NotificationScheduler getInstance() {
        if (instance == null) instance = new NotificationScheduler();
        return instance;
    }

    /** The rows of a list page (".item": a.title, img, span.ep, span.status); none past the last page. */
    public List<AnimeModel> loadList(String url) {
        List<AnimeModel> rows = new ArrayList<>();
        try {
            Document doc = new HtmlSource(url).fetchDocumentRaw();
            for (Element item : doc.select(".item")) {
                Element link = item.selectFirst("a.title");
                if (link == null) continue;
                AnimeModel anime = new AnimeModel();
                anime.title = link.text().trim();
                anime.url = AppUtils.joinUrl(url, link.attr("href"));
                Element img = item.selectFirst("img");
                anime.coverUrl = img == null ? "" : img.attr("src");
                anime.info = item.select("span.ep").text();
                anime.status = item.select("span.status").text();
                rows.add(anime);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return rows;
    }

    /** The whole catalogue (search). */
    public List<AnimeModel> getAnimeList() {
        return loadList(catalogueUrl);
    }

    /**
     * Fills anime from its page: header fields, genres, episodes (newest first) and the related
     * titles' page; the filled anime is saved under name.
     */
    public void load(String name, AnimeModel anime, String url) {
        try {
            String pageUrl = AppUtils.isBlank(url) ? anime.url : url;
            Document doc = new HtmlSource(pageUrl).fetchDocumentRaw();
            if (doc.selectFirst("h1.title") == null) return;
            anime.url = pageUrl;
            Element cover = doc.selectFirst("img.cover");
            if (cover != null) anime.coverUrl = cover.attr("src");
            anime.status = doc.select(".status").text();
            anime.releaseDate = doc.select(".year").text();
            anime.author = doc.select(".author").text();
            anime.views = doc.select(".views").text();
            anime.description = doc.select(".desc").text();
            List<String> genres = new ArrayList<>();
            for (Element g : doc.select(".genres a")) genres.add(g.text().trim());
            anime.genres = String.join(", ", genres);
            List<AnimeModel.EpisodeModel> episodes = new ArrayList<>();
            for (Element a : doc.select("ul.episodes li a")) {
                AnimeModel.EpisodeModel ep = new AnimeModel.EpisodeModel();
                ep.title = a.text().trim();
                ep.url = AppUtils.joinUrl(pageUrl, a.attr("href"));
                ep.date = a.attr("data-date");
                ep.number = ep.title.replaceAll("\\D+", "");
                AnimeModel.EpisodeModel old = find(anime.episodes, ep.title);
                if (old != null) {
                    ep.watched = old.watched;
                    ep.downloadState = old.downloadState;
                    ep.downloadedBytes = old.downloadedBytes;
                }
                episodes.add(ep);
            }
            anime.episodes = episodes;
            anime.episodeCount = String.valueOf(episodes.size());
            anime.updatedOn = episodes.isEmpty() ? "" : episodes.get(0).date;
            anime.lastFetched = System.currentTimeMillis();
            if (!AppUtils.isBlank(name)) anime.title = name;
            AnimeRepository.save(anime);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static AnimeModel.EpisodeModel find(List<AnimeModel.EpisodeModel> episodes, String title) {
        for (AnimeModel.EpisodeModel ep : episodes) if (ep.title.equals(title)) return ep;
        return null;
    }

    /** The video links of an episode's page (".servers a.server" data-src), into source (a new one when null). */
    public AnimeModel.SourceModel resolveSource(AnimeModel.SourceModel source, String name, String episodeTitle, String episodeUrl) {
        AnimeModel.SourceModel result = source == null ? new AnimeModel.SourceModel() : source;
        try {
            Document doc = new HtmlSource(episodeUrl).fetchDocumentRaw();
            for (Element server : doc.select(".servers a.server")) {
                String link = AppUtils.joinUrl(episodeUrl, server.attr("data-src"));
                if (!link.isEmpty() && !result.links.contains(link)) result.links.add(link);
            }
            if (result.url.isEmpty()) result.url = episodeUrl;
            if (result.name.isEmpty()) result.name = name + " - " + episodeTitle;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    /** Restores a backup of the signed-in account (SettingFragment's sync). */
    public void restore(HashMap<String, ?> info, SettingFragment.SyncTask task) {
        if (info == null) return;
        if (task != null) task.reportProgress(50);
        restoreBackup(MyApplication.getContext(), info);
        if (task != null) task.reportProgress(80);
    }

    /** The titles the update check follows: the favourites and the followed titles. */
    public List<String> getScheduledIds() {
        List<String> ids = new ArrayList<>(AppUtils.getStore().getList("FAVORITES"));
        for (String title : AppUtils.getStore().getList("FOLLOW")) if (!ids.contains(title)) ids.add(title);
        return ids;
    }

    /**
     * Reads the title's page again; when its newest episode is not the one stored, the title is
     * flagged as updated (fetched). True when the title is flagged, so a new episode is reported.
     */
    public boolean markNotified(String id) {
        try {
            AnimeModel anime = AnimeRepository.load(id);
            if (anime.fetched) return true;
            if (anime.url.isEmpty()) return false;
            String newest = anime.episodes.isEmpty() ? "" : anime.episodes.get(0).title;
            load(id, anime, anime.url);
            if (!newest.isEmpty() && !anime.episodes.isEmpty() && !newest.equalsIgnoreCase(anime.episodes.get(0).title)) {
                anime.fetched = true;
                AnimeRepository.save(anime);
            }
            return anime.fetched;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /** The update job: AnimeJobService runs in 3 to 5 hours. */
    @RequiresApi(api = 23)
    public void schedule(Context context) {
        JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(context, AnimeJobService.class));
        builder.setMinimumLatency(3L * 3600_000L);
        builder.setOverrideDeadline(5L * 3600_000L);
        context.getSystemService(JobScheduler.class).schedule(builder.build());
    }

    @RequiresApi(api = 23)
    public void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(0);
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void syncAccount(Context context) {
        restoreAccount(context);
    }
}

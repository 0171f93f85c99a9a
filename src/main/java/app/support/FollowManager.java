package app.support;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ani.appworld.AppUtils;
import ani.appworld.HtmlSource;
import ani.appworld.MyApplication;
import ani.appworld.es.activity.SettingFragment;
import ani.appworld.es.notifications.AnimeJobService;
import ani.appworld.module.AnimeModel;

/**
 * The Spanish (ES) source: the site's paged listing (HomeFragment reads it through BASE_URL,
 * LIST_URL_FORMAT and SORT_ORDERS), an anime's page (loadDetail), an episode's video links
 * (resolve), the new-episode check of the followed titles and its job, and the account sync.
 */
public class FollowManager extends SourceAccountSync {

    public static String BASE_URL = "https://animeespanol.example";
    /** genre (AppUtils.joinFilter), type, status, year, sort order, page. */
    public static String LIST_URL_FORMAT = BASE_URL + "/browse?genre=%s&type=%s&status=%s&year=%s&order=%s&page=%d";
    /** The whole catalogue (Search) and an author's titles (SearchByAuthor), by page. */
    public static String CATALOGUE_URL_FORMAT = BASE_URL + "/browse?page=%d";
    public static String AUTHOR_URL_FORMAT = BASE_URL + "/browse?author=%s&page=%d";
    /** Sort orders of the listing (last updated, title, newest); prefs AnimeSpanishInfo ANIME_SORT indexes it. */
    public static final String[] SORT_ORDERS = {"updated", "title", "added"};
    public static final String[] SORT_NAMES = {"Actualizados", "T\u00edtulo", "Nuevos"};
    /** The site's filters offered in Main's drawer: genre slugs and names, types, status codes and names, years. */
    public static final String[] GENRE_SLUGS = {"acci\u00f3n", "aventura", "comedia", "fantas\u00eda", "misterio", "romance"};
    public static final String[] GENRE_NAMES = {"Acci\u00f3n", "Aventura", "Comedia", "Fantas\u00eda", "Misterio", "Romance"};
    public static final String[] TYPES = {"TV", "Pelicula", "OVA"};
    public static final String[] STATUS_CODES = {"emision", "concluido"};
    public static final String[] STATUS_NAMES = {"En emisi\u00f3n", "Concluido"};
    public static final String[] YEARS = {"2026", "2025", "2024", "2023"};
    /** Genres Detail refuses to show. */
    public static Iterable<String> blockedKeywords = Arrays.asList("Hentai", "Ecchi");

    private static final int JOB_ID = 11;
    private static FollowManager instance;

    private FollowManager() {
        super("AnimeSpanish");
    }

    public static synchronized FollowManager getInstance() {
        if (instance == null) instance = new FollowManager();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void syncAccount(Context context) {
        restoreAccount(context);
    }

    /**
     * Fills anime in place from its page at url: cover, status, date, genres, author, year, views,
     * description and the episodes (newest first). Fields the page lacks keep their values.
     */
    public void loadDetail(String name, AnimeModel anime, String url) throws Exception {
        if (AppUtils.isBlank(url)) return;
        Document doc = new HtmlSource(url).fetchDocumentRaw();
        Element info = doc.getElementsByClass("AnimeInfo").first();
        if (info == null) throw new IllegalStateException("no anime page: " + url);
        anime.url = url;
        anime.coverUrl = pick(info, "img.Cover", "src", anime.coverUrl);
        anime.status = pick(info, ".Status", null, anime.status);
        anime.updatedOn = pick(info, ".Date", null, anime.updatedOn);
        anime.genres = pick(info, ".Genres", null, anime.genres);
        anime.author = pick(info, ".Author", null, anime.author);
        anime.releaseDate = pick(info, ".Year", null, anime.releaseDate);
        anime.views = pick(info, ".Views", null, anime.views);
        anime.description = pick(info, ".Description", null, anime.description);
        List<AnimeModel.EpisodeModel> episodes = new ArrayList<>();
        for (Element li : doc.select(".ListEpisodes > li")) {
            Element a = li.getElementsByTag("a").first();
            if (a == null) continue;
            String title = a.text().trim();
            AnimeModel.EpisodeModel episode = find(anime.episodes, title);
            if (episode == null) {
                episode = new AnimeModel.EpisodeModel();
                episode.title = title;
            }
            episode.url = AppUtils.resolveUrl(BASE_URL, a.attr("href").trim());
            episode.date = li.attr("data-date");
            episodes.add(episode);
        }
        anime.episodes = episodes;
        if (!episodes.isEmpty()) {
            anime.firstEpisodeTitle = episodes.get(0).title;
            anime.firstEpisodeUrl = episodes.get(0).url;
        }
        anime.lastFetched = System.currentTimeMillis();
    }

    private static String pick(Element root, String css, String attr, String old) {
        Element e = root.selectFirst(css);
        if (e == null) return old;
        String value = attr == null ? e.text().trim() : AppUtils.resolveUrl(BASE_URL, e.attr(attr).trim());
        return value.isEmpty() ? old : value;
    }

    private static AnimeModel.EpisodeModel find(List<AnimeModel.EpisodeModel> episodes, String title) {
        for (AnimeModel.EpisodeModel episode : episodes) if (episode.title.equals(title)) return episode;
        return null;
    }

    /**
     * The video links of an episode's page (its server list), added to source (a new one when
     * null) without duplicates.
     */
    public AnimeModel.SourceModel resolve(AnimeModel.SourceModel source, String title, String episodeTitle, String episodeUrl) {
        if (source == null) {
            source = new AnimeModel.SourceModel();
            source.name = episodeTitle;
            source.url = episodeUrl;
        }
        try {
            Document doc = new HtmlSource(episodeUrl).fetchDocumentRaw();
            for (Element server : doc.select(".Servers [data-video]")) {
                String link = AppUtils.resolveUrl(episodeUrl, server.attr("data-video").trim());
                if (!link.isEmpty() && !source.links.contains(link)) source.links.add(link);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * The anime rows of a listing page (.ListAnimes: link, .Title, cover) and, when urlFormat
     * takes a page number, of every page its pagination names.
     */
    public List<AnimeModel> getAnimeList(String urlFormat) {
        List<AnimeModel> list = new ArrayList<>();
        int pages = 1;
        for (int page = 1; page <= pages; page++) {
            try {
                String url = urlFormat.replace("%d", String.valueOf(page));
                Document doc = new HtmlSource(url).fetchDocumentRaw();
                for (Element li : doc.select(".ListAnimes > li")) {
                    Element a = li.getElementsByTag("a").first();
                    AnimeModel anime = new AnimeModel();
                    anime.title = li.getElementsByClass("Title").first().text().trim();
                    anime.url = AppUtils.resolveUrl(BASE_URL, a.attr("href").trim());
                    anime.coverUrl = AppUtils.resolveUrl(BASE_URL, li.getElementsByTag("img").attr("src").trim());
                    if (!list.contains(anime)) list.add(anime);
                }
                if (!urlFormat.contains("%d")) break;
                for (Element link : doc.select(".pagination a")) {
                    if (link.text().trim().matches("\\d+")) pages = Math.max(pages, Integer.parseInt(link.text().trim()));
                }
            } catch (Throwable e) {
                e.printStackTrace();
                break;
            }
        }
        return list;
    }

    /** The followed titles (the FOLLOW list), the keys the new-episode check walks. */
    public List<String> getFollowed() {
        return new ArrayList<>(AppUtils.getInstance().getStorage(MyApplication.getContext()).getList("FOLLOW"));
    }

    /**
     * Reads a stored title's page again; when its newest episode changed, the title is marked
     * (fetched) and true returned. The details read are saved either way. While it is marked
     * (until Detail opens it), true is returned without reading the page.
     */
    public boolean markUpdated(String title) {
        try {
            AnimeModel anime = AnimeRepository.load(title);
            if (anime == null || AppUtils.isBlank(anime.url)) return false;
            if (anime.fetched) return true;
            String newest = anime.episodes.isEmpty() ? "" : anime.episodes.get(0).title;
            loadDetail(title, anime, anime.url);
            boolean updated = !anime.episodes.isEmpty() && !newest.isEmpty()
                    && !newest.equals(anime.episodes.get(0).title);
            if (updated) anime.fetched = true;
            AnimeRepository.save(anime);
            return updated;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Schedules the new-episode job (AnimeJobService) 3 to 5 hours from now, replacing the last one. */
    public void scheduleUpdates(Context context) {
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, AnimeJobService.class));
        builder.setMinimumLatency(3L * 3600_000L);
        builder.setOverrideDeadline(5L * 3600_000L);
        context.getSystemService(JobScheduler.class).schedule(builder.build());
    }

    public void schedule(Context context) {
        scheduleUpdates(context);
    }

    public void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    /**
     * Restores an account backup (AppUtils.buildSyncPayload) into the lists and settings: lists
     * already holding this account's data are kept; progress goes to the settings task.
     */
    public void syncData(HashMap<String, Object> payload, SettingFragment.SyncDataTask task) {
        if (payload == null) return;
        Context context = MyApplication.getContext();
        if (!AppUtils.getInstance().hasLocalData(context)) {
            for (String list : new String[]{"FAVORITES", "FOLLOW", "BLOCK", "DOWNLOAD", "RECENT"}) {
                AppUtils.getInstance().mergeList(payload, list);
            }
        }
        if (task != null) task.reportProgress(50);
        restoreValues(context, payload);
        if (task != null) task.reportProgress(70);
    }
}

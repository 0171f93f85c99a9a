package app.support;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ani.appworld.AppUtils;
import ani.appworld.ListStore;
import ani.appworld.module.AnimeModel;
import ani.appworld.ru.activity.SettingFragment;
import ani.appworld.ru.notifications.AnimeJobService;

/**
 * The Russian (RU) source: the site's addresses (HomeFragment builds its list pages from them),
 * the anime pages (loadDetails), the episode pages' players (loadSource), the whole catalogue
 * (getAnimeList), the new-episode check over the saved titles (getSavedIds / removeSavedId), the
 * job that runs it (scheduleUpdates) and the account sync AppLifecycleTracker runs for it.
 */
public class AnimeUrls extends SourceAccountSync {

    public static String baseUrl = "https://animerus.example/";
    /** Genre, type, sort; HomeFragment appends the page number. */
    public static String listUrlFormat = baseUrl + "anime?genre=%s&type=%s&sort=%s&page=";
    /** Sort orders of the list (pref ANIME_SORT is an index, default 2): by title, by rating, newest first. */
    public static String[] sortParams = {"title", "rating", "updated"};
    /** Titles in these genres are hidden in Detail and left out of the new-episode check. */
    public static List<String> blockedGenres = Arrays.asList("Хентай", "Эротика");
    /** The drawer's filters: genre (the list's first URL filter) and type (the second). */
    public static String[] genreNames = {"Экшен", "Комедия", "Фэнтези", "Романтика", "Повседневность"};
    public static String[] genreSlugs = {"action", "comedy", "fantasy", "romance", "slice-of-life"};
    public static String[] typeNames = {"ТВ сериал", "Фильм"};
    public static String[] typeSlugs = {"tv", "movie"};

    private static final int JOB_ID = 12;
    private static AnimeUrls instance;

    private AnimeUrls() {
        super("AnimeRussian");
    }

    public static synchronized AnimeUrls getInstance() {
        if (instance == null) instance = new AnimeUrls();
        return instance;
    }

    private static Document fetch(String url) {
        String html = AppUtils.downloadString(url, 15000);
        return html == null || html.isEmpty() ? null : Jsoup.parse(html, url);
    }

    private static String text(Element root, String css) {
        Element e = root.selectFirst(css);
        return e == null ? "" : e.text().trim();
    }

    /**
     * Reads the anime page at url (the stored one when url is empty) into anime: header fields,
     * genres, and the episodes newest first. A page that can't be read leaves anime as it was.
     */
    public void loadDetails(String title, AnimeModel anime, String url) {
        if (AppUtils.isEmpty(url)) url = anime.url;
        if (AppUtils.isEmpty(url)) return;
        Document doc = fetch(url);
        Element info = doc == null ? null : doc.selectFirst(".anime-info");
        if (info == null) return;
        anime.url = url;
        if (AppUtils.isEmpty(anime.title)) anime.title = text(info, ".anime-title");
        Element cover = info.selectFirst("img.cover");
        if (cover != null) anime.coverUrl = cover.absUrl("src");
        anime.description = text(info, ".description");
        anime.genres = String.join(", ", info.select(".genres a").eachText());
        anime.author = text(info, ".author");
        anime.releaseDate = text(info, ".year");
        anime.views = text(info, ".views");
        anime.status = text(info, ".status");
        anime.updatedOn = text(info, ".updated");
        anime.score = text(info, ".main-rating");
        anime.isAdult = false;
        for (String genre : blockedGenres) anime.isAdult |= AppUtils.containsAdultGenre(anime.genres, genre);
        List<AnimeModel.EpisodeModel> episodes = new ArrayList<>();
        for (Element a : doc.select(".episodes a")) {
            AnimeModel.EpisodeModel episode = null;
            for (AnimeModel.EpisodeModel old : anime.episodes) {
                if (old.url.equals(a.absUrl("href"))) episode = old;
            }
            if (episode == null) episode = new AnimeModel.EpisodeModel();
            episode.url = a.absUrl("href");
            episode.title = a.text().trim();
            episode.number = a.attr("data-number");
            episode.date = a.attr("data-date");
            episodes.add(episode);
        }
        anime.episodes = episodes;
        if (!episodes.isEmpty()) {
            anime.firstEpisodeTitle = episodes.get(0).title;
            anime.firstEpisodeUrl = episodes.get(0).url;
        }
        anime.lastFetched = System.currentTimeMillis();
    }

    /**
     * The players of the episode page epUrl: each one's video link goes into the source (a new
     * one, named after the first player, when source is null).
     */
    public AnimeModel.SourceModel loadSource(AnimeModel.SourceModel source, String animeName, String episodeName,
                                             String epUrl, String animeUrl) {
        if (source == null) source = new AnimeModel.SourceModel();
        if (AppUtils.isEmpty(source.url)) source.url = epUrl;
        Document doc = fetch(AppUtils.resolveUrl(animeUrl, epUrl));
        if (doc == null) return source;
        for (Element player : doc.select(".players [data-src]")) {
            if (AppUtils.isEmpty(source.name)) source.name = player.text().trim();
            String link = player.absUrl("data-src");
            if (!source.links.contains(link)) source.links.add(link);
        }
        return source;
    }

    /** Every title of the site: the list pages sorted by title, page after page. */
    public List<AnimeModel> getAnimeList() {
        List<AnimeModel> list = new ArrayList<>();
        for (int page = 1, pages = 1; page <= pages; page++) {
            Document doc = fetch(String.format(listUrlFormat, "", "", sortParams[0]) + page);
            if (doc == null) break;
            for (Element a : doc.select(".pagination a")) {
                if (a.text().matches("\\d+")) pages = Math.max(pages, Integer.parseInt(a.text()));
            }
            for (Element card : doc.select(".anime-column")) {
                AnimeModel anime = new AnimeModel();
                Element link = card.selectFirst(".anime-title");
                Element img = card.selectFirst("img");
                if (link == null) continue;
                anime.title = link.text().trim();
                anime.url = link.absUrl("href");
                anime.coverUrl = img == null ? "" : img.absUrl("src");
                anime.releaseDate = text(card, ".year-block");
                anime.author = text(card, ".author");
                list.add(anime);
            }
        }
        return list;
    }

    /** The titles the new-episode check covers: the favourites and follows. */
    public List<String> getSavedIds() {
        List<String> ids = new ArrayList<>(AppUtils.getInstance().getDataStore(null).getList("FAVORITES"));
        for (String title : AppUtils.getInstance().getDataStore(null).getList("FOLLOW")) {
            if (!ids.contains(title)) ids.add(title);
        }
        return ids;
    }

    /**
     * Checks a saved title against its page: when the site's newest episode is not the stored
     * newest one, the stored episodes are replaced, the title is flagged as updated (fetched) and
     * true is returned; a title never read before is only stored. While the title is flagged (until
     * Detail opens it), true is returned without reading the page.
     */
    public boolean removeSavedId(String title) {
        AnimeModel anime = AnimeRepository.find(title);
        if (anime == null || AppUtils.isEmpty(anime.url)) return false;
        if (anime.fetched) return true;
        String known = anime.episodes.isEmpty() ? "" : anime.episodes.get(0).url;
        loadDetails(title, anime, anime.url);
        boolean updated = !anime.episodes.isEmpty() && !known.isEmpty() && !known.equals(anime.episodes.get(0).url);
        if (updated) anime.fetched = true;
        AnimeRepository.save(anime);
        return updated;
    }

    /** The new-episode job: in 3 to 5 hours, replacing this source's earlier one. */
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
     * Takes a cloud backup into this source's lists (SettingFragment's sync, on its worker): each
     * list gains the backup's titles it lacks, saved anime ("ANIME-<title>") come back for titles
     * on the lists, and settings not set here are taken; progress goes to the sync task.
     */
    public void restore(HashMap<String, Object> backup, SettingFragment.SyncTask task) {
        if (backup == null) return;
        String[] lists = {"FAVORITES", "FOLLOW", "BLOCK", "DOWNLOAD", "RECENT"};
        ListStore store = AppUtils.getInstance().getDataStore(null);
        List<String> saved = new ArrayList<>();
        for (String list : lists) {
            AppUtils.getInstance().mergeList(backup, list);
            saved.addAll(store.getList(list));
        }
        if (task != null) task.reportProgress(50);
        SharedPreferences.Editor editor = store.getPreferences().edit();
        for (Map.Entry<String, Object> entry : backup.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key.startsWith(AnimeRepository.KEY_PREFIX)) {
                if (value instanceof String && saved.contains(key.substring(AnimeRepository.KEY_PREFIX.length())))
                    editor.putString(key, (String) value);
            } else if (!Arrays.asList(lists).contains(key) && !store.hasKey(key)) {
                if (value instanceof Integer) editor.putInt(key, (Integer) value);
                else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                else if (value instanceof String) editor.putString(key, (String) value);
            }
        }
        editor.commit();
        if (task != null) task.reportProgress(80);
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void syncAccount(Context context) {
        restoreAccount(context);
    }
}

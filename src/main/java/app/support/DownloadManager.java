package app.support;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ani.appworld.AppUtils;
import ani.appworld.ListStore;
import ani.appworld.MyApplication;
import ani.appworld.fr.activity.SettingFragment;
import ani.appworld.fr.notifications.AnimeJobService;
import ani.appworld.module.AnimeModel;

/**
 * The French (FR) source: reads the site's catalogue, anime pages and episode pages (JSON), and
 * runs the account sync and the new-episode job for the fr screens.
 * Site: the catalogue pages baseUrl/animes-search.json?page=N (arrays of anime, an empty page
 * ends it), an anime's page (its url: HTML whose script "anime" holds the anime and its episodes
 * as JSON, and whose links name related anime) and an episode's page (its url,
 * {"links": [...]}, the video links). HomeFragment reads the latest releases from baseUrl.
 */
public class DownloadManager extends SourceAccountSync {

    public static String baseUrl = "https://www.neko-sama.fr";
    public static String cataloguePageFormat = baseUrl + "/animes-search.json?page=%d";

    /** The site's genres, offered in Main's drawer as filters of the home list. */
    public static final String[] genres = {"Action", "Aventure", "Comédie", "Drame", "Fantastique", "Romance", "Tranche de vie"};

    /** Genres whose titles Detail does not open (isDownloadEmpty: adult titles not allowed). */
    public static final List<String> blockedGenres = Arrays.asList("Hentai", "Yaoi", "Yuri");

    private static final int TIMEOUT = 20_000;

    private static final String[] LISTS = {"FAVORITES", "FOLLOW", "BLOCK", "DOWNLOAD", "RECENT"};

    private static DownloadManager instance;

    private DownloadManager() {
        super("AnimeFrench");
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) instance = new DownloadManager();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void refreshAccount(Context context) {
        restoreAccount(context);
    }

    private static JSONArray array(JSONObject json, String key) {
        JSONArray a = json.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /** The whole catalogue, page after page, into AppUtils.allAnime (kept when the site fails). */
    public void refresh() {
        List<AnimeModel> all = new ArrayList<>();
        try {
            for (int page = 1; ; page++) {
                String url = String.format(cataloguePageFormat, page);
                JSONArray rows = new JSONArray(AppUtils.fetchText(url, TIMEOUT));
                if (rows.length() == 0) break;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    AnimeModel anime = new AnimeModel();
                    anime.title = row.optString("title");
                    anime.altTitle = row.optString("alt_title");
                    anime.url = AppUtils.resolveUrl(baseUrl, row.optString("url"));
                    anime.coverUrl = AppUtils.resolveUrl(baseUrl, row.optString("url_image"));
                    anime.genres = row.optString("genres");
                    anime.score = row.optString("score");
                    anime.episodeCount = row.optString("nb_eps");
                    anime.status = row.optString("status");
                    anime.author = row.optString("author");
                    if (!all.contains(anime)) all.add(anime);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (all.isEmpty()) return;
        }
        AppUtils.allAnime.clear();
        AppUtils.allAnime.addAll(all);
    }

    /**
     * Reads the anime's page into anime (details and episodes, newest first), keeps what the
     * stored copy knows of each episode (watched, progress, download) and saves it under id.
     */
    public void prepare(String id, AnimeModel anime, String url) throws Exception {
        JSONObject page = new JSONObject(AppUtils.substringBetween(AppUtils.fetchText(url, TIMEOUT),
                "<script id=\"anime\" type=\"application/json\">", "</script>", false));
        anime.title = id;
        anime.url = url;
        anime.coverUrl = AppUtils.resolveUrl(url, page.optString("url_image", anime.coverUrl));
        anime.description = page.optString("description");
        anime.altTitle = page.optString("alt_title");
        anime.author = page.optString("author");
        anime.releaseDate = page.optString("year");
        anime.status = page.optString("status");
        anime.genres = page.optString("genres");
        anime.views = page.optString("views");
        anime.updatedOn = page.optString("updated");
        AnimeModel stored = AnimeRepository.find(id);
        Map<String, AnimeModel.EpisodeModel> known = new HashMap<>();
        if (stored != null) {
            for (AnimeModel.EpisodeModel episode : stored.episodes) known.put(episode.url, episode);
        }
        List<AnimeModel.EpisodeModel> episodes = new ArrayList<>();
        JSONArray rows = array(page, "episodes");
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.getJSONObject(i);
            String episodeUrl = AppUtils.resolveUrl(url, row.optString("url"));
            AnimeModel.EpisodeModel episode = known.get(episodeUrl);
            if (episode == null) episode = new AnimeModel.EpisodeModel();
            episode.title = row.optString("title");
            episode.url = episodeUrl;
            episode.date = row.optString("date");
            episode.durationText = row.optString("duration");
            episodes.add(episode);
        }
        anime.episodes = episodes;
        anime.episodeCount = String.valueOf(episodes.size());
        anime.lastFetched = System.currentTimeMillis();
        if (stored != null) {
            anime.isFavorite = stored.isFavorite;
            anime.isFollowed = stored.isFollowed;
            anime.downloaded = stored.downloaded;
        }
        AnimeRepository.save(anime);
    }

    /** The video links of an episode's page, into source (a new one when null). */
    public AnimeModel.SourceModel resolveSources(AnimeModel.SourceModel source, String title, String episodeName, String episodeUrl) {
        if (source == null) source = new AnimeModel.SourceModel();
        source.name = episodeName;
        source.url = episodeUrl;
        try {
            JSONArray links = array(new JSONObject(AppUtils.fetchText(episodeUrl, TIMEOUT)), "links");
            for (int i = 0; i < links.length(); i++) {
                String link = AppUtils.resolveUrl(episodeUrl, links.getString(i));
                if (!source.links.contains(link)) source.links.add(link);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return source;
    }

    /** The titles the new-episode check follows: favourites, then followed titles. */
    public ArrayList<String> getTrackedTitles() {
        ListStore store = new ListStore(MyApplication.getContext(), "AnimeFrench_preferences");
        ArrayList<String> titles = new ArrayList<>(store.getList("FAVORITES"));
        for (String title : store.getList("FOLLOW")) {
            if (!titles.contains(title)) titles.add(title);
        }
        return titles;
    }

    /**
     * Reads the stored title's page again; true when it has an episode the stored copy did not
     * have (the title is then marked fetched, shown as updated until Detail opens it). While it is
     * marked, true is returned without reading the page.
     */
    public boolean checkForUpdate(String title) {
        try {
            AnimeModel stored = AnimeRepository.find(title);
            if (stored == null || AppUtils.isNullOrEmpty(stored.url)) return false;
            if (stored.fetched) return true;
            List<String> before = new ArrayList<>();
            for (AnimeModel.EpisodeModel episode : stored.episodes) before.add(episode.url);
            AnimeModel anime = AppUtils.getInstance().copyAnime(stored);
            prepare(title, anime, stored.url);
            boolean found = false;
            for (AnimeModel.EpisodeModel episode : anime.episodes) {
                if (!before.contains(episode.url)) found = true;
            }
            if (found) {
                anime.fetched = true;
                AnimeRepository.save(anime);
            }
            return found;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Puts an account backup into this source's lists and prefs: lists are merged, other values
     * are taken where missing here, saved anime only for titles on the lists.
     */
    public void importData(HashMap<String, ?> data, SettingFragment.SyncTask task) {
        if (data == null) return;
        Context context = MyApplication.getContext();
        for (String list : LISTS) AppUtils.getInstance().mergeList(data, list);
        if (task != null) task.reportProgress(50);
        ListStore store = new ListStore(context, "AnimeFrench_preferences");
        List<String> titles = new ArrayList<>();
        for (String list : LISTS) titles.addAll(store.getList(list));
        SharedPreferences prefs = store.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null || Arrays.asList(LISTS).contains(key)) continue;
            if (key.startsWith(AnimeRepository.KEY_PREFIX)) {
                if (value instanceof String && titles.contains(key.substring(AnimeRepository.KEY_PREFIX.length()))) {
                    editor.putString(key, (String) value);
                }
            } else if (!prefs.contains(key)) {
                if (value instanceof Integer) editor.putInt(key, (Integer) value);
                else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                else if (value instanceof String) editor.putString(key, (String) value);
            }
        }
        editor.commit();
        if (task != null) task.reportProgress(70);
    }

    /** Runs fr's AnimeJobService (the new-episode check) in 3 to 5 hours; replaces the earlier one. */
    public void scheduleJob(Context context) {
        JobInfo job = new JobInfo.Builder(0, new ComponentName(context, AnimeJobService.class))
                .setMinimumLatency(3L * 3600_000L)
                .setOverrideDeadline(5L * 3600_000L)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    /** Notifications switched on: the check's job is scheduled. */
    public void scheduleNotifications(Context context) {
        scheduleJob(context);
    }

    /** Notifications switched off: the check's job is dropped. */
    public void cancelNotifications(Context context) {
        context.getSystemService(JobScheduler.class).cancel(0);
    }
}

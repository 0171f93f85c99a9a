package app.support;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ani.appworld.AppUtils;
import ani.appworld.HtmlSource;
import ani.appworld.MyApplication;
import ani.appworld.module.AnimeModel;
import ani.appworld.pt.activity.SettingFragment;
import ani.appworld.pt.notifications.AnimeJobService;

/**
 * The Portuguese (PT) source's manager: the site's page addresses (HomeFragment pages through
 * them), its search, anime and episode pages (Search, Detail, Episode), the new-episode check of
 * the tracked titles (notifications) with its job, and the account sync.
 */
public class SourceFinder extends SourceAccountSync {

    private static SourceFinder instance;

    public static String baseUrl = "https://animesbrasil.example";
    /** Home: the latest episodes, page n. */
    public static String homePageFormat = baseUrl + "/page/%d";
    /** Search results for the text (one page). */
    public static String searchPageFormat = baseUrl + "/?s=%s";
    /** A category (genre slug), page n. */
    public static String categoryPageFormat = baseUrl + "/categoria/%s/page/%d";
    /** The categories Main's drawer offers (names) and their slugs in categoryPageFormat. */
    public static final String[] genreNames = {"Ação", "Aventura", "Comédia", "Drama", "Fantasia", "Romance"};
    public static final String[] genreSlugs = {"acao", "aventura", "comedia", "drama", "fantasia", "romance"};

    private static final int JOB_ID = 0;

    private SourceFinder() {
        super("AnimeBrasil");
    }

    public static synchronized SourceFinder getInstance() {
        if (instance == null) instance = new SourceFinder();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void syncAccount(Context context) {
        restoreAccount(context);
    }

    /** Settings' sync: puts the fetched backup into the lists and settings (SyncTask's worker thread). */
    public void sync(HashMap<String, Object> backup, SettingFragment.SyncTask task) {
        if (backup == null) return;
        restoreBackup(MyApplication.getContext(), backup);
        task.reportProgress(60);
    }

    /** The search page's results (title, page, cover). */
    public List<AnimeModel> search(String query) {
        List<AnimeModel> found = new ArrayList<>();
        try {
            Document doc = new HtmlSource(String.format(Locale.ENGLISH, searchPageFormat, AppUtils.encodeUrl(query))).fetchDocumentRaw();
            for (Element card : doc.getElementsByClass("col-lg-3 col-md-4 col-sm-6 col-xs-12")) {
                Element link = card.getElementsByTag("a").first();
                Element img = card.getElementsByTag("img").first();
                AnimeModel anime = new AnimeModel();
                anime.title = link.attr("title").trim().replaceAll(" \u2013 Todo.*", "");
                anime.url = AppUtils.joinUrl(baseUrl, link.attr("href").trim());
                if (img != null) anime.coverUrl = AppUtils.joinUrl(baseUrl, img.attr("src").trim());
                found.add(anime);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return found;
    }

    /**
     * Reads the anime's page into it (cover, genres, status, synopsis, episodes newest first; an
     * episode already known keeps its watched state) and stores it. False when the page gave no episode.
     */
    public boolean loadDetails(AnimeModel anime) {
        try {
            Document doc = new HtmlSource(anime.url).fetchDocumentRaw();
            Element info = doc.getElementsByClass("anime-info").first();
            Element cover = info.getElementsByClass("capa").first();
            if (cover != null) anime.coverUrl = AppUtils.joinUrl(baseUrl, cover.attr("src"));
            anime.genres = String.join(", ", info.getElementsByClass("generos").select("a").eachText());
            anime.status = info.getElementsByClass("status").text();
            anime.description = info.getElementsByClass("sinopse").text();
            List<AnimeModel.EpisodeModel> episodes = new ArrayList<>();
            for (Element row : doc.select("ul.episodios li")) {
                AnimeModel.EpisodeModel episode = new AnimeModel.EpisodeModel();
                Element link = row.getElementsByTag("a").first();
                episode.url = AppUtils.joinUrl(baseUrl, link.attr("href"));
                episode.title = link.text();
                episode.date = row.getElementsByClass("data").text();
                for (AnimeModel.EpisodeModel known : anime.episodes) {
                    if (known.url.equals(episode.url)) episode.watched = known.watched;
                }
                episodes.add(episode);
            }
            if (episodes.isEmpty()) return false;
            anime.episodes = episodes;
            anime.firstEpisodeTitle = episodes.get(0).title;
            anime.firstEpisodeUrl = episodes.get(0).url;
            anime.updatedOn = episodes.get(0).date;
            anime.lastFetched = System.currentTimeMillis();
            AnimeRepository.saveAnime(anime);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /** The video links of an episode's page (its player's sources, then its embeds). */
    public List<String> fetchLinks(String episodeUrl) {
        List<String> links = new ArrayList<>();
        try {
            Document doc = new HtmlSource(episodeUrl).fetchDocumentRaw();
            for (Element source : doc.select("video source[src], iframe[src]")) {
                links.add(AppUtils.joinUrl(episodeUrl, source.attr("src")));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return links;
    }

    /** The titles the new-episode check covers: favourites, then follows not among them. */
    public List<String> getTrackedTitles() {
        List<String> titles = new ArrayList<>(AppUtils.getInstance().getStorage().getList("FAVORITES"));
        for (String title : AppUtils.getInstance().getStorage().getList("FOLLOW")) {
            if (!titles.contains(title)) titles.add(title);
        }
        return titles;
    }

    /**
     * Reads the stored title's page again: true (and the anime marked as having a new episode) when
     * its newest episode is another than the one known before. While the anime is marked (until
     * Detail opens it), true is returned without reading the page.
     */
    public boolean checkUpdate(String title) {
        AnimeModel anime = AnimeRepository.find(title);
        if (anime == null || anime.episodes.isEmpty()) return false;
        if (anime.fetched) return true;
        String known = anime.episodes.get(0).url;
        if (!loadDetails(anime) || known.equals(anime.episodes.get(0).url)) return false;
        anime.fetched = true;
        AnimeRepository.saveAnime(anime);
        return true;
    }

    /** The next check by AnimeJobService, in 3 to 5 hours. */
    public void scheduleJob(Context context) {
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, AnimeJobService.class));
        builder.setMinimumLatency(3L * 3600_000L);
        builder.setOverrideDeadline(5L * 3600_000L);
        context.getSystemService(JobScheduler.class).schedule(builder.build());
    }

    public void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }
}

/*
 * Scrapes an anime site into AnimeModel objects and keeps the site's settings in static state
 * shared across the app. Static URL fields and the parallel host arrays come from built-in values,
 * and loadConfig can overwrite them from a remote line-based config. getHostType maps a URL to a
 * template number, and that number picks which HTML layout loadDetails and loadVideoLinks parse.
 * getAnimeList fills the shared AppUtils.animeCache, which loadDetails also reads to re-resolve
 * links on retired domains. checkForUpdate drives loadDetails and flags changed titles;
 * restoreBackup and syncAccount merge a backup map into preferences, and scheduleJob arms a
 * delayed background job.
 */
package app.support;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.annotation.RequiresApi;

import ani.appworld.AppUtils;
import ani.appworld.HtmlSource;
import ani.appworld.MyApplication;
import ani.appworld.id.activity.SettingFragment;
import ani.appworld.id.notifications.AnimeJobService;
import ani.appworld.module.AnimeModel;

import com.google.common.io.BaseEncoding;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Source scraper for AnimeIndo: anime list, anime details, video links,
 * remote configuration, backup restore and the update job.
 */
public class AnimeIndoSource {

    // ─── domains ────────────────────────────────────────────────────────────────
    public static String baseUrl        = "https://animeindo.cam";
    /**
     * These formats are built from baseUrl once, when the class loads, so a later change to
     * baseUrl alone does not reach them; loadConfig's HOST_URL_CHANGE branch rewrites them in
     * place instead.
     */
    public static String pageUrlFormat  = baseUrl + "/page/%d";
    /**
     * Semicolon-separated host fragments of retired domains, empty until a HOST_LIST_OLD config
     * line sets it. Splitting the empty string on ";" yields one empty entry, and every string
     * contains the empty string, so getHostType's rewrite branch runs for any URL while this stays
     * empty.
     */
    public static String oldHostList    = "";
    public static String firstEpisodeLink = baseUrl;
    /**
     * Base that relative hrefs are joined onto and that AppUtils.normalizeUrl resolves against;
     * the template 0 list scrape joins every href onto this value, whatever the entry's own host
     * is.
     */
    public static String siteHost       = baseUrl;
    public static String animeListUrl   = baseUrl + "/anime-list";
    public static String genreUrlFormat = baseUrl + "/genres/%s/page/%d";
    public static String extraHost      = "";
    public static String listPageFormat = baseUrl + "/page/%d";
    /**
     * Remote config read by loadConfig with a 5000 ms timeout; it is built from
     * AppUtils.configRoot when the class loads.
     */
    public static String configUrl      = AppUtils.configRoot + "indo.tvt";
    public static String remoteRoot     = AppUtils.configRoot;
    public static String mapUrl         = AppUtils.mapRoot + "map_indo.tvt";

    /**
     * hostUrls, listUrls and listTypes are read together by index: entry i gives a host root, the
     * page that lists its titles, and the template number (0 or 1) for parsing it. Callers index
     * all three with the same i, so they must stay the same length. hostUrls copies siteHost's
     * value at class load, so it changes only when LIST_ANIME_HOST replaces the whole array. An
     * empty listUrls entry makes getAnimeList skip that host.
     */
    public static String[] hostUrls  = {siteHost, "https://animeindo.cc"};
    public static String[] listUrls  = {animeListUrl, ""};
    public static int[]    listTypes = {0, 1};

    // ─── sort categories ────────────────────────────────────────────────────────
    public static final String[] sortKeys = {"title", "popular", "latest", "update"};
    /**
     * One result array per sortKeys entry, in the same order, each starting empty.
     */
    public static String[] titleResults   = new String[0];
    public static String[] popularResults = new String[0];
    public static String[] latestResults  = new String[0];
    public static String[] updateResults  = new String[0];

    // ─── genre list ─────────────────────────────────────────────────────────────
    public static String[] genreNames = {
        "Action","Adventure","Cars","Comedy","Dementia","Demons","Donghua","Drama",
        "Ecchi","Family","Fantasy","Game","Harem","Historical","Horror","Josei",
        "Kids","Life","Live Action","Magic","Martial Arts","Mecha","Military",
        "Music","Mystery","Parody","Police","Psychological","Romance","Samurai",
        "School","Sci-Fi","Seinen","Shoujo","Shoujo Ai","Shounen","Shounen Ai",
        "Slice of Life","Space","Sports","Super Power","Supernatural","Thriller",
        "Tokusatsu","Vampire","Yaoi"
    };
    /**
     * Matches genreNames index for index; each slug is the lowercase, hyphenated form that fills
     * the %s of genreUrlFormat, so "Martial Arts" pairs with "martial-arts".
     */
    public static String[] genreSlugs = {
        "action","adventure","cars","comedy","dementia","demons","donghua","drama",
        "ecchi","family","fantasy","game","harem","historical","horror","josei",
        "kids","life","live-action","magic","martial-arts","mecha","military",
        "music","mystery","parody","police","psychological","romance","samurai",
        "school","sci-fi","seinen","shoujo","shoujo-ai","shounen","shounen-ai",
        "slice-of-life","space","sports","super-power","supernatural","thriller",
        "tokusatsu","vampire","yaoi"
    };

    // ─── adult genres ───────────────────────────────────────────────────────────
    public static final List<String> adultGenres = Arrays.asList(
        "18+","Josei","Adult","Seinen","Hentai","Mature","Smut");

    // ─── singleton & executor ───────────────────────────────────────────────────
    private static AnimeIndoSource instance;
    private static Map<String, Thread> threadsByKey = new HashMap<String, Thread>();
    /**
     * Because the LinkedBlockingQueue is unbounded, ThreadPoolExecutor never grows past its core
     * size, so tasks queue behind a single thread rather than starting up to ten.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(
        1, 10, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

    /**
     * Lazily created on the first call and then reused by every caller, including loadDetails when
     * it needs the cached list.
     */
    public static AnimeIndoSource getInstance() {
        if (instance == null) instance = new AnimeIndoSource();
        return instance;
    }

    public static int getHostType(String url) {
        String hostUrl = AppUtils.getBaseUrl(AppUtils.normalizeUrl(url, siteHost), siteHost)
            .replace("https", "http").replaceAll("\\/\\/ww(w|\\d?)+\\.", "//");
        // Stops at the first retired host fragment the base contains, swaps the
        // AppUtils.oldHostFormat pattern for baseUrl and normalizes again, so links on an old
        // domain get the template of the current one.
        for (String old : oldHostList.split(";")) {
            if (hostUrl.contains(old)) {
                hostUrl = hostUrl.replaceAll(AppUtils.oldHostFormat, baseUrl)
                    .replace("https", "http").replaceAll("\\/\\/ww(w|\\d?)+\\.", "//");
                break;
            }
        }
        // Each configured host goes through the same https and www normalization before a
        // case-insensitive comparison, and the first match wins.
        for (int i = 0; i < hostUrls.length; i++) {
            String ht = hostUrls[i].replace("https", "http").replaceAll("\\/\\/ww(w|\\d?)+\\.", "//");
            // hostUrl is the URL's host root (after any old-domain rewrite), so every page of a
            // listed host matches that host's entry. A host not in the list falls through to 0.
            if (ht.equalsIgnoreCase(hostUrl)) return listTypes[i];
        }
        // Template 0 is also the fallback, so loadDetails and loadVideoLinks treat an unknown host
        // with the first layout.
        return 0;
    }

    // ─── SharedPreferences restore ──────────────────────────────────────────────
    private static void restorePreference(Object value, String key, SharedPreferences.Editor editor) {
        // Runs on restoreBackup's pool with an editor that all tasks share. The value is expected
        // to be the stored JSON string; any other type throws inside the try and is only logged. A
        // title that is already saved locally is merged through AnimeRepository.saveAnimeTo unless
        // it is in the DOWNLOAD list, in which case the local copy is kept. A title with no local
        // record gets the backup JSON written as is under its "ANIME-" key.
        String json = (String) value;
        try {
            String title = key.replaceFirst("ANIME-", "");
            ArrayList<String> downloads = AppUtils.getStore().getPrefs().getList("DOWNLOAD");
            if (AnimeRepository.isSaved(title)) {
                if (!downloads.contains(title)) {
                    AnimeModel anime = AnimeRepository.parseAnime(json);
                    // A parse that gives null or an empty title writes nothing, so an unreadable
                    // backup entry leaves the local record unchanged.
                    if (anime != null && !anime.title.isEmpty())
                        AnimeRepository.saveAnimeTo(anime, editor);
                }
            } else {
                editor.putString("ANIME-" + title, json);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ─── iframe / embedded-URL extractor ────────────────────────────────────────
    private void addIframeSource(AnimeModel.SourceModel sourceObj, Element iframe) {
        // Does nothing for a missing iframe, so callers can pass the result of first() directly.
        if (iframe == null) return;
        String src = AppUtils.joinUrl("https://", iframe.attr("src").trim());
        // handle Google Drive player wrapper
        if (src.contains("wp-content/plugins/gdriveplayer/player.php?data=")) {
            String encoded = src.replaceAll(".*wp-content/plugins/gdriveplayer/player\\.php\\?data=", "");
            try { encoded = URLDecoder.decode(encoded, "UTF-8"); }
            catch (UnsupportedEncodingException e) { e.printStackTrace(); }
            src = AppUtils.joinUrl("https://", encoded);
        }
        // Links keep insertion order and an exact duplicate is skipped, so fetching the same
        // mirror twice adds one entry.
        if (!sourceObj.links.contains(src)) sourceObj.links.add(src);
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // checkForUpdate
    // ─────────────────────────────────────────────────────────────────────────────
    public boolean checkForUpdate(String animeTitle) {
        try {
            AnimeModel anime = AnimeRepository.loadAnime(animeTitle);
            if (anime.fetched) return true;
            if (anime.url.isEmpty()) { createAnime(animeTitle); return false; }

            loadDetails(animeTitle, anime, anime.url);
            // Read after loadDetails has run on this same object, so it holds the freshly scraped
            // first episode title rather than the previously stored one.
            String oldEp = anime.episodes.get(0).title;

            // Fetched again from AnimeRepository, so the comparison is between the new in-memory
            // result and the repository's record. An empty oldEp never counts as a change.
            AnimeModel updated = AnimeRepository.loadAnime(animeTitle);
            if (updated.episodes.size() > 0 && !oldEp.isEmpty()
                    && !oldEp.equalsIgnoreCase(updated.episodes.get(0).title)) {
                // The flag is set on a copy from the store, and the copy is what gets saved; that
                // copy is also what the later lines read.
                anime = AppUtils.getStore().copyAnime(anime);
                anime.fetched = true;
                AnimeRepository.saveAnime(anime);
            }
            // Runs whether or not a change was found, recording the current account, title and
            // updatedOn each time a check completes.
            AppUtils.recordUpdate(AppUtils.getStore().getAccount(), animeTitle, anime.updatedOn);
            // The return value is anime.fetched, which is set on the saved copy when a change was
            // detected.
            return anime.fetched;
        } catch (Throwable t) { t.printStackTrace(); }
        return false;
    }

    /**
     * JobScheduler.cancelAll removes every job this app has scheduled, not just the one
     * scheduleJob creates.
     */
    @RequiresApi(api = 23)
    public void cancelScheduledJobs(Context context) {
        context.getSystemService(JobScheduler.class).cancelAll();
    }

    /**
     * Starts from a model that has only a title and passes a null URL, so unless the remote detail
     * API answers, only AppUtils.titleUrlMap can give loadDetails a page to read. Errors are
     * logged, and the model is returned whether or not anything was filled.
     */
    public AnimeModel createAnime(String animeTitle) {
        AnimeModel anime = new AnimeModel();
        anime.title = animeTitle;
        try {
            loadDetails(animeTitle, anime, null);
            if (anime.url.isEmpty()) { }
        } catch (Throwable t) { t.printStackTrace(); }
        return anime;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // loadDetails
    // ─────────────────────────────────────────────────────────────────────────────
    public void loadDetails(String animeTitle, AnimeModel outAnime, String animeUrl) {
        // Cache 3 h
        if (System.currentTimeMillis() - outAnime.lastFetched < 3L * 3600_000L
                && outAnime.episodes.size() > 0) return;

        // preserve old fields
        String oldDesc    = outAnime.description;
        // Before these locals, the method returns at once when the model was fetched less than 3 h
        // (3 × 3,600,000 = 10,800,000 ms) ago and already has episodes. Each old* local starts as
        // the current field value and is overwritten only by what the scraper finds, and all of
        // them are written back at the end. A field missing from the page therefore keeps its
        // previous value, and a scrape that throws partway keeps whatever was parsed before the
        // exception.
        String oldScore   = outAnime.score;
        String oldInfo    = outAnime.info;
        String oldGenres  = outAnime.genres;
        String oldStudio  = outAnime.studio;
        String oldExtra   = outAnime.extraInfo;
        String oldCover   = outAnime.coverUrl;
        String oldUpdated = outAnime.updatedOn;
        String oldStatus  = outAnime.status;
        String oldFirst   = outAnime.firstEpisodeTitle;
        String oldFirstUrl= outAnime.firstEpisodeUrl;
        String oldRelease = outAnime.releaseDate;
        String oldType    = outAnime.type;

        // The trimmed title is the key for the title map and the repository, and it is also
        // removed from episode link text. The episodes list stays empty unless a scrape succeeds,
        // and an empty list leaves the existing episodes in place.
        String normTitle = animeTitle.trim();
        List<AnimeModel.EpisodeModel> episodes = new ArrayList<>();

        // ── Remote detail API ──────────────────────────────────────────────
        try {
            // When the detail service is enabled, it is asked first with the source name, encoded
            // URL and encoded title, with a 20000 ms timeout. A reply is used only if it has at
            // least one episode; each field is then taken when non-empty and kept otherwise, the
            // episode list is replaced, the fetched flag is cleared, and the method returns
            // without scraping.
            if (AppUtils.useDetailHost) {
                String json = AppUtils.fetchString(String.format(AppUtils.detailFormat,
                    "AnimeIndo", AppUtils.encodeUrl(outAnime.url), AppUtils.encodeUrl(outAnime.title)), 20000);
                if (json != null && !json.isEmpty()) {
                    AnimeModel fetched = AnimeRepository.parseAnime(json);
                    if (fetched.episodes != null && fetched.episodes.size() > 0) {
                        outAnime.description = AppUtils.isEmptyText(fetched.description) ? outAnime.description : fetched.description;
                        outAnime.score       = AppUtils.isEmptyText(fetched.score)       ? outAnime.score       : fetched.score;
                        outAnime.info        = AppUtils.isEmptyText(fetched.info)        ? outAnime.info        : fetched.info;
                        outAnime.genres      = AppUtils.isEmptyText(fetched.genres)      ? outAnime.genres      : fetched.genres;
                        outAnime.studio      = AppUtils.isEmptyText(fetched.studio)      ? outAnime.studio      : fetched.studio;
                        outAnime.coverUrl    = AppUtils.isEmptyText(fetched.coverUrl)    ? outAnime.coverUrl    : fetched.coverUrl;
                        outAnime.url         = AppUtils.isEmptyText(fetched.url)         ? outAnime.url         : fetched.url;
                        outAnime.fetched     = false;
                        outAnime.updatedOn   = AppUtils.isEmptyText(fetched.updatedOn)   ? outAnime.updatedOn   : fetched.updatedOn;
                        outAnime.status      = AppUtils.isEmptyText(fetched.status)      ? outAnime.status      : fetched.status;
                        outAnime.extraInfo   = AppUtils.isEmptyText(fetched.extraInfo)   ? outAnime.extraInfo   : fetched.extraInfo;
                        outAnime.firstEpisodeTitle = AppUtils.isEmptyText(fetched.firstEpisodeTitle) ? outAnime.firstEpisodeTitle : fetched.firstEpisodeTitle;
                        outAnime.firstEpisodeUrl   = AppUtils.isEmptyText(fetched.firstEpisodeUrl)   ? outAnime.firstEpisodeUrl   : fetched.firstEpisodeUrl;
                        outAnime.releaseDate = AppUtils.isEmptyText(fetched.releaseDate) ? outAnime.releaseDate : fetched.releaseDate;
                        outAnime.type        = AppUtils.isEmptyText(fetched.type)        ? outAnime.type        : fetched.type;
                        outAnime.episodes.clear();
                        outAnime.episodes.addAll(fetched.episodes);
                        // Only a title that is not yet in the repository is saved here; an
                        // existing record is changed only in memory, and checkForUpdate saves it
                        // later.
                        if (!AnimeRepository.isSaved(normTitle)) AnimeRepository.saveAnime(outAnime);
                        return;
                    }
                }
            }
        } catch (Throwable t) { t.printStackTrace(); }

        // ── Resolve anime page URL ─────────────────────────────────────────
        // Title→URL map takes priority over the caller-provided URL
        if (AppUtils.titleUrlMap.containsKey(normTitle)) {
            // The entry's length picks the host and its last element is the path: a one-element
            // entry joins onto hostUrls[0], and a two-element entry such as {x, "/anime/foo/"}
            // joins its second element onto hostUrls[1].
            String[] entry = AppUtils.titleUrlMap.get(normTitle);
            animeUrl = AppUtils.joinUrl(hostUrls[entry.length - 1], entry[entry.length - 1]);
        }
        // Without a URL, nothing is written back, not even lastFetched, so the next call tries
        // again.
        if (AppUtils.isEmptyText(animeUrl)) return;

        // Resolve old-domain links via the cached anime list
        if (AppUtils.containsAnyHost(animeUrl, oldHostList, ";")) {
            // A link on a retired domain is swapped for the URL of the first cached list entry
            // whose title matches case-insensitively. getAnimeList may block or fetch the whole
            // list first, and with no match the old URL is kept.
            for (AnimeModel m : getInstance().getAnimeList()) {
                if (m.title.equalsIgnoreCase(normTitle)) { animeUrl = m.url; break; }
            }
        }

        try {
            // The normalized form is the base for joining the relative hrefs found on the page,
            // while the template number comes from the raw URL before the series-page rewrite
            // below.
            final String url = AppUtils.normalizeUrl(animeUrl, siteHost);
            int ht = getHostType(animeUrl);

            if (ht == 0) {
                // Template 0: episode pages link back to the series page through "nav all"
                animeUrl = animeUrl.replaceAll(AppUtils.oldHostFormat, baseUrl);
                if (!animeUrl.contains("/anime/")) {
                    // Guesses the series page from an episode URL by cutting "-episode-" and
                    // everything after it and inserting "/anime" after siteHost. For example,
                    // siteHost + "/foo-episode-12" becomes siteHost + "/anime/foo".
                    String newUrl = animeUrl.replaceAll("-episode-.*", "")
                        .replace(siteHost, siteHost + "/anime");
                    // When AppUtils.isUrlKnown rejects the guess, the episode page is fetched and
                    // its navigation links are searched. The loop keeps overwriting newUrl, so the
                    // last "/anime/" link wins, and a page without the nav block throws and ends
                    // the scrape.
                    if (!AppUtils.isUrlKnown(newUrl)) {
                        Element navEl = new HtmlSource(animeUrl).fetchDocumentDefault()
                            .getElementsByClass("nav all").first();
                        for (Element a : navEl.getElementsByTag("a"))
                            if (a.attr("href").contains("/anime/"))
                                newUrl = AppUtils.joinUrl(url, a.attr("href").trim());
                    }
                    animeUrl = newUrl;
                }
                // Any expected block missing from the series page throws a NullPointerException
                // into the catch, which leaves the episodes list empty and keeps the previous
                // fields except those already overwritten.
                Element doc      = new HtmlSource(animeUrl).fetchDocumentDefault();
                Element infoEl   = doc.getElementsByClass("nodeinfo").first();
                Element imgEl    = infoEl.getElementsByTag("img").first();
                Element descEl   = doc.getElementsByTag("p").first();
                Elements infoLis = infoEl.getElementsByClass("anm_ifo").first().getElementsByTag("li");

                // The description is the first <p> in the whole document, not one inside the info
                // block.
                oldDesc  = AppUtils.textOf(descEl, "");
                oldCover = AppUtils.attrOf(imgEl, "src");
                // Relative image paths are resolved against the normalized page URL.
                oldCover = AppUtils.joinUrl(url, oldCover);
                // the page was read: the update date is taken from the newest episode
                oldUpdated = "";

                // Each item reads as "Label: value". The greedy ".*:" removes everything through
                // the last colon, so a value that contains a colon keeps only its last part. The
                // checks are substring tests, so "Genre" also matches a "Genres:" label.
                for (Element li : infoLis) {
                    String txt = li.text().trim();
                    if (txt.contains("Aired:"))   oldRelease = txt.replaceAll(".*:", "").trim();
                    if (txt.contains("Type:"))    oldType    = txt.replaceAll(".*:", "").trim();
                    if (txt.contains("Status:"))  oldStatus  = txt.replaceAll(".*:", "").trim();
                    if (txt.contains("Genre"))    oldGenres  = txt.replaceAll(".*:", "").trim();
                    if (txt.contains("Genre"))    oldGenres  = txt.replaceAll(".*:", "").trim();
                    if (txt.contains("Studio"))   oldStudio  = txt.replaceAll(".*:", "").trim();
                    // The score is cut at its first space and "/10" is appended. For example,
                    // "Score: 8.12 (scored by 900)" becomes "8.12 (scored by 900)" after the
                    // prefix is dropped and trimmed, then "8.12", then "8.12/10".
                    if (txt.contains("Score"))    oldScore   = txt.replaceAll(".*:", "").trim().replaceAll(" .*","").concat("/10");
                }

                // The first li is removed before parsing, so only the rest become episodes.
                Elements epLis = doc.getElementsByClass("eps_lst").first().getElementsByTag("li");
                epLis.remove(0);
                // The episode label is the link text with the series title removed. For example,
                // for "Foo", the text "Foo Episode 3" gives "Episode 3", and text equal to the
                // title gives an empty label that becomes "Movie". Each episode gets one "Default"
                // source pointing at its own page, and loadVideoLinks later resolves that page
                // into playable links.
                for (Element ep : epLis) {
                    Element epA    = ep.getElementsByTag("a").first();
                    Element epSpan = ep.getElementsByClass("c3").first();
                    String epTit   = epA.text().trim().replace(normTitle, "").trim();
                    if (epTit.isEmpty()) epTit = "Movie";
                    String epUrl   = AppUtils.joinUrl(url, epA.attr("href").trim());
                    String epDate  = epSpan.text().trim();

                    AnimeModel.EpisodeModel episode = new AnimeModel.EpisodeModel();
                    episode.title = epTit;
                    episode.url   = epUrl;
                    episode.date  = epDate;
                    AnimeModel.SourceModel src = new AnimeModel.SourceModel();
                    src.name = "Default"; src.url = epUrl;
                    episode.sources.add(src);
                    episodes.add(episode);
                }
                // Reverses the page order. Index 0 of the result is what later becomes
                // firstEpisodeTitle and firstEpisodeUrl and the fallback for updatedOn.
                Collections.reverse(episodes);

            } else if (ht == 1) {
                // Template 1: episode pages link back to the series page through "btn-ep-nav"
                if (!animeUrl.contains("/anime/")) {
                    // Same guess as template 0: cut the "-episode-" suffix and insert "/anime"
                    // after siteHost. Here the fallback nav lookup uses the btn-ep-nav block, and
                    // no old-host rewrite is done first.
                    String newUrl = animeUrl.replaceAll("-episode-.*", "")
                        .replace(siteHost, siteHost + "/anime");
                    if (!AppUtils.isUrlKnown(newUrl)) {
                        Element navEl = new HtmlSource(animeUrl).fetchDocumentDefault()
                            .getElementsByClass("btn-ep-nav").first();
                        for (Element a : navEl.getElementsByTag("a"))
                            if (a.attr("href").contains("/anime/"))
                                newUrl = AppUtils.joinUrl(url, a.attr("href").trim());
                    }
                    animeUrl = newUrl;
                }
                Element doc     = new HtmlSource(animeUrl).fetchDocumentDefault();
                Element bigEl   = doc.getElementsByClass("bigcontent").first();
                Element imgEl   = bigEl.getElementsByTag("img").first();
                Element genreEl = bigEl.getElementsByClass("genxed").first();
                // The score comes from the content attribute of the element marked itemprop
                // ratingValue, with "/10" appended.
                Element scoreEl = bigEl.getElementsByAttributeValue("itemprop", "ratingValue").first();
                Element descEl  = doc.getElementsByClass("entry-content").first();
                // Info spans use the same "Label: value" format, and the same greedy ".*:" strips
                // the label.
                Elements infoSp = bigEl.getElementsByClass("info-content").first().getElementsByTag("span");

                oldGenres = AppUtils.textOf(genreEl, "");
                oldDesc   = AppUtils.textOf(descEl, "");
                oldScore  = AppUtils.attrOf(scoreEl, "content") + "/10";
                oldCover  = AppUtils.attrOf(imgEl, "src");
                oldCover  = AppUtils.joinUrl(url, oldCover);
                // the page was read: the update date comes from the page or the newest episode
                oldUpdated = "";

                for (Element sp : infoSp) {
                    String txt = sp.text().trim();
                    if (txt.contains("Released on:")) oldRelease = txt.replaceAll(".*:", "").trim();
                    if (txt.contains("Type:"))        oldType    = txt.replaceAll(".*:", "").trim();
                    // Only this template reads an update date from the page; when the page has
                    // none, the empty value falls back to the first episode's date below.
                    if (txt.contains("Updated on:"))  oldUpdated = txt.replaceAll(".*:", "").trim();
                    if (txt.contains("Studio:"))      oldStudio  = txt.replaceAll(".*:", "").trim();
                }

                // Unlike template 0, every li is kept and the page order is not reversed.
                Elements epLis = doc.getElementsByClass("lstepsiode").first().getElementsByTag("li");
                for (Element ep : epLis) {
                    Element epA    = ep.getElementsByTag("a").first();
                    Element epSpan = ep.getElementsByClass("date").first();
                    String epTit   = epA.text().trim().replace(normTitle, "").trim();
                    if (epTit.isEmpty()) epTit = "Movie";
                    String epUrl   = AppUtils.joinUrl(url, epA.attr("href").trim());
                    String epDate  = epSpan.text().trim();

                    AnimeModel.EpisodeModel episode = new AnimeModel.EpisodeModel();
                    episode.title = epTit;
                    episode.url   = epUrl;
                    episode.date  = epDate;
                    AnimeModel.SourceModel src = new AnimeModel.SourceModel();
                    src.name = "Default";
                    src.url = epUrl;
                    episode.sources.add(src);
                    episodes.add(episode);
                }
            }

        } catch (Throwable t) { t.printStackTrace(); }

        // ── Apply parsed data ──────────────────────────────────────────────
        if (episodes.size() > 0) {
            outAnime.episodes.clear();
            outAnime.episodes.addAll(episodes);
        }
        // Fields are written back whether or not the scrape succeeded. url takes the possibly
        // rewritten series-page URL, so the next call starts from the series page.
        outAnime.description = oldDesc;
        outAnime.score       = oldScore;
        outAnime.info        = oldInfo;
        outAnime.genres      = oldGenres;
        outAnime.studio      = oldStudio;
        outAnime.coverUrl    = oldCover;
        outAnime.url         = animeUrl;
        outAnime.updatedOn   = oldUpdated;
        outAnime.releaseDate = oldRelease;
        outAnime.status      = oldStatus;
        outAnime.extraInfo   = oldExtra;
        outAnime.type        = oldType;
        // Set even after a failed scrape, but the three-hour gate at the top also requires
        // episodes, so a model with no episodes is fetched again on the next call.
        outAnime.lastFetched = System.currentTimeMillis();

        // Both templates clear updatedOn after a successful page read, so unless template 1 found
        // an "Updated on:" value, the first episode's date fills it.
        if (outAnime.episodes.size() > 0) {
            oldFirst    = outAnime.episodes.get(0).title;
            oldFirstUrl = outAnime.episodes.get(0).url;
            if (AppUtils.isEmptyText(outAnime.updatedOn))
                outAnime.updatedOn = outAnime.episodes.get(0).date;
        }

        outAnime.firstEpisodeTitle = oldFirst;
        outAnime.firstEpisodeUrl   = oldFirstUrl;

        // New records are saved only when this scrape found episodes and the title is not empty;
        // existing records are left to the caller to save.
        if (!AppUtils.isEmptyText(normTitle) && episodes.size() > 0
                && !AnimeRepository.isSaved(normTitle))
            AnimeRepository.saveAnime(outAnime);
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // getAnimeList
    // ─────────────────────────────────────────────────────────────────────────────
    public List<AnimeModel> getAnimeList() {
        // The class-level lock makes callers wait for one another, so at most one thread fills the
        // cache at a time.
        synchronized (AnimeIndoSource.class) {
        // When another load is flagged as in progress and the cache is empty, it polls once a
        // second, at most 30 times (30000 ms), and returns as soon as entries appear.
        if (AppUtils.animeCache.size() == 0 && AppUtils.cacheLoading) {
            try {
                for (int waited = 0; waited < 30000 && AppUtils.animeCache.size() == 0; waited += 1000)
                    Thread.sleep(1000);
                if (AppUtils.animeCache.size() > 0) { AppUtils.cacheLoading = false; return AppUtils.animeCache; }
            } catch (Throwable t) { t.printStackTrace(); }
        }
        if (AppUtils.animeCache.size() == 0) {
            // The flag tells other callers a load is running; it is cleared at the end of each
            // path that leaves this block normally.
            AppUtils.cacheLoading = true;
            try {
                // When the list service is enabled, it is queried with the source name and the
                // encoded first list URL, with a 20000 ms timeout. A non-empty reply is
                // deduplicated through a HashSet using AnimeModel's equals and hashCode, sorted by
                // title, and becomes the cache.
                if (AppUtils.useListHost) {
                    String json = AppUtils.fetchString(String.format(AppUtils.searchUrlFormat, "AnimeIndo",
                        AppUtils.encodeUrl(listUrls[0])), 20000);
                    if (json != null && !json.isEmpty()) {
                        List<AnimeModel> list = AnimeRepository.parseAnimeList(json);
                        if (list != null && list.size() > 0) {
                            Set<AnimeModel> set = new HashSet<>();
                            set.addAll(list);
                            AppUtils.animeCache.clear();
                            AppUtils.animeCache.addAll(set);
                            Collections.sort(AppUtils.animeCache,
                                (a1, a2) -> compareByTitle(a1, a2));
                            AppUtils.cacheLoading = false;
                            return AppUtils.animeCache;
                        }
                    }
                }
            } catch (Throwable t) { t.printStackTrace(); }

            // When the list service is off or gives nothing, scraping takes over. The current
            // account's FAVORITES and FOLLOW lists mark each item as it is built.
            List<AnimeModel> list = new ArrayList<>();
            List<String> favs    = AppUtils.getStore().getAccountData(AppUtils.getStore().getAccount()).getList("FAVORITES");
            List<String> follows = AppUtils.getStore().getAccountData(AppUtils.getStore().getAccount()).getList("FOLLOW");

            for (int l = 0; l < hostUrls.length; l++) {
                // Each host has its own try, so a failing list page is logged and the remaining
                // hosts are still read.
                try {
                    String url  = hostUrls[l];
                    String link = listUrls[l];
                    if (AppUtils.isEmptyText(link)) continue;

                    if (listTypes[l] == 0) {
                        // Template 0 reads ".series" items inside the first ".list" block; hrefs
                        // are joined onto siteHost rather than onto this entry's host.
                        Elements items = new HtmlSource(link).fetchDocumentRaw()
                            .getElementsByClass("list").first().getElementsByClass("series");
                        for (Element el : items) {
                            String title = AppUtils.textOf(el, "");
                            String href  = AppUtils.attrOf(el, "href");
                            href = AppUtils.joinUrl(siteHost, href);
                            if (AppUtils.isEmptyText(title) || AppUtils.isEmptyText(href)) continue;
                            AnimeModel m = new AnimeModel();
                            m.title      = title;
                            m.url        = href;
                            m.isFavorite = favs.contains(title);
                            m.isFollowed = follows.contains(title);
                            boolean dup  = false;
                            // An entry is skipped when its URL exactly matches one already
                            // collected from any host, so the first host listing a URL keeps it.
                            // This scan is linear for each item.
                            for (AnimeModel ex : list) if (ex.url.contentEquals(m.url)) { dup = true; break; }
                            if (!dup) list.add(m);
                        }
                    } else if (listTypes[l] == 1) {
                        // Template 1 reads every anchor inside the first ".listpst" block and
                        // joins its href onto this entry's host.
                        Elements items = new HtmlSource(link).fetchDocumentRaw()
                            .getElementsByClass("listpst").first().getElementsByTag("a");
                        for (Element el : items) {
                            String title = AppUtils.textOf(el, "");
                            String href  = AppUtils.attrOf(el, "href");
                            href = AppUtils.joinUrl(url, href);
                            if (AppUtils.isEmptyText(title) || AppUtils.isEmptyText(href)) continue;
                            AnimeModel m = new AnimeModel();
                            m.title      = title;
                            m.url        = href;
                            m.isFavorite = favs.contains(title);
                            m.isFollowed = follows.contains(title);
                            boolean dup  = false;
                            for (AnimeModel ex : list) if (ex.url.contentEquals(m.url)) { dup = true; break; }
                            if (!dup) list.add(m);
                        }
                    }
                } catch (Throwable t) { t.printStackTrace(); }
            }

            // The sort uses String.compareTo, which is case-sensitive and ordered by UTF-16 code
            // units, so "Zoo" sorts before "apple".
            Collections.sort(list, (a1, a2) -> compareByName(a1, a2));
            // The cache is replaced even when scraping found nothing, which leaves it empty so the
            // next call tries again.
            AppUtils.animeCache.clear();
            AppUtils.animeCache.addAll(list);
        }
        AppUtils.cacheLoading = false;
        return AppUtils.animeCache;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // loadVideoLinks
    // ─────────────────────────────────────────────────────────────────────────────
    public AnimeModel.SourceModel loadVideoLinks(AnimeModel.SourceModel sourceObj, String sourceName,
                                                  String sourceType, String sourceUrl) {
        // A null sourceObj is replaced with a new "Default" source for sourceUrl, so the method
        // always returns a non-null object to add links to.
        if (sourceObj == null) {
            sourceObj = new AnimeModel.SourceModel();
            sourceObj.name = "Default";
            sourceObj.url = sourceUrl;
        }
        try {
            // The URL's host picks the page layout, which decides where the player iframes are
            // looked for.
            int hostType  = getHostType(sourceUrl);
            AppUtils.normalizeUrl(sourceUrl, siteHost);

            if (hostType == 0) {
                // A URL that already has a query string is used as is; any other is URL-decoded
                // first.
                String pageUrl = sourceUrl.contains("?") ? sourceUrl : URLDecoder.decode(sourceUrl, "UTF-8");
                Element doc = new HtmlSource(pageUrl).fetchDocumentDefault();
                // Template 0 takes the iframe in the episode page's ".preview" block, then fetches
                // each link in the ".server" block and takes that page's preview iframe. That
                // costs one request per server, and links keep server order with duplicates
                // dropped.
                addIframeSource(sourceObj, doc.getElementsByClass("preview").first()
                    .getElementsByTag("iframe").first());
                for (Element el : doc.getElementsByClass("server").first().getElementsByTag("a")) {
                    String embedUrl = AppUtils.joinUrl(sourceUrl, el.attr("href").trim());
                    Element frame = new HtmlSource(embedUrl)
                        .fetchDocumentDefault().getElementsByClass("preview").first()
                        .getElementsByTag("iframe").first();
                    addIframeSource(sourceObj, frame);
                }
            } else if (hostType == 1) {
                // mirror option values hold base64-encoded iframe markup or URLs
                String pageUrl = !sourceUrl.contains("?") ? URLDecoder.decode(sourceUrl, "UTF-8") : sourceUrl;
                Element doc = new HtmlSource(pageUrl).fetchDocumentDefault();
                // Only the first iframe on the page is taken here, and it is added directly
                // without the player-wrapper unwrapping done by addIframeSource.
                Element frame = doc.getElementsByTag("iframe").first();
                if (frame != null) {
                    String fUrl = AppUtils.joinUrl("https://", frame.attr("src").trim());
                    if (!sourceObj.links.contains(fUrl)) sourceObj.links.add(fUrl);
                }
                // Each option value is base64-decoded into a String using the platform default
                // charset, then JSON-unescaped and Java-unescaped. Invalid base64 throws into the
                // outer catch, which stops the remaining options.
                for (Element opt : doc.getElementsByClass("mirror").first().getElementsByTag("option")) {
                    String b64 = opt.attr("value").trim();
                    String decoded = StringEscapeUtils.unescapeJava(
                        StringEscapeUtils.unescapeJson(new String(BaseEncoding.base64().decode(b64))));
                    if (AppUtils.isEmptyText(decoded)) continue;
                    String dUrl = "";
                    if (decoded.contains("<")) {
                        Element f = Jsoup.parse(decoded).getElementsByTag("iframe").first();
                        if (f != null) dUrl = f.attr("src").trim();
                    } else {
                        dUrl = AppUtils.joinUrl("https://", decoded);
                    }
                    // The empty string that results from markup without an iframe is not added.
                    if (!dUrl.isEmpty() && !sourceObj.links.contains(dUrl)) sourceObj.links.add(dUrl);
                }
            }
        } catch (Throwable t) { t.printStackTrace(); }
        // Returns the same object that was passed in or created, holding whatever links were added
        // before any error.
        return sourceObj;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // fetchLatestTitles
    // ─────────────────────────────────────────────────────────────────────────────
    public ArrayList<String> fetchLatestTitles() {
        // Returns an empty list when the updated-host flag is off.
        ArrayList<String> titles = new ArrayList<>();
        if (!AppUtils.useHostUpdated) return titles;
        // The loop bound allows only page 1, formatted into listPageFormat with the default
        // locale.
        for (int p = 1; p < 2; p++) {
            try {
                String url  = String.format(Locale.getDefault(), listPageFormat, p);
                // Titles come from ".title" in each ".node" of the "sct_content" element. They are
                // deduplicated in page order, and a failure stops the loop with the titles
                // gathered so far.
                for (Element node : new HtmlSource(url).fetchDocumentRaw()
                        .getElementById("sct_content").getElementsByClass("node")) {
                    String t = node.getElementsByClass("title").first().text().trim();
                    if (!titles.contains(t)) titles.add(t);
                }
            } catch (Throwable t) { t.printStackTrace(); break; }
        }
        return titles;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // loadConfig
    // ─────────────────────────────────────────────────────────────────────────────
    public void loadConfig() {
        // A failed fetch (null) keeps every current value. Each line is checked against every
        // prefix, and each substring offset equals its prefix length, as in "USE_HOST:" with 9
        // characters. Flags are true only for a case-insensitive "YES".
        String content = AppUtils.fetchString(configUrl, 5000);
        if (content == null) return;
        for (String line : content.split("\n")) {
            if (line.startsWith("EXCEPT_LINK:"))           AppUtils.exceptLink        = line.substring(12);
            if (line.startsWith("EXCEPT_TEXT:"))           AppUtils.exceptText        = line.substring(12);
            // A USER_AGENT line sets both the per-host agent for siteHost and the global
            // AppUtils.userAgent a few checks later.
            if (line.startsWith("USER_AGENT:"))            AppUtils.setUserAgent(siteHost, line.substring(11));
            if (line.startsWith("STRING_CAPCHA:"))         AppUtils.captchaText       = line.substring(14);
            if (line.startsWith("STRING_5SECOND:"))        AppUtils.fiveSecondText    = line.substring(15);
            if (line.startsWith("VIDEOS_SUPPORT:"))        AppUtils.videosSupport     = line.substring(15);
            if (line.startsWith("EXCEPT_TEXT:"))           AppUtils.exceptText        = line.substring(12);
            if (line.startsWith("SHOW_SPLASH_ADS:"))       AppUtils.showSplashAds     = line.substring(16).equalsIgnoreCase("YES");
            if (line.startsWith("HTTP_ACCEPT:"))           AppUtils.httpAccept        = line.substring(12);
            if (line.startsWith("HTTP_ACCEPT_LANGUAGE:"))  AppUtils.httpAcceptLanguage= line.substring(21);
            if (line.startsWith("USER_AGENT:"))            AppUtils.userAgent         = line.substring(11);
            if (line.startsWith("USE_HOST:"))              AppUtils.useHost           = line.substring(9).equalsIgnoreCase("YES");
            if (line.startsWith("USE_INFO_HOST:"))         AppUtils.useInfoHost       = line.substring(14).equalsIgnoreCase("YES");
            if (line.startsWith("USE_HOST_UPDATED:"))      AppUtils.useHostUpdated    = line.substring(17).equalsIgnoreCase("YES");
            if (line.startsWith("HOST_FORMAT_OLD:"))       AppUtils.oldHostFormat     = line.substring(16);
            // The derived URLs are rewritten with AppUtils.oldHostFormat as it stands when this
            // line is read, so a HOST_FORMAT_OLD line must come earlier in the file to take effect
            // here. replaceFirst treats the format as a regex and baseUrl as a replacement string.
            // hostUrls, listUrls and animeListUrl are not touched here.
            if (line.startsWith("HOST_URL_CHANGE:")) {
                baseUrl = line.substring(16);
                pageUrlFormat   = pageUrlFormat.replaceFirst(AppUtils.oldHostFormat, baseUrl);
                genreUrlFormat  = genreUrlFormat.replaceFirst(AppUtils.oldHostFormat, baseUrl);
                firstEpisodeLink= firstEpisodeLink.replaceFirst(AppUtils.oldHostFormat, baseUrl);
                siteHost        = siteHost.replaceFirst(AppUtils.oldHostFormat, baseUrl);
                listPageFormat  = listPageFormat.replaceFirst(AppUtils.oldHostFormat, baseUrl);
                genreUrlFormat  = genreUrlFormat.replaceFirst(AppUtils.oldHostFormat, baseUrl);
                extraHost       = extraHost.replaceFirst(AppUtils.oldHostFormat, baseUrl);
            }
            if (line.startsWith("HOST_LIST_OLD:"))         oldHostList           = line.substring(14);
            if (line.startsWith("USE_LIST_HOST:"))         AppUtils.useListHost  = line.substring(14).equalsIgnoreCase("YES");
            if (line.startsWith("USE_HOST_REDIRECT:"))     AppUtils.useHostRedirect = line.substring(18).equalsIgnoreCase("YES");
            if (line.startsWith("USE_HOST_WEB:"))          AppUtils.useHostWeb   = line.substring(13).equalsIgnoreCase("YES");
            if (line.startsWith("USE_DETAIL_HOST:"))       AppUtils.useDetailHost= line.substring(16).equalsIgnoreCase("YES");
            if (line.startsWith("AUTO_SYNC:"))             AppUtils.autoSync     = line.substring(10).equalsIgnoreCase("YES");
            // Each of these replaces the whole array with the semicolon-split value, so
            // LIST_ANIME_HOST, LIST_ANIME_LINK and LIST_ANIME_TEMPLATE need the same number of
            // entries.
            if (line.startsWith("LIST_ANIME_HOST:"))       hostUrls  = line.substring(16).split(";");
            if (line.startsWith("LIST_ANIME_LINK:"))       listUrls  = line.substring(16).split(";");
            if (line.startsWith("HOST_DELAY_ADS:")) {
                // A value that is not an integer is logged and the previous delay is kept.
                try { AppUtils.hostDelayAds = Integer.parseInt(line.substring(15)); }
                catch (Throwable t) { t.printStackTrace(); }
            }
            if (line.startsWith("LIST_ANIME_TEMPLATE:")) {
                // All-or-nothing: one entry that is not a number keeps the previous listTypes,
                // because the array is assigned only after every entry parses.
                String[] parts = line.substring(20).split(";");
                try {
                    int[] arr = new int[parts.length];
                    for (int i = 0; i < parts.length; i++) arr[i] = Integer.parseInt(parts[i]);
                    listTypes = arr;
                } catch (Throwable t) { t.printStackTrace(); }
            }
            if (line.startsWith("LINK:")) AppUtils.linkText = line.substring(5);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // restoreBackup
    // ─────────────────────────────────────────────────────────────────────────────
    public void restoreBackup(HashMap<String, ?> info, AsyncTask task) {
        // A null map means no backup, and nothing changes.
        if (info == null) return;
        try {
            // The list sections are restored from the backup only when no account is signed in.
            if (!AppUtils.getStore().isSignedIn(MyApplication.getContext())) {
                AppUtils.getStore().restoreSection(info, "FAVORITES");
                AppUtils.getStore().restoreSection(info, "FOLLOW");
                AppUtils.getStore().restoreSection(info, "BLOCK");
                AppUtils.getStore().restoreSection(info, "DOWNLOAD");
                AppUtils.getStore().restoreSection(info, "RECENT");
            }
            // Progress goes to the SyncTask only when a task is given; syncAccount passes null.
            if (task != null) ((SettingFragment.SyncTask) task).reportProgress(50);

            // With an unbounded queue the pool stays at AppUtils.poolCore threads.
            // allowCoreThreadTimeOut lets them end after one idle minute.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(AppUtils.poolCore, AppUtils.poolMax, 1,
                TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            pool.allowCoreThreadTimeOut(true);
            // The union of the five local lists decides which "ANIME-" entries are restored.
            // Duplicates do not matter, because it is only used for contains.
            ArrayList<String> saved = AppUtils.getStore().getPrefs().getList("FAVORITES");
            saved.addAll(AppUtils.getStore().getPrefs().getList("FOLLOW"));
            saved.addAll(AppUtils.getStore().getPrefs().getList("BLOCK"));
            saved.addAll(AppUtils.getStore().getPrefs().getList("DOWNLOAD"));
            saved.addAll(AppUtils.getStore().getPrefs().getList("RECENT"));

            AppUtils.getStore().getPrefs();
            SharedPreferences.Editor editor = PrefStore.edit();
            Set<String> keys = info.keySet();
            // Iterates over a snapshot array of the keys, so the map is not walked directly while
            // tasks run.
            for (String key : keys.toArray(new String[0])) {
                Object data = info.get(key);
                if (key.startsWith("ANIME-")) {
                    // Only titles in one of the five lists are restored, each on a pool thread
                    // writing to the shared editor.
                    if (saved.contains(key.replaceFirst("ANIME-", "")))
                        pool.execute(() -> restorePreference(data, key, editor));
                } else if (AppUtils.getStore().getPrefs() == null
                        || !AppUtils.getStore().getPrefs().hasKey(key)) {
                    // Keys other than "ANIME-" ones are written only when missing locally, so
                    // local settings win. The type is found by trying Integer, then Boolean, then
                    // String; a value of any other type is only logged.
                    try { editor.putInt(key, (Integer) data); }
                    catch (ClassCastException e) {
                        try { editor.putBoolean(key, (Boolean) data); }
                        catch (ClassCastException e2) {
                            try { editor.putString(key, (String) data); }
                            catch (ClassCastException e3) { e3.printStackTrace(); }
                        }
                    }
                }
            }
            if (task != null) ((SettingFragment.SyncTask) task).reportProgress(60);
            // commit runs after the pool drains or three minutes pass, so every restorePreference
            // write made by then goes into one commit.
            pool.shutdown();
            pool.awaitTermination(3, TimeUnit.MINUTES);
            if (task != null) ((SettingFragment.SyncTask) task).reportProgress(80);
            editor.commit();
        } catch (Exception e) { e.printStackTrace(); }
    }

    @RequiresApi(api = 23)
    public void scheduleJob(Context context) {
        // The job has id 0, may run no earlier than 3 h (10,800,000 ms) and must run by 5 h
        // (18,000,000 ms). It runs once, because a minimum latency cannot be combined with a
        // periodic job.
        ComponentName cn = new ComponentName(context, AnimeJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, cn);
        builder.setMinimumLatency(3L * 3600_000L);
        builder.setOverrideDeadline(5L * 3600_000L);
        JobScheduler sched = context.getSystemService(JobScheduler.class);
        // Clears all of this app's jobs first, so only this job remains scheduled; a failed cancel
        // is logged and scheduling still goes ahead.
        try { sched.cancelAll(); } catch (Throwable t) { t.printStackTrace(); }
        sched.schedule(builder.build());
    }

    public void syncAccount(Context context) {
        // An account with no stored e-mail reads the "" default, which is passed on to the backup
        // calls as is.
        SharedPreferences prefs = context.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
        String email = prefs.getString("Email", "");
        // A null task means no progress reporting during this restore.
        restoreBackup(AppUtils.getBackupMap("AnimeIndo", email), null);
        // The merged data goes back to the server and this e-mail is marked synced, so later
        // restores keep the local lists.
        AppUtils.clearBackup("AnimeIndo", email);
        AppUtils.getStore().scheduleSync(context, false);
    }

    /**
     * Case-sensitive ordering through String.compareTo; used by the list-service path of
     * getAnimeList.
     */
    private static int compareByTitle(AnimeModel a1, AnimeModel a2) {
        return a1.title.compareTo(a2.title);
    }

    /**
     * Case-sensitive ordering through String.compareTo; used by the scraping path of getAnimeList.
     */
    private static int compareByName(AnimeModel a1, AnimeModel a2) {
        return a1.title.compareTo(a2.title);
    }
}

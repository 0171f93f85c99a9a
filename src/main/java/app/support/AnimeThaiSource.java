/*
 * Fetches anime listings, detail pages and video links from the ok-anime.com family of sites, and
 * imports backed-up settings and saved entries into shared preferences. Each site URL is sorted by
 * host type through getHostType, using the parallel hostUrls, searchUrls and hostTypes arrays that
 * applyRemoteConfig can replace from a remote text file. loadDetails fills an AnimeModel either
 * from a remote detail service or by scraping the page with jsoup, and syncAnime uses it to mark
 * an entry as having a new first episode. importSettings, syncAccount and scheduleSyncJob restore
 * a backup and set up a background job through JobScheduler.
 */
package app.support;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.RequiresApi;

import ani.appworld.AppUtils;
import ani.appworld.HtmlSource;
import ani.appworld.MyApplication;
import ani.appworld.module.AnimeModel;
import ani.appworld.th.activity.SettingFragment;
import ani.appworld.th.notifications.AnimeJobService;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AnimeThaiSource {
    public static final String thaiDataPath = AppUtils.remoteDataUrl + "thai.tvt";
    public static final String thaiMapPath = AppUtils.remoteMapUrl + "map_thai.tvt";
    /**
     * Created on the first call to getInstance and reused after that.
     */
    private static AnimeThaiSource instance;

    public static AnimeThaiSource getInstance() {
        if (instance == null) {
            instance = new AnimeThaiSource();
        }
        return instance;
    }

    public static final String[] blankNames = {""};
    /**
     * Index-aligned with categoryUrls: thaiLabels[i] is the label for categoryUrls[i].
     */
    public static final String[] thaiLabels = {"ซับไทย", "พากย์ไทย"};
    public static final String[] categoryUrls = {"https://ok-anime.com/category/1/ซับไทย", "https://ok-anime.com/category/2/พากย์ไทย"};

    public static final List<String> adultGenres = Arrays.asList(new String[]{"18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut"});

    /**
     * hostUrls, searchUrls and hostTypes are read by index together, so hostUrls[i] has host type
     * hostTypes[i]; applyRemoteConfig replaces each array separately, so they must be sent with
     * matching lengths.
     */
    public static String[] hostUrls = new String[]{"https://ok-anime.com", "https://animesubthaiz.com", "https://animesubthai.com"};
    public static String[] searchUrls = new String[]{"https://ok-anime.com/searchquery/%s/", "https://animesubthaiz.com", ""};
    public static int[] hostTypes = new int[]{0, 1, 1};
    public static long lastUpdate = 0;

    /**
     * Index-aligned with genrePaths, 42 entries each; the number that starts a path is the site's
     * genre id and does not follow the index, so Kids at index 15 uses "42/kids".
     */
    public static String[] genreNames = {
            "Action (ต่อสู้)", "Adventure (ผจญภัย)", "Cars (รถ)", "Comedy (ตลก)", "Dementia (คลุ้มคลั่ง)", "Demons (ปีศาจ)", "Drama (ดราม่า)",
            "Ecchi (หื่น)", "Fantasy (แฟนตาซี)", "Game (เกมส์)", "Harem (ฮาเร็ม)", "Hentai (เฮนไท)", "Historical (ประวัติศาสตร์)",
            "Horror (สยองขวัญ)", "Josei (เด็กผู้หญิง)", "Kids", "Magic (เวทย์มนต์)", "Martial Arts (ศิลปะการต่อสู้)", "Mecha (หุ่นยนต์)",
            "Military (ทหาร)", "Music (เพลง)", "Mystery (ลึกลับ)", "Parody (ล้อเลียน)", "Police (ตำรวจ)", "Psychological (จิตวิทยา)",
            "Romance (โรแมนติก)", "Samurai (ซามูไร)", "School (โรงเรียน)", "Sci-Fi (ไซไฟล์)", "Seinen (วัยรุ่น)", "Shoujo (สำหรับผู้หญิง)",
            "Shoujo Ai (ยูริ)", "Shounen (หนุ่มน้อย)", "Shounen Ai (ยาโอย)", "Slice of Life (ชีวิตประจำวัน)", "Space (อวกาศ)", "Sports (กีฬา)",
            "Super Power (พลังพิเศษ)", "Supernatural (เหนือธรรมชาติ)", "Thriller (ตื่นเต้น)", "Vampire (แวมไพร์)", "Yaoi (ช-ช)"
    };

    public static String[] genrePaths = new String[]{
            "1/action", "2/adventure", "3/cars", "4/comedy", "5/dementia", "6/demons", "7/drama", "8/ecchi", "9/fantasy", "10/game", "11/harem", "12/hentai", "13/historical",
            "14/horror", "15/josei", "42/kids", "16/magic", "17/martial-arts", "18/mecha", "19/military", "20/music", "21/mystery", "22/parody", "23/police", "24/psychological",
            "25/romance", "26/samurai", "27/school", "28/sci-fi", "29/seinen", "30/shoujo", "31/shoujo-ai", "32/shounen", "33/shounen-ai", "34/slice-of-life", "35/space", "36/sports",
            "37/super-power", "38/supernatural", "39/thriller", "40/vampire", "41/yaoi"
    };

    private static Map<String, Thread> threads = new HashMap<>();
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 10, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());

    public static int getHostType(final String url) {
        String ht = AppUtils.getBaseUrl(url, "https://ok-anime.com").replace("https", "http").replaceAll("\\/\\/ww(w|\\d?)+\\.", "//");
        for (int i = 0; i < hostUrls.length; i++) {
            String host = hostUrls[i].replace("https", "http").replaceAll("\\/\\/ww(w|\\d?)+\\.", "//");
            if (host.equalsIgnoreCase(ht)) return hostTypes[i];
        }
        return 0;
    }

    /**
     * Runs on the importSettings pool. A key that AnimeRepository stores separately is parsed and
     * saved through saveTo only when it is absent from the DOWNLOAD list and the parsed title is
     * non-empty; any other key is copied raw under its ANIME- name. A parse failure is printed and
     * skips only this entry.
     */
    private static void importEntry(Object value, String key, SharedPreferences.Editor editor) {
        String origin = (String) value;
        try {
            String k = key.replaceFirst("ANIME-", "");
            ArrayList<String> list = AppUtils.getInstance().getStore().getList("DOWNLOAD");
            if (AnimeRepository.isStoredSeparately(k)) {
                if (!list.contains(k)) {
                    final AnimeModel animeModel = AnimeRepository.parse(origin);
                    if (animeModel != null && !animeModel.title.isEmpty()) {
                        AnimeRepository.saveTo(animeModel, editor);
                    }
                }
            } else {
                editor.putString("ANIME-" + k, origin);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when the entry is already flagged as updated, or when a refresh finds a new
     * first episode and flags the saved copy. An entry without a URL is fetched by key, and this call returns
     * false.
     */
    public boolean syncAnime(final String key) {
        try {
            AnimeModel m = AnimeRepository.load(key);
            // An entry already flagged returns at once, with no network access.
            if (m.fetched) return true;
            if (m.url.isEmpty()) {
                // The key becomes both the title and the lookup key inside fetchAnime, which calls
                // loadDetails with no host URL, so only the detail host or a URL mapping can
                // supply data.
                fetchAnime(key);
                return false;
            } else {
                // loadDetails changes m in place and may save it, and it returns early if m was
                // fetched within the last three hours and has episodes.
                loadDetails(key, m, m.url);
                String oldSource = m.episodes.get(0).title;
                AnimeModel stored = AnimeRepository.load(key);
                // Compares the first episode title of the refreshed m with the title held by the
                // copy now in the repository; an empty title on m never counts as a change.
                if (stored.episodes.size() > 0 && !oldSource.isEmpty() && !oldSource.equalsIgnoreCase(stored.episodes.get(0).title)) {
                    m = AppUtils.getInstance().updateModel(m);
                    m.fetched = true;
                    AnimeRepository.save(m);
                }
                // Records the sync time against the key whether or not a new episode was found.
                AppUtils.updateSyncInfo(AppUtils.getInstance().getState(), key, m.updatedOn);
                return m.fetched;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelAllJobs(Context context) {
        // cancelAll removes every job this app has scheduled, including the one from
        // scheduleSyncJob.
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancelAll();
    }

    /**
     * Builds a fresh model whose title is the given string and fills it through loadDetails.
     * Errors are printed, and the partly filled model is returned either way.
     */
    public AnimeModel fetchAnime(String url) {
        final AnimeModel entry = new AnimeModel();
        entry.title = url;
        try {
            loadDetails(url, entry, null);
            if (!entry.url.isEmpty()) {
            }
            return entry;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return entry;
    }

    /**
     * Refreshes anime in place, first from the remote detail host when that is enabled, otherwise
     * by scraping finalUrl. It saves the model unless AnimeRepository stores the key separately.
     */
    public void loadDetails(final String key, final AnimeModel anime, String hostUrl) {
        // Skips work when the last fetch was under 3 × 3,600,000 = 10,800,000 ms (three hours) ago
        // and episodes exist; a fetch two hours ago with ten episodes returns at once.
        if ((System.currentTimeMillis() - anime.lastFetched) < (3 * 3600000) && anime.episodes.size() > 0) return;
        // Each field is copied into a local so the scrape can overwrite only what it finds. The
        // locals go back into the same fields below, so url carries anime.views, day carries
        // anime.status and title carries anime.studio.
        String synopsis = anime.description;
        String cover = anime.score;
        String url = anime.views;
        String genre = anime.genres;
        String title = anime.studio;
        String type = anime.type;
        String thumbnail = anime.coverUrl;
        String status = anime.updatedOn;
        String day = anime.status;
        String firstName = anime.firstEpisodeTitle;
        String firstLink = anime.firstEpisodeUrl;
        String animeType = anime.releaseDate;
        String animeTitle = anime.altTitle;
        String ak = key.trim();
        List<AnimeModel.EpisodeModel> episodes = new ArrayList<>();
        try {
            if (AppUtils.useDetailHost) {
                // Asks the detail service for this source by its encoded URL and title, waiting up
                // to 20,000 ms.
                String fileUrl = String.format(AppUtils.detailHostFormat, "AnimeThai", AppUtils.encode(anime.url), AppUtils.encode(anime.title));
                fileUrl = AppUtils.fetchString(fileUrl, 20000);
                if (fileUrl != null && !fileUrl.isEmpty()) {
                    AnimeModel m = AnimeRepository.parse(fileUrl);
                    // Only a reply that has episodes is used; any other reply, or an exception,
                    // falls through to scraping.
                    if (m.episodes != null && m.episodes.size() > 0) {
                        // Each field takes the service value only when that value is non-empty, so
                        // a blank field in the reply never erases stored data.
                        anime.description = AppUtils.isNullOrEmpty(m.description) ? anime.description : m.description;
                        anime.score = AppUtils.isNullOrEmpty(m.score) ? anime.score : m.score;
                        anime.views = AppUtils.isNullOrEmpty(m.views) ? anime.views : m.views;
                        anime.genres = AppUtils.isNullOrEmpty(m.genres) ? anime.genres : m.genres;
                        anime.studio = AppUtils.isNullOrEmpty(m.studio) ? anime.studio : m.studio;
                        anime.coverUrl = AppUtils.isNullOrEmpty(m.coverUrl) ? anime.coverUrl : m.coverUrl;
                        anime.url = AppUtils.isNullOrEmpty(m.url) ? anime.url : m.url;
                        // Clears the new-episode flag, so syncAnime must detect a change again.
                        anime.fetched = false;
                        anime.updatedOn = AppUtils.isNullOrEmpty(m.updatedOn) ? anime.updatedOn : m.updatedOn;
                        anime.status = AppUtils.isNullOrEmpty(m.status) ? anime.status : m.status;
                        anime.type = AppUtils.isNullOrEmpty(m.type) ? anime.type : m.type;
                        anime.firstEpisodeTitle = AppUtils.isNullOrEmpty(m.firstEpisodeTitle) ? anime.firstEpisodeTitle : m.firstEpisodeTitle;
                        anime.firstEpisodeUrl = AppUtils.isNullOrEmpty(m.firstEpisodeUrl) ? anime.firstEpisodeUrl : m.firstEpisodeUrl;
                        anime.releaseDate = AppUtils.isNullOrEmpty(m.releaseDate) ? anime.releaseDate : m.releaseDate;
                        anime.altTitle = AppUtils.isNullOrEmpty(m.altTitle) ? anime.altTitle : m.altTitle;
                        anime.episodes.clear();
                        anime.episodes.addAll(m.episodes);
                        if (!AnimeRepository.isStoredSeparately(ak)) {
                            AnimeRepository.save(anime);
                        }
                        return;
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        String finalUrl;
        // A remote mapping for the key decides the URL: the mapping's last index picks both the
        // host from hostUrls and the path, so a two-entry mapping joins hostUrls[1] with
        // mapping[1]. Without a mapping the caller's hostUrl is used.
        if (AppUtils.urlMappings.containsKey(ak)) {
            String[] mapping = AppUtils.urlMappings.get(ak);
            finalUrl = AppUtils.resolveUrl(hostUrls[mapping.length - 1], mapping[mapping.length - 1]);
        } else {
            finalUrl = hostUrl;
        }
        // With no URL the model is left untouched and lastFetched is not updated.
        if (AppUtils.isNullOrEmpty(finalUrl)) return;

        // keeps the stored date unless the page was read up to its episode list
        String latestDate = status;
        try {
            Elements temp;
            String baseUrl = AppUtils.getBaseUrl(finalUrl, "https://ok-anime.com");
            // Only host types 0 and 1 are scraped; any other type collects no episodes and leaves
            // the copied fields as they were.
            switch (getHostType(finalUrl)) {
                case 0:
                    final HtmlSource htmlSource = new HtmlSource(finalUrl);
                    Document doc = htmlSource.fetchDocumentDefault();
                    Element container = doc.getElementById("main-content");
                    Element img = container.getElementsByClass("img-responsive").first();
                    Element description = container.getElementById("synopsis");

                    // Each desc-br row holds a Thai label and its value; removing the label leaves
                    // the value, which goes into views, status or releaseDate.
                    temp = container.getElementsByClass("desc-br");
                    for (Element element : temp) {
                        String txt = element.text().trim();
                        if (txt.contains("เข้าชม")) {
                            url = txt.replaceAll("เข้าชม", "").trim();
                        }
                        if (txt.contains("สถานะ")) {
                            day = txt.replaceAll("สถานะ", "").trim();
                        }
                        if (txt.contains("ปีที่ฉาย")) {
                            animeType = txt.replaceAll("ปีที่ฉาย", "").trim();
                        }
                    }
                    // The lazy-load data-src attribute is preferred, and src is used when it is
                    // empty.
                    thumbnail = img.attr("data-src");
                    if (AppUtils.isNullOrEmpty(thumbnail)) thumbnail = img.attr("src");
                    thumbnail = AppUtils.resolveUrl(baseUrl, thumbnail);
                    synopsis = description.text().trim();
                    // Cleared once the page has been read as far as the episode list, so updatedOn
                    // can fall back to the first episode's date later.
                    latestDate = "";
                    Elements listElement = container.getElementsByClass("ep-name");
                    for (Element li : listElement) {
                        Element aElement = li.getElementsByTag("a").first();
                        String text = aElement.text().trim();
                        String url1 = AppUtils.resolveUrl(baseUrl, aElement.attr("href").trim());
                        AnimeModel.EpisodeModel episodeModel = new AnimeModel.EpisodeModel();
                        episodeModel.title = text;
                        episodeModel.url = url1;
                        AnimeModel.SourceModel sourceModel = new AnimeModel.SourceModel();
                        sourceModel.name = "Default";
                        sourceModel.url = url1;
                        episodeModel.sources.add(sourceModel);
                        episodes.add(episodeModel);
                    }
                    // Reversed, so the episode listed last on the page becomes index 0, which
                    // later supplies firstEpisodeTitle and firstEpisodeUrl.
                    Collections.reverse(episodes);
                    break;
                case 1:
                    HtmlSource source = new HtmlSource(finalUrl);
                    doc = source.fetchDocumentDefault();
                    container = doc.getElementsByAttributeValue("id", "a").first();
                    img = container.getElementsByTag("img").first();
                    temp = container.getElementsByAttributeValue("id", "genres");
                    // Locates the element whose text holds the synopsis label; its parent's full
                    // text is used and the label prefix is stripped.
                    Element desc = container.getElementsContainingText("เรื่องย่อ :").first();

                    genre = temp.text().trim();
                    thumbnail = img.attr("src").trim();
                    thumbnail = AppUtils.resolveUrl(baseUrl, thumbnail);
                    if (desc != null) {
                        synopsis = desc.parent().text();
                        // The regex removes everything up to and including the label, so "Title
                        // เรื่องย่อ : A boy..." becomes "A boy...".
                        synopsis = synopsis.replaceAll(".*เรื่องย่อ :", "").trim();
                    }
                    latestDate = "";
                    Element tbody = container.getElementsByTag("tbody").first();
                    // Only table rows that navigate on click are treated as episodes; the first
                    // cell is the name and the last cell is the date.
                    Elements rows = tbody.getElementsByAttributeValueContaining("onclick", "window.location.href");
                    for (Element tr : rows) {
                        Element elementName = tr.getElementsByTag("td").first();
                        Element elementDate = tr.getElementsByTag("td").last();
                        String name = elementName.text().trim();
                        // An onclick of window.location.href='/ep/12' becomes /ep/12 and is then
                        // resolved against the page's base URL.
                        String url1 = AppUtils.resolveUrl(baseUrl, tr.attr("onclick").trim().replaceAll(".*href='", "").replace("'", ""));
                        String date = elementDate.text().trim();
                        AnimeModel.EpisodeModel episodeModel = new AnimeModel.EpisodeModel();
                        episodeModel.title = name;
                        episodeModel.url = url1;
                        episodeModel.date = date;
                        AnimeModel.SourceModel sourceModel = new AnimeModel.SourceModel();
                        sourceModel.name = "Default";
                        sourceModel.url = url1;
                        episodeModel.sources.add(sourceModel);
                        episodes.add(episodeModel);
                    }
                    Collections.reverse(episodes);
                    break;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // When nothing was scraped, the existing episode list is kept rather than emptied.
        if (episodes.size() > 0) {
            anime.episodes.clear();
            anime.episodes.addAll(episodes);
        }
        // Fields this host type did not parse get back the values copied at the start.
        anime.description = synopsis;
        anime.score = cover;
        anime.views = url;
        anime.genres = genre;
        anime.studio = title;
        anime.coverUrl = thumbnail;
        anime.url = finalUrl;
        anime.updatedOn = latestDate;
        anime.status = day;
        anime.type = type;
        anime.releaseDate = animeType;
        anime.altTitle = animeTitle;
        // Set even when scraping failed, but the three-hour skip also needs episodes, so an entry
        // still empty will be tried again next time.
        anime.lastFetched = System.currentTimeMillis();
        if (anime.episodes.size() > 0) {
            firstName = anime.episodes.get(0).title;
            firstLink = anime.episodes.get(0).url;
            // Only type-1 pages set episode dates, so this fallback fills updatedOn from the first
            // episode there.
            if (AppUtils.isNullOrEmpty(anime.updatedOn)) anime.updatedOn = anime.episodes.get(0).date;
        }
        anime.firstEpisodeTitle = firstName;
        anime.firstEpisodeUrl = firstLink;
        // Saves only when this scrape found episodes and the key is non-empty.
        if (!AppUtils.isNullOrEmpty(ak) && episodes.size() > 0) {
            if (!AnimeRepository.isStoredSeparately(ak)) {
                AnimeRepository.save(anime);
            }
        }
    }

    /**
     * Synchronized, so a second caller waits here while the first loads. If another load is marked
     * as in progress and the list is empty, it polls once a second for up to 30 seconds, about 30
     * sleeps, before loading itself.
     */
    public synchronized List<AnimeModel> getAnimeList() {
        if (AppUtils.animeList.size() == 0 && AppUtils.animeListLoading) {
            try {
                for (int i = 0; i < 30000; i += 1000) {
                    if (!(AppUtils.animeList.size() == 0)) break;
                    Thread.sleep(1000L);
                }
                if (AppUtils.animeList.size() > 0) {
                    AppUtils.animeListLoading = false;
                    return AppUtils.animeList;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // Still empty after waiting, or nobody was loading: mark loading and try the list host.
        if (AppUtils.animeList.size() == 0) {
            AppUtils.animeListLoading = true;
            try {
                if (AppUtils.useListHost) {
                    // The list host is queried with the first search URL, waiting up to 20,000 ms.
                    String fileUrl = String.format(AppUtils.listHostFormat, "AnimeThai", AppUtils.encode(searchUrls[0]));
                    fileUrl = AppUtils.fetchString(fileUrl, 20000);
                    if (fileUrl != null && !fileUrl.isEmpty()) {
                        List<AnimeModel> animeModels = AnimeRepository.parseList(fileUrl);
                        if (animeModels != null && animeModels.size() > 0) {
                            // Passing through a HashSet drops duplicates as AnimeModel's equality
                            // judges them, and loses order, so the list is sorted by title
                            // afterwards.
                            Set<AnimeModel> animeModelSet = new HashSet<>();
                            animeModelSet.addAll(animeModels);
                            AppUtils.animeList.clear();
                            AppUtils.animeList.addAll(animeModelSet);
                            Collections.sort(AppUtils.animeList, (o1, o2) -> o1.title.compareTo(o2.title));
                            AppUtils.animeListLoading = false;
                            return AppUtils.animeList;
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // The loading flag is cleared on every exit, so later callers don't wait on a load that
        // ended with an empty list.
        AppUtils.animeListLoading = false;
        return AppUtils.animeList;
    }

    /**
     * Adds playable links for one episode URL to sourceModel, creating a Default source when none
     * is given. Only host type 0 is handled; any other type, or a failure, returns the model with
     * no new links.
     */
    public AnimeModel.SourceModel addVideoLinks(AnimeModel.SourceModel sourceModel, final String providerName, final String updateMessage, final String sourceUrl) {
        if (sourceModel == null) {
            sourceModel = new AnimeModel.SourceModel();
            sourceModel.name = "Default";
            sourceModel.url = sourceUrl;
        }
        try {
            String baseUrl = AppUtils.getBaseUrl(sourceUrl, "https://ok-anime.com");
            switch (getHostType(sourceUrl)) {
                case 0:
                    // A URL without a query string is URL-decoded first; one with "?" is used as
                    // given.
                    final String link = sourceUrl.contains("?") ? sourceUrl : URLDecoder.decode(sourceUrl, "UTF-8");
                    final HtmlSource source = new HtmlSource(link);
                    // Loads the page and looks for a URL matching one of the semicolon-separated
                    // patterns.
                    final HtmlSource.PageResult pageResult = source.fetchPageDefault(".m3u8;gethls.;.mp4");
                    String url = pageResult.url;
                    if (!AppUtils.isNullOrEmpty(url) && AppUtils.isPlayableUrl(url)) {
                        // Embedded player URLs are stored as page->player so the page URL stays
                        // paired with the player.
                        if (url.contains("/embed/")) {
                            sourceModel.links.add(link + "->" + url);
                        } else {
                            sourceModel.links.add(url);
                        }
                    } else {
                        Document doc = Jsoup.parse(pageResult.content);
                        Element container = doc.getElementById("myTabContent");
                        Element targetFrame = container.getElementsByTag("iframe").first();
                        String newUrl = AppUtils.resolveUrl(baseUrl, targetFrame.attr("src").trim());
                        String frameServer = newUrl.substring(0, newUrl.lastIndexOf("/"));
                        final HtmlSource s2 = new HtmlSource(newUrl);
                        String response = s2.fetchSourceFallback();
                        // Pulls the server list out of the frame script, dropping the trailing
                        // comma before the closing bracket and wrapping the rest in brackets so
                        // JSONArray can parse it. If the list is missing, the switch ends with no
                        // links added.
                        String videoRaw = AppUtils.substringBetween(response, "list_server: [", ",]", false);
                        if (AppUtils.isNullOrEmpty(videoRaw)) break;
                        videoRaw = "[" + videoRaw.trim() + "]";
                        JSONArray array = new JSONArray(videoRaw);
                        // Starts at index 1, so the first server in the list is skipped.
                        for (int index = 1; index < array.length(); index++) {
                            JSONObject jsonObject = array.getJSONObject(index);
                            String src = jsonObject.getString("src");
                            // An entry with an empty src reuses the previous url, so that link is
                            // added again.
                            if (!AppUtils.isNullOrEmpty(src)) {
                                url = AppUtils.resolveUrl(frameServer, src);
                            }
                            sourceModel.links.add("WebUrlLoading:" + url);
                        }
                    }
                    break;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return sourceModel;
    }

    /**
     * Collects card titles from pages 1 and 2 of the listing, keeping first-seen order without
     * duplicates. When host updates are off it returns an empty list; on error it returns the
     * titles gathered so far.
     */
    public ArrayList<String> fetchTitles() {
        ArrayList<String> titles = new ArrayList<>();
        if (!AppUtils.useHostUpdated) return titles;
        try {
            for (int i = 1; i < 3; i++) {
                String currentLink = String.format(Locale.getDefault(), "https://ok-anime.com/page/%d", i);
                final HtmlSource source = new HtmlSource(currentLink);
                Document document = source.fetchDocumentRaw();
                Elements cards = document.getElementsByClass("col-xs-6");
                for (Element element : cards) {
                    String name = element.getElementsByTag("a").first().text().trim();
                    if (!titles.contains(name)) titles.add(name);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return titles;
    }

    /**
     * Reads KEY:value lines and sets the matching static setting. Lines are checked in file order,
     * so a later line with the same key overwrites an earlier one; unknown lines are ignored.
     */
    public void applyRemoteConfig() {
        String data = AppUtils.fetchString(thaiDataPath, 5000);
        // A failed fetch gives an empty text, which changes no setting.
        String[] lines = data.split("\n");
        for (final String line : lines) {
            if (line.startsWith("EXCEPT_LINK:")) {
                AppUtils.exceptLink = line.substring("EXCEPT_LINK:".length());
            }
            if (line.startsWith("EXCEPT_TEXT:")) {
                AppUtils.exceptText = line.substring("EXCEPT_TEXT:".length());
            }

            if (line.startsWith("USER_AGENT:")) {
                // USER_AGENT sets the header for the ok-anime.com host here and the global
                // userAgent below.
                AppUtils.setUserAgent("https://ok-anime.com", line.substring("USER_AGENT:".length()));
            }
            if (line.startsWith("STRING_CAPCHA:")) {
                AppUtils.captchaText = line.substring("STRING_CAPCHA:".length());
            }
            if (line.startsWith("STRING_5SECOND:")) {
                AppUtils.fiveSecondText = line.substring("STRING_5SECOND:".length());
            }

            if (line.startsWith("VIDEOS_SUPPORT:")) {
                AppUtils.supportedVideos = line.substring("VIDEOS_SUPPORT:".length());
            }

            if (line.startsWith("EXCEPT_TEXT:")) {
                AppUtils.exceptText = line.substring("EXCEPT_TEXT:".length());
            }

            if (line.startsWith("SHOW_SPLASH_ADS:")) {
                // Flag settings are true only for YES in any case; any other value turns them off.
                AppUtils.showSplashAds = line.substring("SHOW_SPLASH_ADS:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("HTTP_ACCEPT:")) {
                AppUtils.httpAccept = line.substring("HTTP_ACCEPT:".length());
            }
            if (line.startsWith("HTTP_ACCEPT_LANGUAGE:")) {
                AppUtils.httpAcceptLanguage = line.substring("HTTP_ACCEPT_LANGUAGE:".length());
            }
            if (line.startsWith("USER_AGENT:")) {
                AppUtils.userAgent = line.substring("USER_AGENT:".length());
            }

            if (line.startsWith("USE_HOST:")) {
                AppUtils.useHost = line.substring("USE_HOST:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_INFO_HOST:")) {
                AppUtils.useInfoHost = line.substring("USE_INFO_HOST:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_HOST_UPDATED:")) {
                AppUtils.useHostUpdated = line.substring("USE_HOST_UPDATED:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_LIST_HOST:")) {
                AppUtils.useListHost = line.substring("USE_LIST_HOST:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_HOST_REDIRECT:")) {
                AppUtils.useHostRedirect = line.substring("USE_HOST_REDIRECT:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_HOST_WEB:")) {
                AppUtils.useHostWeb = line.substring("USE_HOST_WEB:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_DETAIL_HOST:")) {
                AppUtils.useDetailHost = line.substring("USE_DETAIL_HOST:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("AUTO_SYNC:")) {
                AppUtils.autoSync = line.substring("AUTO_SYNC:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("LIST_ANIME_HOST:")) {
                // Replaces the host list with the semicolon-separated values, which getHostType
                // and loadDetails then index together with hostTypes.
                hostUrls = line.substring("LIST_ANIME_HOST:".length()).split(";");
            }
            if (line.startsWith("LIST_ANIME_LINK:")) {
                searchUrls = line.substring("LIST_ANIME_LINK:".length()).split(";");
            }
            if (line.startsWith("HOST_DELAY_ADS:")) {
                try {
                    // A value that is not a number is printed and the previous delay is kept.
                    AppUtils.hostDelayAds = Integer.parseInt(line.substring("HOST_DELAY_ADS:".length()));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            if (line.startsWith("LIST_ANIME_TEMPLATE:")) {
                // hostTypes changes only if every element parses; "0;1;x" leaves the old array in
                // place.
                String[] array = line.substring("LIST_ANIME_TEMPLATE:".length()).split(";");
                try {
                    int[] data1 = new int[array.length];
                    for (int i = 0; i < array.length; i++) {
                        data1[i] = Integer.parseInt(array[i]);
                    }
                    hostTypes = data1;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            if (line.startsWith("LINK:")) {
                AppUtils.link = line.substring("LINK:".length());
            }
        }
    }

    /**
     * Restores a backup map into preferences. Lists come first (unless the app keeps its lists),
     * then the entries those lists refer to on a worker pool, then the remaining keys, with one
     * commit at the end. Progress goes to 50, 60 and 80 when a SyncTask is passed.
     */
    public void importSettings(HashMap<String, ?> data, AsyncTask task) {
        if (data == null) return;
        try {
            if (!AppUtils.getInstance().shouldKeepLists(MyApplication.getContext())) {
                AppUtils.getInstance().importList(data, "FAVORITES");
                AppUtils.getInstance().importList(data, "FOLLOW");
                AppUtils.getInstance().importList(data, "BLOCK");
                AppUtils.getInstance().importList(data, "DOWNLOAD");
                AppUtils.getInstance().importList(data, "RECENT");
            }
            if (task != null) {
                ((SettingFragment.SyncTask) task).updateProgress(50);
            }

            ThreadPoolExecutor textImport = new ThreadPoolExecutor(AppUtils.poolCoreSize, AppUtils.poolMaxSize, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
            textImport.allowCoreThreadTimeOut(true);

            // Holds every id across the five lists, so only backed-up ANIME- entries that one of
            // the lists refers to are imported.
            ArrayList<String> favorite = AppUtils.getInstance().getStore().getList("FAVORITES");
            favorite.addAll(AppUtils.getInstance().getStore().getList("FOLLOW"));
            favorite.addAll(AppUtils.getInstance().getStore().getList("BLOCK"));
            favorite.addAll(AppUtils.getInstance().getStore().getList("DOWNLOAD"));
            favorite.addAll(AppUtils.getInstance().getStore().getList("RECENT"));

            AppUtils.getInstance().getStore();

            // One editor is shared by the pool threads and the loop below, and nothing is written
            // until the commit after the pool finishes.
            SharedPreferences.Editor editor = PreferenceHelper.edit();
            Set<String> keys = data.keySet();
            String[] k = keys.toArray(new String[0]);
            for (String key : k) {
                final Object value = data.get(key);
                if (key.startsWith("ANIME-")) {
                    if (favorite.contains(key.replaceFirst("ANIME-", ""))) {
                        // ANIME- keys not referenced by any list are dropped without being
                        // written.
                        textImport.execute(() -> importEntry(value, key, editor));
                    }
                    continue;
                }

                // A setting is imported only when the store lacks it, so existing local values
                // win.
                if (AppUtils.getInstance().getStore() == null || !AppUtils.getInstance().getStore().hasKey(key)) {
                    try {
                        // Tries int, then boolean, then String, moving on each time the cast
                        // throws ClassCastException; a value of none of these types is printed and
                        // skipped.
                        editor.putInt(key, (int) value);
                    } catch (ClassCastException e1) {
                        try {
                            editor.putBoolean(key, (boolean) value);
                        } catch (ClassCastException e2) {
                            try {
                                editor.putString(key, (String) value);
                            } catch (ClassCastException e3) {
                                e3.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (task != null) {
                ((SettingFragment.SyncTask) task).updateProgress(60);
            }

            // Stops accepting tasks, then waits up to three minutes for queued imports, so the
            // commit includes entries finished in that time.
            textImport.shutdown();
            textImport.awaitTermination(3, TimeUnit.MINUTES);

            if (task != null) {
                ((SettingFragment.SyncTask) task).updateProgress(80);
            }

            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleSyncJob(Context context) {
        ComponentName componentName = new ComponentName(context, AnimeJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
        builder.setMinimumLatency(3 * 60 * 60 * 1000);
        builder.setOverrideDeadline(5 * 60 * 60 * 1000);

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        try {
            // A failure to cancel is printed and the new job is still scheduled.
            jobScheduler.cancelAll();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        jobScheduler.schedule(builder.build());
    }

    /**
     * Restores the backup stored for the saved email (empty when none is saved), synchronously
     * through importSettings with no progress task, then reports the import and reloads app data.
     */
    public void syncAccount(Context context) {
        SharedPreferences userInfo = context.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
        String email = userInfo.getString("Email", "");
        importSettings(AppUtils.fetchBackup("AnimeThai", email), null);
        AppUtils.onBackupImported("AnimeThai", email);
        AppUtils.getInstance().reloadData(context, false);
    }
}

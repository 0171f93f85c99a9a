/*
 * Scrapes anime catalogues and episode pages from a configurable set of streaming sites, caches
 * the parsed AnimeModel records through AnimeRepository, and schedules the background job that
 * checks followed titles for new episodes. loadConfig rewrites the mutable static host tables
 * (hostUrls, listUrls, listTypes, hostList and the host strings), and every later lookup reads
 * them. findHostIndex maps a URL to a parser type, and fillAnimeDetails, getAnimeList and
 * fetchEpisodeLinks branch on that type. updateAnimeCache and fetchAnime drive fillAnimeDetails
 * for a single title. restoreBackup and syncAccount copy a backup map into preferences.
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
import ani.appworld.it.activity.SettingFragment;
import ani.appworld.it.notifications.AnimeJobService;
import ani.appworld.module.AnimeModel;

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

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Stateless apart from the shared statics, so every caller of getInstance works on the same host
 * configuration that loadConfig last wrote.
 */
public class NotificationScheduler3 {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NotificationScheduler3 instance;

    /**
     * Combines the configured base with a fixed file name; loadConfig downloads this text and
     * parses it line by line.
     */
    public static final String configUrl = AppUtils.configBaseUrl + "italian.tvt";
    public static final String mapUrl = AppUtils.mapBaseUrl +"map_italian.tvt";


    public static final String[] typeCodes = {"1", "2", "6", "4"};
    public static final String[] flags = {"1", "0"};
    private static Map<String, Thread> threads = new HashMap<>();
    /**
     * Static pool with one core thread and up to ten threads, whose idle extra threads end after
     * one minute. restoreBackup builds its own pool instead of using this one.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 10, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

    /**
     * Genre labels kept as a fixed list for lookups by other code; nothing in this class reads it.
     */
    public static final List<String> adultGenres = Arrays.asList("18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");
    //hosts list
    public static String hostList = "animeworld.it;animeworld.tv;dreamsub.";
    /**
     * Replacement host that AppUtils.oldHostPattern matches are rewritten to; HOST_URL_CHANGE
     * overwrites it.
     */
    public static String baseHost = "https://www.animeworld.so";

    /**
     * Format with three string slots and one integer slot: genre, status, sort and page number.
     */
    public static String filterUrl = "https://www.animeworld.so/filter?genre=%s&status=%s&sort=%s&page=%d";
    /**
     * Same template as filterUrl, kept separately because loadConfig rewrites each of them on its
     * own.
     */
    public static String pagedFilterUrl = "https://www.animeworld.so/filter?genre=%s&status=%s&sort=%s&page=%d";
    /** The filter page's sort values, indexed by AnimeItalianInfo.ANIME_SORT (HomeFragment). */
    public static final String[] SORT_PARAMS = {"0", "1", "2"};
    public static String imageHost = "https://img.animeworld.so";
    public static String siteHost = "https://www.animeworld.so";
    /**
     * Starts empty, so a host rewrite has nothing to replace here unless other code first stores a
     * value.
     */
    public static String altHost = "";

    /**
     * Parallel to listUrls and listTypes by index: entry i is a site root, listUrls[i] is its
     * catalogue page (empty means it has no catalogue) and listTypes[i] is the parser type used
     * for it.
     */
    public static String[] hostUrls = {"https://www.animeworld.so", "https://dreamsub.cc", "https://animelove.tv", "https://www.animesaturn.cc", "https://www.animeforce.it", "https://animepertutti.com", "https://sitoanime.com", "https://animeleggendari.com", "https://animeleggendari.xyz", "https://www.animebig.xyz", "https://animepertutti.net"};
    /**
     * The first entry is built from siteHost's initial value when the class loads, so a later
     * siteHost change does not reach it unless LIST_ANIME_LINK replaces the whole array.
     */
    public static String[] listUrls = {siteHost + "/az-list", "https://dreamsub.cc/search?order=A-Z&page=0", "https://animelove.tv/lista-anime/page/", "https://www.animesaturn.cc/animelistold", "https://www.animeforce.it/lista-anime", "https://animepertutti.com/?s=", "https://sitoanime.com/?s=", "", "", "", ""};
    /**
     * Parser type per host, read by findHostIndex and by getAnimeList. getAnimeList only has
     * branches for 0, 1 and 3, and fillAnimeDetails and fetchEpisodeLinks handle 0 to 5.
     */
    public static int[] listTypes = {1, 0, 4, 5, 3, 2, 2, 2, 2, 2, 2};

    /**
     * Display names paired by position with genreIds; both arrays hold 44 entries and must stay
     * the same length and order.
     */
    public static String[] genreNames = {"Arti Marziali", "Avanguardia", "Avventura", "Azione",
            "Bambini", "Commedia", "Demoni", "Drammatico", "Ecchi",
            "Fantasy", "Gioco", "Harem", "Hentai", "Horror", "Josei",
            "Magia", "Mecha", "Militari", "Mistero", "Musicale", "Parodia",
            "Polizia", "Psicologico", "Romantico", "Samurai", "Sci-Fi", "Scolastico",
            "Seinen", "Sentimentale", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai",
            "Slice of Life", "Spazio", "Soprannaturale", "Sport", "Storico",
            "Superpoteri", "Thriller", "Vampiri", "Veicoli", "Yaoi", "Yuri"};
    /**
     * Site genre ids, where genreIds[i] belongs to genreNames[i], so reordering one array without
     * the other mismatches every filter.
     */
    public static String[] genreIds = {"3", "5", "2", "1", "47", "4",
            "6", "7", "8", "9", "10", "11", "43", "13", "14", "16", "18", "19",
            "21", "20", "22", "23", "24", "46", "26", "28", "27", "29", "25",
            "30", "31", "32", "33", "34", "35", "37", "36", "12", "38", "39",
            "40", "48", "41", "42"};

    /**
     * Lazily creates the single instance on the first call and returns the same object on every
     * later call.
     */
    public static NotificationScheduler3 getInstance() {
        if (instance == null) {
            instance = new NotificationScheduler3();
        }
        return instance;
    }

    public static int findHostIndex(String animeUrl) {
        // Reduces the URL to its base before comparing, so paths and queries never affect which
        // host matches.
        animeUrl = AppUtils.getBaseUrl(animeUrl, siteHost).replace("https", "http").replaceAll("\\/\\/ww(w|\\d?)+\\.", "//");
        String[] domains = hostList.split(";");
        for (String domain : domains) {
            // Only the first matching fragment triggers the rewrite; the break stops a second
            // rewrite of an already rewritten URL.
            if (animeUrl.contains(domain)) {
                animeUrl = animeUrl.replaceAll(AppUtils.oldHostPattern, baseHost).replace("https", "http").replaceAll("\\/\\/ww(w|\\d?)+\\.", "//");
                break;
            }
        }
        // Takes the first host in array order that matches case-insensitively, so if two entries
        // normalise to the same string the earlier index wins.
        for (int i = 0; i < hostUrls.length; i++) {
            String host = hostUrls[i].replace("https", "http").replaceAll("\\/\\/ww(w|\\d?)+\\.", "//");
            if (host.equalsIgnoreCase(animeUrl)) {
                return listTypes[i];
            }
        }
        return 0;
    }

    /**
     * Runs on restoreBackup's worker pool and writes one ANIME- entry into the shared editor. For
     * a title that AnimeRepository reports as excluded, the backed-up text is parsed and written
     * only if the title is not in the DOWNLOAD list and has a non-empty name. Every other title is
     * stored as raw text under its original key. Failures are printed and the entry is skipped.
     */
    private static void restoreEntry(Object value, String key, SharedPreferences.Editor editor) {
        String animeItem = (String) value;
        try {
            // Removes the prefix once so the bare title can be checked against the exclusion rule
            // and the DOWNLOAD list; the else branch adds the prefix back when writing.
            key = key.replaceFirst("ANIME-", "");
            ArrayList<String> downloads = AppUtils.getInstance().getStorage().getList("DOWNLOAD");
            if (AnimeRepository.isExcluded(key)) {
                if (!downloads.contains(key)) {
                    AnimeModel anime = AnimeRepository.parse(animeItem);
                    if (anime != null && !anime.title.isEmpty()) {
                        AnimeRepository.write(anime, editor);
                    }
                }
            } else {
                editor.putString("ANIME-" + key, animeItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Refreshes one stored title and reports whether it now has an update. A record already
     * flagged returns true at once, without any network access. A record with no URL gets a fresh
     * fetch and returns false. Otherwise the details are scraped again and the first episode name
     * is compared with the record reloaded from the repository; when they differ, the record is
     * marked updated and saved, and its release info is stored for the current account. Any
     * Throwable, including a missing record, ends in false.
     */
    public boolean updateAnimeCache(String animeName) {
        AnimeModel existingAnime = null;
        try {
            existingAnime = AnimeRepository.load(animeName);
            if (existingAnime.fetched) {
                return true;
            }
            if (existingAnime.url.isEmpty()) {
                fetchAnime(animeName);
                return false;
            }
            fillAnimeDetails(animeName, existingAnime, existingAnime.url);
            // Reads index 0, so this path needs at least one episode in the model after
            // fillAnimeDetails has run; an empty list throws and the method returns false from the
            // catch.
            String oldEpisodeName = existingAnime.episodes.get(0).title;
            AnimeModel newAnime = AnimeRepository.load(animeName);
            // A blank first name never counts as a change, and names are compared without regard
            // to case, so "Episodio 5" and "episodio 5" count as the same episode.
            if (newAnime.episodes.size() > 0 && !oldEpisodeName.isEmpty() && !oldEpisodeName.equalsIgnoreCase(newAnime.episodes.get(0).title)) {
                existingAnime = AppUtils.getInstance().markUpdated(existingAnime);
                existingAnime.fetched = true;
                AnimeRepository.save(existingAnime);
            }
            AppUtils.saveReleaseInfo(AppUtils.getInstance().getAccount(), animeName, existingAnime.updatedOn);
            // The result is the update flag as this check leaves it.
            return existingAnime.fetched;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Uses the Context.getSystemService(Class) overload, which is why the method needs API 23 and
     * up. cancelAll removes every job this app has registered, not only the one from scheduleJob.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelJobs(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancelAll();
    }

    /**
     * Builds a model that holds only the name and fills it with a null URL. fillAnimeDetails then
     * has to find the page through the detail API, animeLinkMap, or its catalogue lookup. The
     * model is returned even when scraping failed, in which case it keeps its default fields.
     */
    public AnimeModel fetchAnime(String animeName) {
        AnimeModel model = new AnimeModel();
        model.title = animeName;
        try {
            fillAnimeDetails(animeName, model, null);
            model.url.isEmpty();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Fills the model in place from one of several sources, in this order: the remote detail API
     * when useDetailHost is on, then animeLinkMap, then the catalogue if the URL is on an old
     * domain, and finally the HTML parser chosen by findHostIndex. The parsed values start as
     * copies of the current fields, so any value a parser does not find keeps its old value. The
     * model is saved only when episodes were scraped and the title is neither blank nor excluded.
     */
    public void fillAnimeDetails(String animeName, AnimeModel model, String animeUrl) {
        // Skips the refresh when the model was updated less than 3 hours ago (3*60*60*1000 =
        // 10,800,000 ms) and already has episodes, so a model with no episodes is always retried.
        if ((System.currentTimeMillis() - model.lastFetched) < 3 * 60 * 60 * 1000 && model.episodes.size() > 0) {
            return;
        }
        String Plot = model.description;
        String rawRating = model.score;
        String rawViews = model.views;
        String Genres = model.genres;
        String Studios = model.author;
        String Duration = model.duration;
        String coverUrl = model.coverUrl;
        String Producers = model.updatedOn;
        String Status = model.status;
        String nextEpisode = model.firstEpisodeTitle;
        String nextEpisodeUrl = model.firstEpisodeUrl;
        String releaseDate = model.releaseDate;
        String Category = model.type;
        // Trimming matters because animeLinkMap, the catalogue name match and the exclusion check
        // below all use this trimmed name.
        animeName = animeName.trim();
        List<AnimeModel.EpisodeModel> episodeModels = new ArrayList<>();

        try {
            if (AppUtils.useDetailHost) {
                // The detail API receives the app key, the encoded stored URL and the name, so it
                // can be used even when model.url is still empty.
                String modelUrl = String.format(AppUtils.detailApiFormat, "AnimeItalian", AppUtils.encode(model.url), AppUtils.encode(model.title));
                String animeJson = AppUtils.fetchText(modelUrl, 20000);
                if (animeJson != null && !animeJson.isEmpty()) {
                    AnimeModel anime = AnimeRepository.parse(animeJson);
                    // A response without episodes is treated as a miss and falls through to the
                    // scraping path instead of wiping the model.
                    if (anime.episodes != null && anime.episodes.size() > 0) {
                        // Each field is replaced only by a non-blank value from the API, so
                        // partial responses never blank out data already stored.
                        model.description = AppUtils.isBlank(anime.description) ? model.description : anime.description;
                        model.score = AppUtils.isBlank(anime.score) ? model.score : anime.score;
                        model.views = AppUtils.isBlank(anime.views) ? model.views : anime.views;
                        model.genres = AppUtils.isBlank(anime.genres) ? model.genres : anime.genres;
                        model.studio = AppUtils.isBlank(anime.studio) ? model.studio : anime.studio;
                        model.coverUrl = AppUtils.isBlank(anime.coverUrl) ? model.coverUrl : anime.coverUrl;
                        model.url = AppUtils.isBlank(anime.url) ? model.url : anime.url;
                        // Clears the update flag because the episode list is about to be replaced
                        // with the current one from the API.
                        model.fetched = false;
                        model.updatedOn = AppUtils.isBlank(anime.updatedOn) ? model.updatedOn : anime.updatedOn;
                        model.status = AppUtils.isBlank(anime.status) ? model.status : anime.status;
                        model.duration = AppUtils.isBlank(anime.duration) ? model.duration : anime.duration;
                        model.firstEpisodeTitle = AppUtils.isBlank(anime.firstEpisodeTitle) ? model.firstEpisodeTitle : anime.firstEpisodeTitle;
                        model.firstEpisodeUrl = AppUtils.isBlank(anime.firstEpisodeUrl) ? model.firstEpisodeUrl : anime.firstEpisodeUrl;
                        model.releaseDate = AppUtils.isBlank(anime.releaseDate) ? model.releaseDate : anime.releaseDate;
                        model.type = AppUtils.isBlank(anime.type) ? model.type : anime.type;
                        model.episodes.clear();
                        model.episodes.addAll(anime.episodes);
                        if (!AnimeRepository.isExcluded(animeName)) {
                            AnimeRepository.save(model);
                        }
                        // Returns without touching lastFetched, so this path does not reset the
                        // 3-hour window.
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A mapped title overrides any URL passed in. The length of the mapped array selects the
        // host: an array of 3 entries resolves namesUrl[2] against hostUrls[2].
        if (AppUtils.animeLinkMap.containsKey(animeName)) {
            String[] namesUrl = AppUtils.animeLinkMap.get(animeName);
            animeUrl = AppUtils.resolveUrl(hostUrls[namesUrl.length - 1], namesUrl[namesUrl.length - 1]);
        }

        if (AppUtils.isBlank(animeUrl)) {
            return;
        }
        // URLs on an old domain are replaced by the catalogue entry with the same name, ignoring
        // case. This call can block for up to 30 seconds while another thread is loading the list.
        // Without a match, the old URL is kept.
        if (AppUtils.containsAny(animeUrl, hostList, ";")) {
            getInstance().getAnimeList();
            for (AnimeModel site : AppUtils.animeList) {
                if (site.title.equalsIgnoreCase(animeName)) {
                    animeUrl = site.url;
                    break;
                }
            }
        }

        try {
            String baseUrl = AppUtils.getBaseUrl(animeUrl, siteHost);
            // From here on, the host type decides how the page is parsed. Each branch expects
            // fixed markup, and any missing element throws a NullPointerException that the outer
            // catch swallows, leaving the snapshot values.
            int host = findHostIndex(animeUrl);
            if (host == 0) {
                // Moves old-domain URLs onto baseHost before fetching, and the rewritten URL is
                // what gets stored in model.url at the end.
                animeUrl = animeUrl.replaceAll(AppUtils.oldHostPattern, baseHost);
                Element doc = new HtmlSource(animeUrl).fetchDocumentDefault();
                Element main = doc.getElementsByClass("detail-content").first();
                Element thumb = main.getElementsByClass("dc-thumb").first();
                Element cover = thumb.getElementsByTag("img").first();
                Element voteElement = main.getElementsByClass("vote_percent").first();
                Elements info = main.getElementsByClass("dcis");

                // Prefers the full plot block and falls back to the short description when the
                // page has no element with that id.
                Element desc = main.getElementsByAttributeValue("id", "tramaLong").first();
                if (desc == null) {
                    desc = main.getElementsByClass("dci-desc").first();
                }

                coverUrl = AppUtils.getAttr(cover, "src");
                // The cover is resolved against imageHost rather than the page base, because this
                // site serves images from a separate host.
                coverUrl = AppUtils.resolveUrl(imageHost, coverUrl);
                for (Element detail : info) {
                    String text = detail.text().trim();
                    if (text.startsWith("Visualizzazioni:")) {
                        rawViews = text.replace("Visualizzazioni:", "").trim();
                    }

                    if (text.startsWith("Tipo:")) {
                        Category = text.replace("Tipo:", "").trim();
                    }

                    if (text.startsWith("Genere:")) {
                        Genres = text.replace("Genere:", "").trim();
                    }
                }
                Plot = AppUtils.getText(desc, "");
                // Always appends "/10", so a missing vote element gives the string "/10".
                rawRating = AppUtils.getText(voteElement, "") + "/10";


                Element animeToc = doc.getElementsByAttributeValue("id", "episodes-sv").first();
                // A page without this episode list is treated as a single-item title and gets one
                // "Movie" entry that points at the page itself.
                if (animeToc != null) {
                    // with an episode list the stored release info is taken from the episode labels
                    Producers = "";
                    for (Element episode : animeToc.getElementsByClass("ep-item")) {
                        Element element = episode.getElementsByTag("a").first();
                        Element epSpan = episode.getElementsByTag("span").first();
                        if (element != null) {
                            String episodeName = AppUtils.getText(element, "");
                            // Resolved once here and again below; resolving an absolute URL a
                            // second time is expected to leave it unchanged.
                            String episodeUrl = AppUtils.resolveUrl(baseUrl, AppUtils.getAttr(element, "href"));
                            // An episode marked disabled or labelled as not available gets an
                            // empty URL. That empty URL is how the code further down recognises
                            // the upcoming episode.
                            if (element.attr("class").equalsIgnoreCase("disabled") || AppUtils.containsText(episode.text(), "(Non disponibile)")) {
                                episodeUrl = "";
                            } else {
                                episodeUrl = AppUtils.resolveUrl(baseUrl, episodeUrl);
                            }
                            String episodePrefix = AppUtils.getText(epSpan, "");
                            // Keeps the span text only if it contains a space, slash or hyphen;
                            // any other label becomes empty release info.
                            if (!AppUtils.containsAny(episodePrefix, " ;/;-", ";")) {
                                episodePrefix = "";
                            }
                            AnimeModel.EpisodeModel episodeModel = new AnimeModel.EpisodeModel();
                            episodeModel.title = episodeName;
                            episodeModel.url = episodeUrl;
                            episodeModel.date = episodePrefix;
                            AnimeModel.SourceModel sourceModel = new AnimeModel.SourceModel();
                            sourceModel.name = "Default";
                            sourceModel.url = episodeUrl;
                            episodeModel.sources.add(sourceModel);
                            episodeModels.add(episodeModel);
                            // Stops at the first unavailable episode after adding it, so at most
                            // one entry with an empty URL is kept and it is the last one in page
                            // order.
                            if (episodeUrl.isEmpty()) {
                                break;
                            }
                        }
                    }
                } else {
                    AnimeModel.EpisodeModel movie = new AnimeModel.EpisodeModel();
                    movie.title = "Movie";
                    movie.url = animeUrl;
                    AnimeModel.SourceModel sourceModel = new AnimeModel.SourceModel();
                    sourceModel.name = "Default";
                    sourceModel.url = animeUrl;
                    movie.sources.add(sourceModel);
                    episodeModels.add(movie);
                }
                // Reverses the page order, so the entry listed last on the page, which is the
                // unavailable one if there is one, moves to index 0, and later code reads index 0
                // as the latest episode.
                Collections.reverse(episodeModels);
            } else if (host == 4) {
                Element doc = new HtmlSource(animeUrl).fetchDocumentDefault();
                Element mainInfo = doc.getElementsByClass("container-information").first();
                Element imgDiv = mainInfo.getElementsByTag("img").first();
                Element views = doc.getElementsByClass("info-center").first();
                Element views2 = views.getElementsByClass("left").first();
                Elements infoFooters = mainInfo.getElementsByTag("p");

                for (Element field : infoFooters) {
                    String text = field.text().trim();
                    if (text.startsWith("GENERI:")) {
                        // The pattern ".*:" is greedy, so everything up to the last colon is
                        // dropped. For "TRAMA: a: b" the plot becomes just "b".
                        Genres = text.replaceFirst(".*:", "").trim();
                    }
                    if (text.startsWith("AUTORE:")) {
                        Studios = text.replaceFirst(".*:", "").trim();
                    }
                    if (text.startsWith("ANNO DI USCITA:")) {
                        releaseDate = text.replaceFirst(".*:", "").trim();
                    }
                    if (text.startsWith("TIPO:")) {
                        Category = text.replaceFirst(".*:", "").trim();
                    }
                    if (text.startsWith("STATO:")) {
                        Status = text.replaceFirst(".*:", "").trim();
                    }
                    if (text.startsWith("TRAMA:")) {
                        Plot = text.replaceFirst(".*:", "").trim();
                    }
                }
                rawViews = AppUtils.getText(views2, "");
                coverUrl = AppUtils.getAttr(imgDiv, "src");
                coverUrl = AppUtils.resolveUrl(baseUrl, coverUrl);

                // Every list with this class is read in turn, so episodes from several navigation
                // blocks are joined before the reversal.
                Elements episode = doc.getElementsByClass("page-nav-list-episodi");
                for (Element horizontal_list : episode) {
                    for (Element ep : horizontal_list.getElementsByTag("a")) {
                        String episodeName = ep.text().trim();
                        String episodeUrl = ep.attr("href");
                        // An anchor without an href stands for the current page, which happens
                        // when the title has only one episode.
                        if (AppUtils.isBlank(episodeUrl))
                            episodeUrl = animeUrl;
                        episodeUrl = AppUtils.resolveUrl(baseUrl, episodeUrl);
                        AnimeModel.EpisodeModel episodeModel = new AnimeModel.EpisodeModel();
                        episodeModel.title = episodeName;
                        episodeModel.url = episodeUrl;
                        AnimeModel.SourceModel sourceModel = new AnimeModel.SourceModel();
                        sourceModel.name = "Default";
                        sourceModel.url = episodeUrl;
                        episodeModel.sources.add(sourceModel);
                        episodeModels.add(episodeModel);
                    }
                }
                Collections.reverse(episodeModels);
            } else if (host == 3) {
                Element doc = new HtmlSource(animeUrl).fetchDocumentDefault();
                Element info = doc.getElementsByClass("info-content").first();
                Element views = info.getElementsByTag("img").first();
                Elements infoFooters = info.getElementsByClass("col-md-12");
                for (Element field : infoFooters) {
                    String text = field.text().trim();
                    if (text.startsWith("Genere")) {
                        Genres = text.replace("Genere", "").trim();
                    }

                    if (text.startsWith("Stato")) {
                        Status = text.replace("Stato", "").trim();
                    }
                    if (text.startsWith("Anno")) {
                        releaseDate = text.replace("Anno", "").trim();
                    }

                    if (text.startsWith("Tipologia")) {
                        Category = text.replace("Tipologia", "").trim();
                    }

                    if (text.startsWith("Trama") || text.startsWith("Descrizione:")) {
                        // Removes the label words wherever they appear in the text, not only at
                        // the start.
                        Plot = text.replaceAll("Trama|Descrizione:", "").trim();
                    }
                }
                coverUrl = views.attr("src").trim();
                coverUrl = AppUtils.resolveUrl(baseUrl, coverUrl);
                // Throws if the page has no element with this id; the catch then leaves
                // episodeModels empty and the stored episodes unchanged.
                Elements episode = doc.getElementById("nav-streaming").getElementsByTag("a");

                for (Element ep : episode) {
                    String episodeName = ep.text().trim();
                    String episodeUrl = ep.attr("href").trim();
                    if (episodeUrl.isEmpty()) continue;
                    episodeUrl = AppUtils.resolveUrl(baseUrl, episodeUrl);
                    AnimeModel.EpisodeModel episodeModel = new AnimeModel.EpisodeModel();
                    episodeModel.title = episodeName;
                    episodeModel.url = episodeUrl;
                    AnimeModel.SourceModel sourceModel = new AnimeModel.SourceModel();
                    sourceModel.name = "Default";
                    sourceModel.url = episodeUrl;
                    episodeModel.sources.add(sourceModel);
                    episodeModels.add(episodeModel);
                }
                Collections.reverse(episodeModels);
            } else if (host == 2) {
                Element doc = new HtmlSource(animeUrl).fetchDocumentDefault();
                Element info = doc.getElementsByClass("entry-content").first();
                Element views = info.getElementsByClass("entry-thumbnail").first().getElementsByTag("img").first();

                Element trama = info.getElementsByTag("p").first();
                // The first paragraph holds the labelled fields, and the optional second one holds
                // the plot.
                Element trama2 = info.getElementsByTag("p").size() > 1 ? info.getElementsByTag("p").get(1) : null;
                String text1 = trama.html();
                // Turns the markup into plain text so that line breaks become newlines and each
                // "Genere:" field can be found on its own line.
                text1 = AppUtils.htmlToText(text1);
                String[] splits = text1.split("\n");
                for (String field : splits) {
                    if (field.startsWith("Genere:")) {
                        Genres = field.replace("Genere:", "").trim();
                    }
                }
                Plot = trama2 != null ? trama2.text().replace("Trama:", "").trim() : Plot;
                coverUrl = views.attr("src").trim();
                coverUrl = AppUtils.resolveUrl(baseUrl, coverUrl);
                Element episode = info.getElementsByClass("pagination").first();

                for (Element ep : episode.children()) {
                    String episodeName = ep.text().trim();
                    String episodeUrl = ep.attr("href");
                    if (AppUtils.isBlank(episodeUrl))
                        episodeUrl = animeUrl;
                    episodeUrl = AppUtils.resolveUrl(baseUrl, episodeUrl);
                    AnimeModel.EpisodeModel episodeModel = new AnimeModel.EpisodeModel();
                    episodeModel.title = episodeName;
                    episodeModel.url = episodeUrl;
                    AnimeModel.SourceModel sourceModel = new AnimeModel.SourceModel();
                    sourceModel.name = "Default";
                    sourceModel.url = episodeUrl;
                    episodeModel.sources.add(sourceModel);
                    episodeModels.add(episodeModel);
                }
                Collections.reverse(episodeModels);
                // Fetches links for the first entry after the reversal and drops that entry when
                // no playable link is found, so an episode listed before it has any video is not
                // reported. This costs one extra page request per refresh.
                if (episodeModels.size() > 0) {
                    AnimeModel.SourceModel videos = fetchEpisodeLinks(null, animeName, episodeModels.get(0).title, episodeModels.get(0).url, animeUrl);
                    if (videos.links.size() == 0)
                        episodeModels.remove(0);
                }
            } else if (host == 1) {
                animeUrl = animeUrl.replaceAll(AppUtils.oldHostPattern, baseHost);
                Element doc = new HtmlSource(animeUrl).fetchDocumentDefault();
                Element info = doc.getElementsByClass("widget info").first();
                Element cover = info.getElementsByTag("img").first();
                Element voteElement = info.getElementById("average-vote");
                Element desc = info.getElementsByClass("desc").first();
                Elements labels = info.getElementsByTag("dt");
                Elements values = info.getElementsByTag("dd");
                // the last dt/dd pair is not read
                for (int i = 0; i < labels.size() - 1; i++) {
                    String label = labels.get(i).text().trim();
                    String value = values.get(i).text().trim();
                    if (label.startsWith("Genere:")) {
                        Genres = value;
                    }
                    if (label.startsWith("Autore:")) {
                        Studios = value;
                    }
                    if (label.startsWith("Visualizzazioni:")) {
                        rawViews = value;
                    }
                    if (label.startsWith("Stato:")) {
                        Status = value;
                    }
                }
                Plot = AppUtils.getText(desc, "");
                rawRating = AppUtils.getText(voteElement, "") + "/10";
                coverUrl = AppUtils.getAttr(cover, "src");
                coverUrl = AppUtils.resolveUrl(baseUrl, coverUrl);
                // Episodes come only from the first active server block; anchors in other server
                // tabs are ignored.
                Elements episode = doc.getElementsByClass("server active").first().getElementsByTag("a");

                for (Element ep : episode) {
                    String episodeName = ep.text().trim();
                    String episodeUrl = ep.attr("href");
                    if (AppUtils.isBlank(episodeUrl))
                        episodeUrl = animeUrl;
                    episodeUrl = AppUtils.resolveUrl(baseUrl, episodeUrl);
                    AnimeModel.EpisodeModel episodeModel = new AnimeModel.EpisodeModel();
                    episodeModel.title = episodeName;
                    episodeModel.url = episodeUrl;
                    AnimeModel.SourceModel sourceModel = new AnimeModel.SourceModel();
                    sourceModel.name = "Default";
                    sourceModel.url = episodeUrl;
                    episodeModel.sources.add(sourceModel);
                    episodeModels.add(episodeModel);
                }
                Collections.reverse(episodeModels);
                if (episodeModels.size() > 0) {
                    AnimeModel.SourceModel videos = fetchEpisodeLinks(null, animeName, episodeModels.get(0).title, episodeModels.get(0).url, animeUrl);
                    if (videos.links.size() == 0)
                        episodeModels.remove(0);
                }
            } else if (host == 5) {
                Element doc = new HtmlSource(animeUrl).fetchDocumentDefault();
                Element info = doc.getElementsByClass("altezza-row-anime").first();
                Element cover = info.getElementsByTag("img").first();
                Elements genreElements = info.getElementsByClass("generi-as");
                Element plotElement = info.getElementById("shown-trama");
                // The info box is matched on its full class string, so it has to carry exactly
                // these classes in this order.
                String[] lines = AppUtils.htmlToText(info.getElementsByClass("container shadow rounded bg-dark-as-box mb-3 p-3 w-100 text-white").first().html()).split("\n");
                for (String line : lines) {
                    String text = line.trim();
                    if (text.startsWith("Studio:")) {
                        Studios = text.replaceFirst(".*:", "").trim();
                    }
                    if (text.startsWith("Data di uscita:")) {
                        releaseDate = text.replaceFirst(".*:", "").trim();
                    }
                    if (text.startsWith("Stato:")) {
                        Status = text.replaceFirst(".*:", "").trim();
                    }
                    if (text.startsWith("Visualizzazioni:")) {
                        rawViews = text.replaceFirst(".*:", "").trim();
                    }
                    // Keeps the previous rating unless this line carries the vote label, so the
                    // last "Voto:" line in the block wins.
                    rawRating = text.startsWith("Voto:") ? text.replaceFirst(".*:", "").trim() : rawRating;
                }
                // Resets genres before joining the tag texts with ", ", so an empty tag list
                // leaves the field empty rather than keeping the old value.
                Genres = "";
                for (Element genre : genreElements) {
                    String genreName = genre.text().trim();
                    Genres = Genres.isEmpty() ? genreName : Genres + ", " + genreName;
                }
                Plot = AppUtils.getText(plotElement, "");
                coverUrl = AppUtils.getAttr(cover, "src");
                coverUrl = AppUtils.resolveUrl(baseUrl, coverUrl);

                for (Element button : doc.getElementsByClass("episodi-link-button")) {
                    Element ep = button.getElementsByTag("a").first();
                    String episodeName = ep.text().trim();
                    String episodeUrl = ep.attr("href");
                    if (AppUtils.isBlank(episodeUrl))
                        episodeUrl = animeUrl;
                    episodeUrl = AppUtils.resolveUrl(baseUrl, episodeUrl);
                    AnimeModel.EpisodeModel episodeModel = new AnimeModel.EpisodeModel();
                    episodeModel.title = episodeName;
                    episodeModel.url = episodeUrl;
                    AnimeModel.SourceModel sourceModel = new AnimeModel.SourceModel();
                    sourceModel.name = "Default";
                    sourceModel.url = episodeUrl;
                    episodeModel.sources.add(sourceModel);
                    episodeModels.add(episodeModel);
                }
                Collections.reverse(episodeModels);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Keeps the stored episodes when the scrape produced none, so a failed fetch does not
        // empty the list.
        if (episodeModels.size() > 0) {
            model.episodes.clear();
            model.episodes.addAll(episodeModels);
        }
        model.description = Plot;
        model.score = rawRating;
        model.views = rawViews;
        model.genres = Genres;
        model.author = Studios;
        model.coverUrl = coverUrl;
        // Stores the URL that was actually used, which can be the rewritten or looked-up one, so
        // the next refresh goes straight to it.
        model.url = animeUrl;
        model.updatedOn = Producers;
        model.status = Status;
        model.duration = Duration;
        model.releaseDate = releaseDate;
        model.type = Category;
        // Set even when scraping failed, which restarts the 3-hour window for any model that still
        // has episodes.
        model.lastFetched = System.currentTimeMillis();
        if (model.episodes.size() > 0) {
            nextEpisode = model.episodes.get(0).title;
            nextEpisodeUrl = model.episodes.get(0).url;
            // An empty URL at index 0 means the type-0 parser found an announced but unreleased
            // episode. The backwards scan finds the entry with an empty URL and copies its date
            // label into updatedOn, while the next-episode fields stay on index 0.
            if (nextEpisodeUrl.isEmpty()) {
                for (int i = model.episodes.size() - 1; i >= 0; i--) {
                    AnimeModel.EpisodeModel episodeModel = model.episodes.get(i);
                    if (episodeModel.url.isEmpty()) {
                        nextEpisode = model.episodes.get(0).title;
                        nextEpisodeUrl = model.episodes.get(0).url;
                        model.updatedOn = episodeModel.date;
                        break;
                    }
                }
            } else {
                // For released episodes, only a blank updatedOn is filled, using the label of
                // the newest episode.
                if (AppUtils.isBlank(model.updatedOn))
                    model.updatedOn = model.episodes.get(0).date;
            }
        }
        model.firstEpisodeTitle = nextEpisode;
        model.firstEpisodeUrl = nextEpisodeUrl;
        if (!AppUtils.isBlank(animeName)) {
            // Saves only models that got episodes from the scraper in this call, so an older list
            // restored from memory alone never causes a write.
            if (episodeModels.size() > 0) {
                if (!AnimeRepository.isExcluded(animeName)) {
                    AnimeRepository.save(model);
                }
            }
        }
    }

    /**
     * Returns the shared catalogue in AppUtils.animeList and builds it on first use. If another
     * caller is already loading, this call polls once per second for up to 30 seconds (30 checks)
     * and returns as soon as entries appear. Otherwise it tries the list API and then scrapes each
     * host's catalogue page. animeListLoading marks a load in progress and is cleared on every
     * exit path.
     */
    public List<AnimeModel> getAnimeList() {
        synchronized (NotificationScheduler3.class) {
        if (AppUtils.animeList.size() == 0 && AppUtils.animeListLoading) {
            int count = 0;
            try {
                // count advances by 1000 per one-second sleep, so the limit of 30 * 1000 allows 30
                // checks before it falls through and loads the list itself.
                while (count < 30 * 1000) {
                    if (AppUtils.animeList.size() == 0) {
                        Thread.sleep(1000);
                        count += 1000;
                    } else {
                        break;
                    }
                }
                if (AppUtils.animeList.size() > 0) {
                    AppUtils.animeListLoading = false;
                    return AppUtils.animeList;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (AppUtils.animeList.size() == 0) {
            AppUtils.animeListLoading = true;
            try {
                if (AppUtils.useListHost) {
                    // Only the first catalogue URL is sent to the list API, and its result
                    // replaces the whole list.
                    String modelUrl = String.format(AppUtils.listApiFormat, "AnimeItalian", AppUtils.encode(listUrls[0]));
                    String animeJson = AppUtils.fetchText(modelUrl, 20000);
                    if (animeJson != null && !animeJson.isEmpty()) {
                        List<AnimeModel> animeModels = AnimeRepository.parseList(animeJson);
                        if (animeModels != null && animeModels.size() > 0) {
                            // Duplicates are dropped by AnimeModel's own equality through the
                            // HashSet. The following sort restores name order, which the set does
                            // not keep.
                            Set<AnimeModel> set = new HashSet<>();
                            set.addAll(animeModels);
                            AppUtils.animeList.clear();
                            AppUtils.animeList.addAll(set);
                            // String.compareTo is case-sensitive, so capitalised names sort before
                            // lowercase ones.
                            Collections.sort(AppUtils.animeList, (o1, o2) -> o1.title.compareTo(o2.title));
                            AppUtils.animeListLoading = false;
                            return AppUtils.animeList;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            List<AnimeModel> animeModels = new ArrayList<>();
            // Favourite and followed flags are matched by exact title against the current
            // account's lists while the entries are built.
            ArrayList<String> favorites = AppUtils.getInstance().getUserStorage(AppUtils.getInstance().getAccount()).getList("FAVORITES");
            ArrayList<String> followed = AppUtils.getInstance().getUserStorage(AppUtils.getInstance().getAccount()).getList("FOLLOW");
            for (int i = 0; i < hostUrls.length; i++) {
                try {
                    String host = hostUrls[i];
                    String link = listUrls[i];
                    // An empty catalogue URL means the host is used only for detail pages and is
                    // left out here.
                    if (AppUtils.isBlank(link))
                        continue;
                    int type = listTypes[i];
                    // Only types 0, 1 and 3 have a catalogue parser; hosts of any other type are
                    // looped over without adding anything.
                    if (type == 0) {
                        int page = 0;
                        while (true) {
                            Element doc = new HtmlSource(link).fetchDocumentRaw();
                            Elements titles = doc.getElementsByClass("tvBlock");
                            for (Element title : titles) {
                                try {
                                    String animeTitle = title.getElementsByClass("title").first().text().trim();
                                    String animeUrl = title.getElementsByTag("a").first().attr("href").trim();
                                    // Takes the URL out of the inline style by cutting everything
                                    // up to "url(" and from ");" on.
                                    String imageUrl = title.getElementsByClass("cover").first().attr("style").replaceAll(".*url\\(", "").replaceAll("\\);.*", "");
                                    imageUrl = AppUtils.resolveUrl(imageHost, imageUrl);
                                    String Genres = "";
                                    Elements GenreElements = title.getElementsByAttributeValueMatching("href", "/genere/");
                                    for (Element GenreElement : GenreElements) {
                                        if (!Genres.isEmpty())
                                            Genres += ", ";
                                        Genres = Genres +GenreElement.text().trim();
                                    }
                                    animeUrl = AppUtils.resolveUrl(siteHost, animeUrl);
                                    String desc = AppUtils.htmlToText(title.getElementsByClass("desc").first().html());
                                    String Year = "";
                                    String Rating = "";
                                    String ReleasedOn = "";
                                    String[] descs = desc.split("\n");
                                    for (String check : descs) {
                                        // The Rating, start-year and episode count lines are
                                        // matched by substring, and the text after the last colon
                                        // is kept.
                                        if (check.contains("Rating")) {
                                            Rating = check.replaceAll(".*:", "").trim();
                                        }
                                        if (check.contains("Anno di inizio")) {
                                            Year = check.replaceAll(".*:", "").trim();
                                        }
                                        if (check.contains("Episodi")) {
                                            // The episode count is stored in nextEpisode with an
                                            // "Episodi: " prefix so the list can show it directly.
                                            ReleasedOn = "Episodi: " + check.replaceAll(".*:", "").trim();
                                        }
                                    }

                                    AnimeModel animeModel = new AnimeModel();
                                    animeModel.title = animeTitle;
                                    animeModel.url = animeUrl;
                                    animeModel.coverUrl = imageUrl;
                                    animeModel.genres = Genres;
                                    animeModel.firstEpisodeTitle = ReleasedOn;
                                    animeModel.releaseDate = Year;
                                    animeModel.score = Rating;
                                    animeModel.isFavorite = favorites.contains(animeTitle);
                                    animeModel.isFollowed = followed.contains(animeTitle);
                                    boolean exists = false;
                                    // Type-0 entries are unique by exact URL, while types 1 and 3
                                    // below compare names ignoring case. The check scans the whole
                                    // list each time, so building it takes time that grows with
                                    // the square of the list size.
                                    for (AnimeModel existing : animeModels) {
                                        if (existing.url.contentEquals(animeModel.url)) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists)
                                        animeModels.add(animeModel);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            page++;
                            // Continues only while the pager text offers a next page. The link's
                            // "page=N" is rewritten to the new counter, so the catalogue URL has
                            // to contain a page parameter or the loop fetches the same page again.
                            String Nextpage = doc.getElementsByClass("search-split").first().text();
                            if (Nextpage.contains("Pagina Successiva"))
                                link = link.replaceAll("page=\\d+", "page=" + page);
                            else break;
                            if (link.isEmpty())
                                break;
                        }
                    } else if (type == 1) {
                        Element doc = new HtmlSource(link).fetchDocumentRaw();
                        Elements animeLists = doc.getElementsByClass("item-wrapper");

                        for (Element animeList : animeLists) {
                            Element anchor = animeList.getElementsByTag("a").first();
                            String animeTitle = anchor.text().trim();
                            String animeUrl = anchor.attr("href");
                            animeUrl = animeUrl.trim();
                            // Relative links are resolved against the host root at the same index,
                            // which relies on hostUrls and listUrls staying aligned.
                            animeUrl = AppUtils.resolveUrl(host, animeUrl);
                            AnimeModel animeModel = new AnimeModel();
                            animeModel.title = animeTitle.trim();
                            animeModel.url = animeUrl;
                            animeModel.isFavorite = favorites.contains(animeTitle);
                            animeModel.isFollowed = followed.contains(animeTitle);
                            boolean exists = false;
                            for (AnimeModel existing : animeModels) {
                                if (existing.title.equalsIgnoreCase(animeModel.title)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists)
                                animeModels.add(animeModel);
                        }
                    } else if (type == 3) {
                        Element animeListDocument = new HtmlSource(link).fetchDocumentRaw();
                        // The type-3 catalogue lives inside this container, and a missing
                        // container throws and skips this host.
                        Element animeBlock = animeListDocument.getElementById("az-slider");
                        Elements animeLists = animeBlock.getElementsByClass("media-body");
                        for (Element animeList : animeLists) {
                            Element anchor = animeList.getElementsByTag("a").first();
                            String animeTitle = anchor.text().trim();
                            String animeUrl = anchor.attr("href");
                            animeUrl = animeUrl.trim();
                            animeUrl = AppUtils.resolveUrl(host, animeUrl);
                            AnimeModel animeModel = new AnimeModel();
                            animeModel.title = animeTitle.trim();
                            animeModel.url = animeUrl;
                            animeModel.isFavorite = favorites.contains(animeTitle);
                            animeModel.isFollowed = followed.contains(animeTitle);
                            boolean exists = false;
                            for (AnimeModel existing : animeModels) {
                                if (existing.title.equalsIgnoreCase(animeModel.title)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists)
                                animeModels.add(animeModel);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // The merged scrape is sorted case-sensitively by name before it replaces the shared
            // list.
            Collections.sort(animeModels, (o1, o2) -> o1.title.compareTo(o2.title));
            AppUtils.animeList.clear();
            AppUtils.animeList.addAll(animeModels);
        }
        AppUtils.animeListLoading = false;
        return AppUtils.animeList;
        }
    }

    /**
     * Collects playable links for one episode into videos, or into a new "Default" source pointing
     * at episodeUrl when null is passed. The parser is chosen from the title's URL, not the
     * episode URL, and animeUrl is then reduced to its base to resolve relative links. Links are
     * only ever added, and any failure keeps what was collected so far, so an empty links list
     * means nothing was found.
     */
    public AnimeModel.SourceModel fetchEpisodeLinks(AnimeModel.SourceModel videos, String animeName, String episodeName, String episodeUrl, String animeUrl) {
        if (videos == null) {
            videos = new AnimeModel.SourceModel();
            videos.name = "Default";
            videos.url = episodeUrl;
        }
        try {
            int type = findHostIndex(animeUrl);
            animeUrl = AppUtils.getBaseUrl(animeUrl, siteHost);
            if (type == 0) {
                // URLs without a query are URL-decoded first, because catalogue links can carry
                // percent-encoded paths. Decoding is skipped when a "?" is present so that encoded
                // query values stay intact.
                if (!episodeUrl.contains("?")) episodeUrl = URLDecoder.decode(episodeUrl, "UTF-8");
                Element doc = new HtmlSource(episodeUrl).fetchDocumentRaw();
                Element episodeDiv = doc.getElementsByAttributeValue("id", "media-play").first();

                if (episodeDiv != null) {
                    Node mainEpisode = episodeDiv.getElementsByTag("iframe").first();
                    if (mainEpisode != null) {
                        String mainUrl = AppUtils.resolveUrl(animeUrl, mainEpisode.attr("src").trim());
                        if (!AppUtils.isBlank(mainUrl)) {
                            if (!videos.links.contains(mainUrl)) {
                                videos.links.add(mainUrl);
                            }
                        }
                    }
                }
                // Download buttons count only when AppUtils.isSupportedLink accepts their href,
                // and duplicates of the iframe link are skipped.
                Elements downloads = doc.getElementsByClass("dwButton");
                for (Element download : downloads) {
                    String url = download.attr("href").trim();
                    if (AppUtils.isSupportedLink(url)) {
                        url = AppUtils.resolveUrl(animeUrl, url);
                        if (!AppUtils.isBlank(url)) {
                            if (!videos.links.contains(url)) {
                                videos.links.add(url);
                            }
                        }
                    }
                }
                // Links marked nofollow are used only when no player or download link was found,
                // and they are not checked with isSupportedLink.
                if (videos.links.size() == 0) {
                    Elements links = doc.getElementsByAttributeValue("rel", "nofollow");
                    for (Element link : links) {
                        String url = link.attr("href").trim();
                        if (!AppUtils.isBlank(url)) {
                            if (!videos.links.contains(url)) {
                                videos.links.add(url);
                            }
                        }
                    }
                }
            } else if (type == 1) {
                Element doc = new HtmlSource(episodeUrl).fetchDocumentDefault();
                Element download = doc.getElementById("download");
                if (download != null) {
                    Elements links = download.getElementsByTag("a");
                    for (Element episode : links) {
                        String url = episode.attr("href").trim();
                        // Skips empty and about:blank anchors, which are placeholders in the
                        // download box.
                        if (AppUtils.isBlank(url) || "about:blank".equalsIgnoreCase(url)) {
                            continue;
                        }
                        url = AppUtils.resolveUrl(animeUrl, url);
                        videos.links.add(url);
                    }
                }
                if (videos.links.size() == 0) {
                    // The second fetch runs a script that clicks the cover so that the player
                    // iframe is inserted. The first argument appears to be the markup
                    // fetchDocumentWithScript waits for.
                    doc = new HtmlSource(episodeUrl).fetchDocumentWithScript("allowfullscreen=\"yes\" style=\"width: 100%; height: 100%;\"", "", "document.getElementsByClassName(\"cover\")[0].click();");
                    Element videojs = doc.getElementById("player");
                    Node iFrame = videojs != null ? videojs.getElementsByTag("iframe").first() : null;
                    String url = "";
                    if (iFrame != null) {
                        url = iFrame.attr("src").trim();
                    } else {
                        // Without an iframe, the player endpoint is built from the last path
                        // segment of the episode URL. For an episode URL ending in "/abc12", the
                        // id is "abc12".
                        url = AppUtils.resolveUrl(animeUrl, "/api/episode/serverPlayer?id=" + episodeUrl.replaceAll(".*/", "").trim());
                    }
                    if (!AppUtils.isBlank(url)) {
                        url = AppUtils.resolveUrl(animeUrl, url);
                        // A player on the title's own host is fetched again so the direct source
                        // file can be read; players on other hosts are added as they are.
                        if (url.contains(animeUrl)) {
                            doc = new HtmlSource(url).fetchDocumentDefault();
                            url = doc.getElementsByTag("source").first().attr("src").trim();
                            if (!AppUtils.isBlank(url)) {
                                url = AppUtils.resolveUrl("", url);
                                videos.links.add(url);
                            }
                        } else {
                            url = AppUtils.resolveUrl("", url);
                            videos.links.add(url);
                        }
                    }
                }
            } else if (type == 2) {
                if (!episodeUrl.contains("?")) episodeUrl = URLDecoder.decode(episodeUrl, "UTF-8");
                Element doc = new HtmlSource(episodeUrl).fetchDocumentDefault();
                Elements frames = doc.getElementsByTag("iframe");
                for (Element frame : frames) {
                    String url = frame.attr("src").trim();
                    if (AppUtils.isBlank(url) || "about:blank".equalsIgnoreCase(url)) {
                        continue;
                    }
                    url = AppUtils.resolveUrl("", url);
                    videos.links.add(url);
                }
                // Reversed so that the iframe last in the page comes first in the list.
                Collections.reverse(videos.links);
            } else if (type == 3) {
                if (!episodeUrl.contains("?")) episodeUrl = URLDecoder.decode(episodeUrl, "UTF-8");
                Element doc = new HtmlSource(episodeUrl).fetchDocumentDefault();
                Node source = doc.getElementsByTag("source").first();
                if (source == null) {
                    source = doc.getElementsByTag("iframe").first();
                }
                // Prefers a direct source element and then the first iframe. When neither yields a
                // URL, it reads data-href from the first anchor of the card footer, or from the
                // card body if the footer has no anchors.
                String url = source != null ? source.attr("src").trim() : "";
                if (AppUtils.isBlank(url)) {
                    Element list = doc.getElementsByClass("card-footer").first();
                    if (list == null || list.getElementsByTag("a").size() == 0) {
                        list = doc.getElementsByClass("card-body").first();
                    }
                    if (list != null && list.getElementsByTag("a").size() > 0) {
                        url = list.getElementsByTag("a").first().attr("data-href").trim();
                    }
                }
                if (!AppUtils.isBlank(url)) {
                    videos.links.add(url);
                }
            } else if (type == 4) {
                if (!episodeUrl.contains("?")) episodeUrl = URLDecoder.decode(episodeUrl, "UTF-8");
                // This host is loaded with fetchDocumentFromPage, unlike the other parsers, and
                // then read with the same source-then-iframe order.
                Element doc = new HtmlSource(episodeUrl).fetchDocumentFromPage();
                Node source = doc.getElementsByTag("source").first();
                if (source == null) {
                    source = doc.getElementsByTag("iframe").first();
                }
                String url = source != null ? source.attr("src").trim() : "";
                if (!AppUtils.isBlank(url)) {
                    videos.links.add(url);
                }
            } else if (type == 5) {
                if (!episodeUrl.contains("?")) episodeUrl = URLDecoder.decode(episodeUrl, "UTF-8");
                Element doc = new HtmlSource(episodeUrl).fetchDocumentDefault();
                Node source = doc.getElementsByAttributeValueContaining("href", "/watch?file=").first();
                if (source != null) {
                    // Each match adds two links: the href as found and the same href with
                    // "&extra=1" appended, so the watch URL must already have a query for that
                    // suffix to form a valid URL.
                    String url = source.attr("href").trim();
                    videos.links.add(url);
                    url += "&extra=1";
                    videos.links.add(url);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return videos;
    }

    /**
     * Collects unique title names from the first two filter pages (pages 0 and 1) when
     * useHostUpdated is on, and returns an empty list when it is off. A failure while fetching a
     * page stops the loop and returns whatever was gathered so far.
     */
    public ArrayList<String> getTitles() {
        ArrayList<String> animeTitles = new ArrayList<>();
        if (!AppUtils.useHostUpdated) {
            return animeTitles;
        }
        int page = 0;
        while (true) {
            try {
                // Hard limit of two pages; page only advances after a page has been read.
                if (page < 2) {
                    String animeUrl = String.format(Locale.getDefault(), pagedFilterUrl, "", "", SORT_PARAMS[0], page);
                    Element doc = new HtmlSource(animeUrl).fetchDocumentRaw();
                    Elements animeLists = doc.getElementsByClass("tvBlock");
                    for (Element animeList : animeLists) {
                        try {
                            String animeTitle = animeList.getElementsByClass("title").first().text().trim();
                            if (!animeTitles.contains(animeTitle)) {
                                animeTitles.add(animeTitle);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    page++;
                } else {
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                break;
            }
        }
        return animeTitles;
    }

    /**
     * Downloads the remote config with a 5-second timeout and applies each "KEY:value" line to
     * AppUtils statics or to this class's host tables. Lines are applied in file order.
     * HOST_URL_CHANGE uses the oldHostPattern in force when its line is reached, so
     * HOST_FORMAT_OLD must come earlier in the file to take effect. Unknown keys are ignored, and
     * a key that appears twice keeps its last value.
     */
    public void loadConfig() {
        String configString = AppUtils.fetchText(configUrl, 5 * 1000);
        String[] configs = configString.split("\n");
        for (String config : configs) {
            if (config.startsWith("EXCEPT_LINK:"))
                AppUtils.exceptLink = config.substring("EXCEPT_LINK:".length());
            if (config.startsWith("EXCEPT_TEXT:"))
                AppUtils.exceptText = config.substring("EXCEPT_TEXT:".length());
            // USER_AGENT is applied twice, once per host through setUserAgent and once as the
            // global userAgent further down.
            if (config.startsWith("USER_AGENT:"))
                AppUtils.setUserAgent(siteHost, config.substring("USER_AGENT:".length()));
            if (config.startsWith("STRING_CAPCHA:"))
                AppUtils.captchaString = config.substring("STRING_CAPCHA:".length());
            if (config.startsWith("STRING_5SECOND:"))
                AppUtils.waitPageString = config.substring("STRING_5SECOND:".length());
            if (config.startsWith("VIDEOS_SUPPORT:"))
                AppUtils.videosSupport = config.substring("VIDEOS_SUPPORT:".length());
            if (config.startsWith("EXCEPT_TEXT:"))
                AppUtils.exceptText = config.substring("EXCEPT_TEXT:".length());
            if (config.startsWith("SHOW_SPLASH_ADS:"))
                AppUtils.showSplashAds = config.substring("SHOW_SPLASH_ADS:".length()).equalsIgnoreCase("YES");

            // http
            if (config.startsWith("HTTP_ACCEPT:"))
                AppUtils.httpAccept = config.substring("HTTP_ACCEPT:".length());
            if (config.startsWith("HTTP_ACCEPT_LANGUAGE:"))
                AppUtils.httpAcceptLanguage = config.substring("HTTP_ACCEPT_LANGUAGE:".length());
            if (config.startsWith("USER_AGENT:"))
                AppUtils.userAgent = config.substring("USER_AGENT:".length());
            if (config.startsWith("USE_HOST:"))
                AppUtils.useHost = config.substring("USE_HOST:".length()).equalsIgnoreCase("YES");
            if (config.startsWith("USE_INFO_HOST:"))
                AppUtils.useInfoHost = config.substring("USE_INFO_HOST:".length()).equalsIgnoreCase("YES");
            if (config.startsWith("USE_HOST_UPDATED:"))
                AppUtils.useHostUpdated = config.substring("USE_HOST_UPDATED:".length()).equalsIgnoreCase("YES");
            if (config.startsWith("HOST_FORMAT_OLD:"))
                AppUtils.oldHostPattern = config.substring("HOST_FORMAT_OLD:".length());
            // Rewrites only the first old-host match in each derived host string. listUrls and
            // hostUrls are not touched, so they need their own LIST_ANIME_* lines to move.
            if (config.startsWith("HOST_URL_CHANGE:")) {
                baseHost = config.substring("HOST_URL_CHANGE:".length());
                filterUrl = filterUrl.replaceFirst(AppUtils.oldHostPattern, baseHost);
                imageHost = imageHost.replaceFirst(AppUtils.oldHostPattern, baseHost);
                siteHost = siteHost.replaceFirst(AppUtils.oldHostPattern, baseHost);
                pagedFilterUrl = pagedFilterUrl.replaceFirst(AppUtils.oldHostPattern, baseHost);
                altHost = altHost.replaceFirst(AppUtils.oldHostPattern, baseHost);
            }
            if (config.startsWith("HOST_LIST_OLD:"))
                hostList = config.substring("HOST_LIST_OLD:".length());
            if (config.startsWith("USE_LIST_HOST:"))
                AppUtils.useListHost = config.substring("USE_LIST_HOST:".length()).equalsIgnoreCase("YES");
            if (config.startsWith("USE_HOST_REDIRECT:"))
                AppUtils.useHostRedirect = config.substring("USE_HOST_REDIRECT:".length()).equalsIgnoreCase("YES");
            if (config.startsWith("USE_HOST_WEB:"))
                AppUtils.useHostWeb = config.substring("USE_HOST_WEB:".length()).equalsIgnoreCase("YES");
            if (config.startsWith("USE_DETAIL_HOST:"))
                AppUtils.useDetailHost = config.substring("USE_DETAIL_HOST:".length()).equalsIgnoreCase("YES");
            if (config.startsWith("AUTO_SYNC:"))
                AppUtils.autoSync = config.substring("AUTO_SYNC:".length()).equalsIgnoreCase("YES");
            // hostUrls, listUrls and listTypes are replaced independently and read by the same
            // index, so the three lists must have the same count and order.
            if (config.startsWith("LIST_ANIME_HOST:"))
                hostUrls = config.substring("LIST_ANIME_HOST:".length()).split(";");
            if (config.startsWith("LIST_ANIME_LINK:"))
                listUrls = config.substring("LIST_ANIME_LINK:".length()).split(";");
            if (config.startsWith("HOST_DELAY_ADS:")) {
                try {
                    // A value that is not a number leaves adsDelay unchanged.
                    AppUtils.adsDelay = Integer.parseInt(config.substring("HOST_DELAY_ADS:".length()));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // All template values are parsed before listTypes is replaced, so a single bad number
            // keeps the old array whole.
            if (config.startsWith("LIST_ANIME_TEMPLATE:")) {
                String templates_raw = config.substring("LIST_ANIME_TEMPLATE:".length());
                String[] templates = templates_raw.split(";");
                try {
                    int[] listTemplates = new int[templates.length];
                    for (int i = 0; i < templates.length; i++) {
                        listTemplates[i] = Integer.parseInt(templates[i]);
                    }
                    listTypes = listTemplates;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (config.startsWith("LINK:")) {
                AppUtils.configLink = config.substring("LINK:".length());
            }
        }
    }

    /**
     * Copies a backup map into local storage. The user lists are restored only when the device is
     * not marked as synced. ANIME- entries are restored in parallel, and only for titles in one of
     * the five lists. Every other key is written unless the key already exists locally. Progress
     * goes to the sync task at 50, 60 and 80, and the shared editor is committed once after the
     * workers finish or the wait times out.
     */
    public void restoreBackup(HashMap<String, ?> entries, AsyncTask task) {
        if (entries == null) return;

        try {
            if (!AppUtils.getInstance().isSynced(MyApplication.getContext())) {
                AppUtils.getInstance().restoreList(entries, "FAVORITES");
                AppUtils.getInstance().restoreList(entries, "FOLLOW");
                AppUtils.getInstance().restoreList(entries, "BLOCK");
                AppUtils.getInstance().restoreList(entries, "DOWNLOAD");
                AppUtils.getInstance().restoreList(entries, "RECENT");
            }
            // task must be a SettingFragment.SyncTask; any other AsyncTask fails the cast and ends
            // the restore inside the catch.
            if (task != null) {
                ((SettingFragment.SyncTask) task).reportProgress(50);
            }
            // A new pool for each restore, sized from AppUtils.corePoolSize and maxPoolSize, and
            // shut down below.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(AppUtils.corePoolSize, AppUtils.maxPoolSize, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
            ArrayList<String> favorites = AppUtils.getInstance().getStorage().getList("FAVORITES");
            ArrayList<String> follows = AppUtils.getInstance().getStorage().getList("FOLLOW");
            ArrayList<String> blocks = AppUtils.getInstance().getStorage().getList("BLOCK");
            ArrayList<String> downloads = AppUtils.getInstance().getStorage().getList("DOWNLOAD");
            ArrayList<String> recents = AppUtils.getInstance().getStorage().getList("RECENT");

            // Merges all five lists into one lookup collection. Duplicates are harmless because it
            // is only used with contains.
            favorites.addAll(follows);
            favorites.addAll(blocks);
            favorites.addAll(downloads);
            favorites.addAll(recents);

            AppUtils.getInstance().getStorage();
            // Every worker and the main loop write into this single editor, and nothing is saved
            // until the commit at the end.
            SharedPreferences.Editor editor = PreferenceEditors.edit();
            // Copied into an array so the loop does not iterate the map's live key set while
            // worker tasks are running.
            Set<String> keys = entries.keySet();
            String[] array = keys.toArray(new String[0]);
            for (String key : array) {
                Object value = entries.get(key);
                if (key.startsWith("ANIME-")) {
                    if (favorites.contains(key.replaceFirst("ANIME-", ""))) {
                        executor.execute(() -> restoreEntry(value, key, editor));
                    }
                } else {
                    // Keys already present locally win over the backup, so restoring never
                    // overwrites current settings.
                    if (AppUtils.getInstance().getStorage() != null && AppUtils.getInstance().getStorage().hasKey(key)) {
                        continue;
                    }
                    // Tries Integer, then Boolean, then String. Values of other types, such as
                    // Long, Float or string sets, fail all three casts and are printed and
                    // skipped.
                    try {
                        editor.putInt(key, (Integer) value);
                    } catch (ClassCastException e) {
                        try {
                            editor.putBoolean(key, (Boolean) value);
                        } catch (ClassCastException e1) {
                            try {
                                editor.putString(key, (String) value);
                            } catch (ClassCastException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            }
            if (task != null) {
                ((SettingFragment.SyncTask) task).reportProgress(60);
            }
            // shutdown lets queued tasks finish, and awaitTermination waits at most 3 minutes.
            // Tasks still running after that can keep writing to the editor after the commit.
            executor.shutdown();
            executor.awaitTermination(3, TimeUnit.MINUTES);
            if (task != null) {
                ((SettingFragment.SyncTask) task).reportProgress(80);
            }
            // commit writes synchronously on the calling thread, so this method has to be called
            // off the main thread.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers AnimeJobService under job id 0. getSystemService(Class) is the overload that needs
     * API 23, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleJob(Context context) {
        ComponentName componentName = new ComponentName(context, AnimeJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);

        // The job runs no earlier than 3 hours (10,800,000 ms) and no later than 5 hours
        // (18,000,000 ms) after scheduling. There is no periodic flag, so the job is expected to
        // schedule itself again.
        builder.setMinimumLatency(3 * 60 * 60 * 1000);
        builder.setOverrideDeadline(5 * 60 * 60 * 1000);

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        try {
            // Clears every job of this app first, so only this one job remains; a failure here is
            // printed and scheduling still goes ahead.
            scheduler.cancelAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        scheduler.schedule(builder.build());
    }

    /**
     * Restores the backup stored for the saved e-mail with no progress reporting, marks the sync
     * as finished and reloads the app data. It runs the blocking restore on the calling thread. An
     * empty e-mail is passed on to loadBackup as it is.
     */
    public void syncAccount(Context context) {
        SharedPreferences SP = context.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
        String Email = SP.getString("Email", "");
        HashMap<String, ?> entries = AppUtils.loadBackup("AnimeItalian", Email);
        restoreBackup(entries, null);
        AppUtils.finishSync("AnimeItalian", Email);
        AppUtils.getInstance().reloadData(context, false);
    }

    public void scheduleSync(Context context) {
        syncAccount(context);
    }
}

/*
 * Scrapes anime catalogue, detail and episode data from a set of configured hosts and merges it
 * into AnimeModel records that AnimeRepository stores. getAnimeList builds the shared title list
 * in AppUtils.animeList, either from a list-host JSON service or by scraping each entry of
 * animeListHosts. loadAnimeDetails fills one model in place, from a detail-host JSON service or by
 * parsing the page layout that hostIndex picks, and syncAnime uses it to detect a new newest
 * episode. fillVideoSources then collects playable link strings for one episode page. loadConfig
 * rewrites the static host strings and AppUtils flags from a remote key/value file, so anything
 * read before it runs uses the built-in defaults; restorePreferences, refreshAccount and the job
 * methods handle synced data and the background job.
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
import ani.appworld.tr.activity.SettingFragment;
import ani.appworld.tr.notifications.AnimeJobService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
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

/**
 * Obtained as a singleton through getInstance, but nearly all configuration lives in public static
 * fields that loadConfig mutates, so every caller sees the same hosts, templates and layout types
 * regardless of instance.
 */
public class TurkAnimeRepository
{
    /**
     * Created lazily by getInstance on the first call and returned unchanged on every later call.
     */
    private static TurkAnimeRepository instance;
    /**
     * Remote key/value file read by loadConfig, one "KEY:value" entry per line.
     */
    public static final String turkishConfigFile = AppUtils.configUrlPrefix + "turkish.tvt";
    public static final String mapConfigFile = AppUtils.mapUrlPrefix + "map_turkish.tvt";
    public static final String[] recentSlugs = {"yenieklenenanime", "yenieklenenseriler", "rankagore"};
    /**
     * Query-string fragments, each a numeric sort index followed by a sort-direction parameter;
     * only index 0 sorts ascending.
     */
    public static final String[] sortSuffixes = {"0&sirala=ASC", "1&sirala=DESC", "2&sirala=DESC", "3&sirala=DESC", "4&sirala=DESC"};
    public static final String[] defaultSuffixes = {""};
    public static String hostList = "https://www.turkanime.net;https://turkanime.co";
    public static String baseHost = "https://turkanime.co";
    /**
     * The %s takes a path segment and a page number is appended after "&sayfa=", so the result is
     * complete only once both are supplied.
     */
    public static String ajaxUrlTemplate = "https://www.turkanime.co/ajax/%s&sayfa=";
    /**
     * Needs two String.format arguments, a genre value and a listing value, and then a page number
     * appended to the end.
     */
    public static String animeListUrlTemplate = "https://www.turkanime.co/ajax/animeler?tur[]=%s&sezon=&listele=%s&sayfa=";
    public static String fullListUrl = "https://www.turkanime.co/ajax/tamliste";
    /**
     * getRecentNames appends the page number directly, so page 1 gives a URL ending in "&sayfa=1".
     */
    public static String recentUrlTemplate = "https://www.turkanime.co/ajax/yenieklenenanime&sayfa=";
    public static String siteHost = "https://www.turkanime.co";
    /**
     * Default base for resolving relative links and the host HtmlSource uses as the second
     * argument in list requests; loadConfig may rewrite it through HOST_URL_CHANGE.
     */
    public static String primaryHost = "https://www.turkanime.co";
    public static String hostAlternate = "";
    /**
     * Built with Arrays.asList, so the list has a fixed size and add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> adultGenres = Arrays.asList(new String[]{"18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut"});
    /**
     * animeListHosts, animeListLinks and listTemplateTypes are parallel arrays: index i gives a
     * host, its full-list URL and its layout type. Element 0 copies primaryHost's value at class
     * initialisation, so a later change to primaryHost does not update it. loadConfig can replace
     * each array on its own, so keep their lengths matched, because hostIndex and getAnimeList
     * index one array with the other's index.
     */
    public static String[] animeListHosts = new String[]{primaryHost, "http://www.anizm.net", "http://www.anizm.tv"};
    public static String[] animeListLinks = new String[]{fullListUrl, "http://www.anizm.net/json/TumAnimeListe.asp", ""};
    /**
     * Layout types: 0 means HTML pages parsed with the "anime-list" and "table-responsive"
     * structure, 1 means the JSON list plus the "anizm_pageTitle" page structure.
     */
    public static int[] listTemplateTypes = new int[]{0, 1, 1};
    /**
     * Epoch milliseconds of the last daily reset in getAnimeList; starting at 0 makes the first
     * call clear the list and start a fresh load.
     */
    public static long lastListRefresh = 0L;
    /**
     * Parallel to genreIds: the name at index i pairs with the id at the same index, for example
     * index 2 "Askeri" with "38". Both arrays hold 42 entries, and the ids are not in ascending
     * order.
     */
    public static String[] genreNames = new String[]{"Aksiyon", "Arabalar", "Askeri", "Bilim Kurgu", "Büyü", "Çocuklar", "Doğaüstü Güçler", "Dövüş Sanatları", "Dram", "Ecchi", "Fantastik", "Gerilim", "Gizem", "Harem", "Josei", "Komedi", "Korku", "Macera", "Mecha", "Müzik", "Okul", "Oyun", "Parodi", "Polisiye", "Psikolojik", "Romantizm", "Samuray", "Seinen", "Şeytanlar", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai", "Şizofreni", "Spor", "Süper Güçler", "Tarihi", "Uzay", "Vampir", "Yaoi", "Yaşamdan Kesitler", "Yuri"};
    public static String[] genreIds = new String[]{"1", "3", "38", "24", "16", "15", "37", "17", "8", "9", "10", "41", "7", "35", "43", "4", "14", "2", "18", "19", "23", "11", "20", "39", "40", "22", "21", "42", "6", "25", "26", "27", "28", "5", "30", "31", "13", "29", "32", "33", "36", "34"};
    private static Map<String, Thread> threadsByKey = new HashMap<>();
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 10, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());

    public static TurkAnimeRepository getInstance()
    {
        if(instance == null)
        {
            instance = new TurkAnimeRepository();
        }
        return instance;
    }

    public static int hostIndex(String link)
    {
        String url = AppUtils.getDomain(link, primaryHost).replace("https", "http").replaceAll("\\/\\/ww(w|\\d?)+\\.", "//");
        for(int i = 0; i < animeListHosts.length; i++)
        {
            String host = animeListHosts[i].replace("https", "http").replaceAll("\\/\\/ww(w|\\d?)+\\.", "//");
            if(host.equalsIgnoreCase(url))
            {
                return listTemplateTypes[i];
            }
        }
        return 0;
    }

    /**
     * Runs on the pool threads that restorePreferences starts, and writes into that method's
     * editor, which is committed only after the pool finishes. The value must be a JSON string;
     * any other type makes the cast throw, and the entry is skipped after printing. If the anime
     * is already stored and not in the DOWNLOAD list, the remote JSON is parsed and saved only
     * when it yields a non-empty title. A stored entry that is also downloaded keeps its local
     * copy. An unknown anime is written as raw JSON under its "ANIME-" key.
     */
    private static void restoreAnimePref(Object sel, String key, SharedPreferences.Editor editor)
    {
        String value = (String) sel;
        try
        {
            // The key arrives with the "ANIME-" prefix; it is stripped here because the repository
            // and the DOWNLOAD list use bare titles.
            key = key.replaceFirst("ANIME-", "");
            ArrayList<String> download = AppUtils.getInstance().getDefaultStore().getList("DOWNLOAD");
            if(AnimeRepository.isStored(key))
            {
                if(!download.contains(key))
                {
                    AnimeModel restored = AnimeRepository.fromJson(value);
                    if(restored != null && !restored.title.isEmpty())
                    {
                        AnimeRepository.saveTo(restored, editor);
                    }
                }
            }
            else
            {
                editor.putString("ANIME-" + key, value);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when a refresh found a newer first episode, or when the model was already
     * marked fetched. With no stored URL it starts a lookup by title through fetchAnime, discards
     * the result and reports false. Otherwise it refreshes the loaded model in memory and compares
     * its newest episode title with a second, freshly loaded copy from storage. Any throwable,
     * including an empty episode list at get(0), yields false.
     */
    public boolean syncAnime(String key)
    {
        try
        {
            AnimeModel existing = AnimeRepository.load(key);
            if(existing.fetched)
            {
                return true;
            }
            if(existing.url.isEmpty())
            {
                fetchAnime(key);
                return false;
            }
            // loadAnimeDetails returns early if the model was refreshed within the last 3 hours
            // and has episodes; the titles then still match and the result stays false.
            loadAnimeDetails(key, existing, existing.url);
            String firstEpisodeTitle = existing.episodes.get(0).title;
            AnimeModel stored = AnimeRepository.load(key);
            // Episodes are kept newest first, so a different title at index 0 means a new episode
            // appeared. For example, stored "12. Bölüm" against refreshed "13. Bölüm" marks the
            // model fetched and saves it; an empty refreshed title never counts as a change.
            if(stored.episodes.size() > 0 && !firstEpisodeTitle.isEmpty() && (!firstEpisodeTitle.equalsIgnoreCase(stored.episodes.get(0).title)))
            {
                existing = AppUtils.getInstance().updateAnime(existing);
                existing.fetched = true;
                AnimeRepository.save(existing);
            }
            // Records the episode count for the current profile on every successful pass, whether
            // or not a change was found.
            AppUtils.saveAnimeState(AppUtils.getInstance().getCurrentProfile(), key, existing.episodeCount);
            return existing.fetched;
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * JobScheduler.cancelAll removes every job this app has scheduled, including the one
     * scheduleSync registers. The class-based getSystemService call is why API 23 is required.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelJobs(Context context)
    {
        JobScheduler tm = context.getSystemService(JobScheduler.class);
        tm.cancelAll();
    }




    /**
     * Always returns a model, even if the lookup failed; callers should check url or episodes
     * instead of expecting null.
     */
    public AnimeModel fetchAnime(String key)
    {
        // The key doubles as the title, which the detail-host request encodes and loadAnimeDetails
        // writes back when scraping sets no other title.
        AnimeModel anime = new AnimeModel();
        anime.title = key;
        try
        {
            // With a null url, only the detail-host service or an animeLinkMap entry for the key
            // can supply a page. If neither does, the model comes back holding just its title.
            loadAnimeDetails(key, anime, null);
            anime.url.isEmpty();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
        return anime;
    }

    /**
     * Fills animeModel in place from one of two sources, tried in order: the detail-host JSON
     * service when AppUtils.useDetailHost is set, then scraping the page whose layout hostIndex
     * selects. It saves to the repository only when the key is not stored yet; updating an
     * existing record is left to callers such as syncAnime.
     */
    public void loadAnimeDetails(String key, AnimeModel animeModel, String url)
    {
        // 10800000 ms is 3 hours. For example, a model fetched 2 hours ago that already has 5
        // episodes is returned unchanged, while one with no episodes is always refreshed.
        long diff = System.currentTimeMillis() - animeModel.lastFetched;
        if(diff < 10800000L && animeModel.episodes.size() > 0)
        {
            return;
        }

        // The current values are copied into locals so that scraping overwrites only what it
        // finds. Everything it never touches (date, status and broadcast in both layouts, genre
        // and studio in layout 0) is written back unchanged at the end.
        String title = animeModel.title;
        String summary = animeModel.description;
        String score = animeModel.score;
        String genre = animeModel.genres;
        String type = animeModel.type;
        String studio = animeModel.studio;
        String status = animeModel.status;
        String image = animeModel.coverUrl;
        String episodes = animeModel.episodeCount;
        String date = animeModel.updatedOn;
        String current = animeModel.firstEpisodeTitle;
        String link = animeModel.firstEpisodeUrl;
        String premiered = animeModel.releaseDate;
        String broadcast = animeModel.broadcast;

        // Trimmed because the key is both the animeLinkMap lookup key and the text stripped from
        // episode labels.
        key = key.trim();
        List<AnimeModel.EpisodeModel> episodeModels = new ArrayList<>();
        try
        {
            if(AppUtils.useDetailHost)
            {
                final String reqUrl = String.format(AppUtils.detailHostFormat, "AnimeTurkish", AppUtils.encodeUrl(animeModel.url), AppUtils.encodeUrl(animeModel.title));
                String json = AppUtils.downloadString(reqUrl, 20000);
                if(json != null && !json.isEmpty())
                {
                    AnimeModel m = AnimeRepository.fromJson(json);
                    // A response without episodes is ignored entirely, and control falls through
                    // to scraping.
                    if(m.episodes != null && m.episodes.size() > 0)
                    {
                        // Merge rule: a non-empty service value wins, otherwise the existing value
                        // stays. For example, an empty m.score next to an existing "7.5/10" keeps
                        // "7.5/10".
                        animeModel.description = AppUtils.isNullOrEmpty(m.description) ? animeModel.description : m.description;
                        animeModel.score = AppUtils.isNullOrEmpty(m.score) ? animeModel.score : m.score;
                        animeModel.genres = AppUtils.isNullOrEmpty(m.genres) ? animeModel.genres : m.genres;
                        animeModel.type = AppUtils.isNullOrEmpty(m.type) ? animeModel.type : m.type;
                        animeModel.studio = AppUtils.isNullOrEmpty(m.studio) ? animeModel.studio : m.studio;
                        animeModel.coverUrl = AppUtils.isNullOrEmpty(m.coverUrl) ? animeModel.coverUrl : m.coverUrl;
                        animeModel.url = AppUtils.isNullOrEmpty(m.url) ? animeModel.url : m.url;
                        // Cleared so that only syncAnime's newest-episode comparison decides
                        // whether the model counts as updated.
                        animeModel.fetched = false;
                        animeModel.episodeCount = AppUtils.isNullOrEmpty(m.episodeCount) ? animeModel.episodeCount : m.episodeCount;
                        animeModel.updatedOn = AppUtils.isNullOrEmpty(m.updatedOn) ? animeModel.updatedOn : m.updatedOn;
                        animeModel.status = AppUtils.isNullOrEmpty(m.status) ? animeModel.status : m.status;
                        animeModel.firstEpisodeTitle = AppUtils.isNullOrEmpty(m.firstEpisodeTitle) ? animeModel.firstEpisodeTitle : m.firstEpisodeTitle;
                        animeModel.firstEpisodeUrl = AppUtils.isNullOrEmpty(m.firstEpisodeUrl) ? animeModel.firstEpisodeUrl : m.firstEpisodeUrl;
                        animeModel.releaseDate = AppUtils.isNullOrEmpty(m.releaseDate) ? animeModel.releaseDate : m.releaseDate;
                        animeModel.broadcast = AppUtils.isNullOrEmpty(m.broadcast) ? animeModel.broadcast : m.broadcast;
                        animeModel.episodes.clear();
                        animeModel.episodes.addAll(m.episodes);
                        if(!AnimeRepository.isStored(key))
                        {
                            AnimeRepository.save(animeModel);
                        }
                        // Returning here skips scraping and the lastFetched stamp set further
                        // down.
                        return;
                    }
                }
            }
        }
        catch(Throwable ignored)
        {
            ignored.printStackTrace();
        }


        // A mapped entry overrides the url argument: its last element is used and resolved against
        // the list host at the same position. For example, a two-element entry resolves its second
        // link against animeListHosts[1].
        if(AppUtils.animeLinkMap.containsKey(key))
        {
            String[] hosts = AppUtils.animeLinkMap.get(key);
            url = hosts[hosts.length - 1];
            url = AppUtils.resolveUrl(animeListHosts[hosts.length - 1], url);
        }
        // With no page to load, the model is left untouched, including its lastFetched time.
        if(AppUtils.isNullOrEmpty(url))
        {
            return;
        }
        try
        {
            // Base for resolving relative image, ajax and episode links found on this page.
            String domain = AppUtils.getDomain(url, primaryHost);
            int mode = hostIndex(url);
            if(mode == 0)
            {
                // An episode page is turned into its series page by following the first breadcrumb
                // link, whose text becomes the title.
                if(url.contains("/video/"))
                {
                    HtmlSource htmlSource = new HtmlSource(url);
                    Element doc = htmlSource.fetchDocumentDefault();
                    Element li = doc.getElementsByClass("breadcrumb").first();
                    Element a = li.getElementsByTag("a").first();
                    String link_episode = AppUtils.getAttribute(a, "href");
                    link_episode = AppUtils.resolveUrl(primaryHost, link_episode);
                    String title_episode = AppUtils.getText(a, "");
                    url = link_episode;
                    title = title_episode;
                }
                // Get page detail
                HtmlSource htmlSource = new HtmlSource(url);
                Element document = htmlSource.fetchDocumentDefault();
                // Expects the info table and the "animedetay" table; a missing element throws
                // inside this try. Locals assigned before the throw are still written back at the
                // end.
                Element infoBlock = document.getElementsByClass("table-responsive").first();

                Element imgElement = infoBlock.getElementsByTag("img").first();
                Element deElement = infoBlock.getElementsByClass("rank").first();
                Element describeElement = infoBlock.getElementsByClass("ozet").first();
                Element tableElement = infoBlock.getElementById("animedetay");
                List<Element> trElements = tableElement.getElementsByTag("tr");

                // The lazy-load attribute data-src is preferred, and src is the fallback when it
                // is empty.
                image = AppUtils.getAttribute(imgElement, "data-src");
                if(AppUtils.isNullOrEmpty(image))
                {
                    image = AppUtils.getAttribute(imgElement, "src");
                }
                image = AppUtils.resolveUrl(domain, image);
                summary = AppUtils.getText(describeElement, "");
                // The "/10" suffix is added even when the rank text is empty, giving just "/10".
                score = AppUtils.getText(deElement, "") + "/10";

                // Rows are recognised by their label prefix, and the value is whatever follows the
                // last colon, because ".*:" is greedy. For example, "Bölüm Sayısı: 12" becomes
                // "12".
                for(Element e : trElements)
                {
                    String text = e.text().trim();
                    if(text.startsWith("Anime Türü"))
                    {
                        type = text.replaceAll(".*:", "").trim();
                    }
                    if(text.startsWith("Başlama Tarihi"))
                    {
                        premiered = text.replaceAll(".*:", "").trim();
                    }
                    if(text.startsWith("Bölüm Sayısı"))
                    {
                        episodes = text.replaceAll(".*:", "").trim();
                    }
                }

                // The episode list is not in the page itself; it comes from the URL in the
                // element's data-url attribute, fetched separately with the series page URL passed
                // along.
                Element elementFirst = document.getElementsByAttributeValueContaining("data-url", "ajax/bolumler").first();
                if(elementFirst != null)
                {
                    String ajaxLink = AppUtils.resolveUrl(domain, elementFirst.attr("data-url"));
                    String ajaxData = new HtmlSource(ajaxLink, url).fetchText();

                    Document ajaxDoc = Jsoup.parse(ajaxData);
                    Element list = ajaxDoc.getElementById("bolum-list");
                    List<Element> elementList = list.getElementsByTag("li");
                    Iterator<Element> iterator = elementList.iterator();
                    while(iterator.hasNext())
                    {
                        Element li = iterator.next();
                        Element a = li.getElementsByTag("a").last();
                        // Uses the last anchor in each item and removes the key from its text. For
                        // example, key "Foo" and text "Foo 3. Bölüm" give "3. Bölüm".
                        String title_episode = AppUtils.getText(a, "").replace(key, "").trim();
                        String link_episode = AppUtils.getAttribute(a, "href");
                        link_episode = AppUtils.resolveUrl(domain, link_episode);

                        AnimeModel.EpisodeModel episode = new AnimeModel.EpisodeModel();
                        episode.title = title_episode;
                        episode.url = link_episode;
                        AnimeModel.SourceModel sourceModel = new AnimeModel.SourceModel();
                        sourceModel.name = "Default";
                        sourceModel.url = link_episode;
                        episode.sources.add(sourceModel);
                        episodeModels.add(episode);
                    }
                    // The page lists episodes oldest first; reversing puts the newest at index 0,
                    // which firstEpisodeTitle and syncAnime rely on.
                    Collections.reverse(episodeModels);
                }
            }
            else if(mode == 1)
            {
                // Get page detail
                HtmlSource htmlSource = new HtmlSource(url);
                Element document = htmlSource.fetchDocumentDefault();
                Element infoBlock = document.getElementsByClass("anizm_pageTitle").first();
                Element episodeBlock = document.getElementsByClass("episodeBlockList").first();

                Element a = infoBlock.getElementsByTag("a").first();
                String anizmLink = a.attr("href");
                // An episode page lacks the episode block, so the title link leads to the series
                // page. That page is reparsed, and url is updated so the stored URL points to the
                // series.
                if(episodeBlock == null)
                {
                    String otherLink = AppUtils.resolveUrl(domain, anizmLink);
                    url = otherLink;
                    htmlSource = new HtmlSource(otherLink);
                    document = htmlSource.fetchDocumentDefault();
                    episodeBlock = document.getElementsByClass("episodeBlockList").first();
                }

                Element el = document.getElementsByClass("infoPosterImg").first();
                Element img = el.getElementsByTag("img").first();
                Element temp = document.getElementsByClass("circle-chart__percent").first();
                List<Element> infoElements = document.getElementsByClass("dataRow");

                image = AppUtils.getAttribute(img, "data-src");
                if(AppUtils.isNullOrEmpty(image))
                {
                    image = AppUtils.getAttribute(img, "src");
                }
                image = AppUtils.resolveUrl(domain, image);
                title = AppUtils.getText(a, "");
                score = AppUtils.getText(temp, "") + "/10";
                // Info rows carry uppercase labels for genres and studio; the label is removed and
                // the remainder kept.
                for(Element ele : infoElements)
                {
                    String t = ele.text().trim();
                    if(t.startsWith("TÜRLER"))
                    {
                        genre = t.replace("TÜRLER", "").trim();
                    }
                    if(t.startsWith("STÜDYO"))
                    {
                        studio = t.replace("STÜDYO", "").trim();
                    }
                }

                List<Element> elList = episodeBlock.getElementsByTag("a");
                for(Element e : elList)
                {
                    String title_episode = e.text().trim().replace(key, "").trim();
                    String link_episode = AppUtils.resolveUrl(domain, e.attr("href").trim());

                    AnimeModel.EpisodeModel episode = new AnimeModel.EpisodeModel();
                    episode.title = title_episode;
                    episode.url = link_episode;
                    AnimeModel.SourceModel sourceModel = new AnimeModel.SourceModel();
                    sourceModel.name = "Default";
                    sourceModel.url = link_episode;
                    episode.sources.add(sourceModel);
                    episodeModels.add(episode);
                }

                // Reversed to the same newest-first order as layout 0, which syncAnime and
                // firstEpisodeTitle rely on.
                Collections.reverse(episodeModels);
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
        // An empty scrape keeps the previous episode list instead of wiping it.
        if(episodeModels.size() > 0)
        {
            animeModel.episodes.clear();
            animeModel.episodes.addAll(episodeModels);
        }
        animeModel.title = title;
        animeModel.description = summary;
        animeModel.score = score;
        animeModel.genres = genre;
        animeModel.type = type;
        animeModel.studio = studio;
        animeModel.coverUrl = image;
        // Writes back the url as possibly replaced by animeLinkMap, a breadcrumb or the
        // series-page redirect.
        animeModel.url = url;
        animeModel.episodeCount = episodes;
        animeModel.updatedOn = date;
        animeModel.status = status;
        animeModel.releaseDate = premiered;
        animeModel.broadcast = broadcast;
        // Stamped even when scraping failed. The 3-hour guard above still re-fetches any model
        // that has no episodes.
        animeModel.lastFetched = System.currentTimeMillis();
        if(animeModel.episodes.size() > 0)
        {
            current = animeModel.episodes.get(0).title;
            link = animeModel.episodes.get(0).url;
            if(AppUtils.isNullOrEmpty(animeModel.episodeCount))
            {
                // When the page gave no episode count, the newest episode's number field stands in
                // for it.
                animeModel.episodeCount = animeModel.episodes.get(0).number;
            }
        }
        animeModel.firstEpisodeTitle = current;
        animeModel.firstEpisodeUrl = link;

        if(!AppUtils.isNullOrEmpty(key))
        {
            if(episodeModels.size() > 0)
            {
                if(!AnimeRepository.isStored(key))
                {
                    AnimeRepository.save(animeModel);
                }
            }
        }
    }

    /**
     * Linear scan of the shared list for an exact title match ignoring case; returns the first
     * match or null. title must not be null.
     */
    public AnimeModel findAnimeByTitle(String title)
    {
        for(AnimeModel anime : AppUtils.animeList)
        {
            if(anime.title.toLowerCase().equals(title.toLowerCase()))
            {
                return anime;
            }
        }
        return null;
    }

    /**
     * Synchronized on the instance and returns the shared AppUtils.animeList itself, not a copy.
     * Order of attempts: daily reset, waiting for a load already flagged, the list-host JSON
     * service, then scraping every configured host. If all of them fail, the list stays empty, the
     * loading flag is cleared, and the next call tries again.
     */
    public synchronized List<AnimeModel> getAnimeList()
    {
        // 86400000 ms is 24 hours, so the list is cleared at most once a day and then rebuilt on
        // this same call.
        long mills = Calendar.getInstance().getTimeInMillis() - 86400000L;
        if(lastListRefresh < mills)
        {
            lastListRefresh = Calendar.getInstance().getTimeInMillis();
            AppUtils.animeList.clear();
        }

        if(AppUtils.animeList.size() == 0 && AppUtils.animeListLoading)
        {
            try
            {
                // Polls once a second while the list is empty, stopping after 30 tries (i runs 0
                // to 29000 in steps of 1000), which is about 30 seconds.
                for(int i = 0; i < 30000 && AppUtils.animeList.size() == 0; i += 1000)
                {
                    Thread.sleep(1000);
                }
                if(AppUtils.animeList.size() > 0)
                {
                    AppUtils.animeListLoading = false;
                    return AppUtils.animeList;
                }
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }
        }
        if(AppUtils.animeList.size() == 0)
        {
            AppUtils.animeListLoading = true;
            try
            {
                if(AppUtils.useListHost)
                {
                    // Asks the list service for the first configured full-list URL; a non-empty
                    // parsed list is used as is, and the per-host scraping below is skipped.
                    final String reqUrl = String.format(AppUtils.listHostFormat, "AnimeTurkish", AppUtils.encodeUrl(animeListLinks[0]));
                    String json = AppUtils.downloadString(reqUrl, 20000);
                    if(json != null && !json.isEmpty())
                    {
                        List<AnimeModel> list = AnimeRepository.listFromJson(json);
                        if(list != null && list.size() > 0)
                        {
                            // The HashSet removes duplicates using AnimeModel's equals and
                            // hashCode, losing the order, and the sort restores an order by title.
                            Set<AnimeModel> set = new HashSet<>();
                            set.addAll(list);
                            AppUtils.animeList.clear();
                            AppUtils.animeList.addAll(set);
                            Collections.sort(AppUtils.animeList, (o1, o2) -> compareTitlesForSort(o1, o2));

                            AppUtils.animeListLoading = false;
                            return AppUtils.animeList;
                        }
                    }
                }
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }

            List<AnimeModel> list = new ArrayList<>();
            // Favorite and follow flags come from the current profile's stored lists and match
            // exact titles only.
            List<String> favs = AppUtils.getInstance().getStore(AppUtils.getInstance().getCurrentProfile()).getList("FAVORITES");
            List<String> follows = AppUtils.getInstance().getStore(AppUtils.getInstance().getCurrentProfile()).getList("FOLLOW");
            // Each host is wrapped in its own try, so one failing host still lets the others
            // contribute. An empty link skips its host.
            for(int i = 0; i < animeListHosts.length; i++)
            {
                try
                {
                    String host = animeListHosts[i];
                    String link = animeListLinks[i];
                    if(!AppUtils.isNullOrEmpty(link))
                    {
                        int type = listTemplateTypes[i];
                        if(type == 0)
                        {
                            String data = new HtmlSource(link, primaryHost).fetchText();

                            Document document = Jsoup.parse(data);
                            List<Element> liEle = document.getElementById("anime-list").getElementsByTag("li");
                            Iterator<Element> iterator = liEle.iterator();
                            while(iterator.hasNext())
                            {
                                Element ele = iterator.next();
                                Element a = ele.getElementsByTag("a").last();
                                String title = a.attr("title").trim();
                                String link_anime = a.attr("href").trim();
                                // Layout-0 links resolve against primaryHost rather than the
                                // loop's host.
                                link_anime = AppUtils.resolveUrl(primaryHost, link_anime);

                                AnimeModel m = new AnimeModel();
                                m.title = title;
                                m.url = link_anime;
                                m.isFavorite = favs.contains(title);
                                m.isFollowed = follows.contains(title);
                                boolean find = false;
                                // Dedup is case-insensitive on title and checks the whole list for
                                // every entry, so the first host to list a title wins.
                                for(AnimeModel a2 : list)
                                {
                                    if(a2.title.equalsIgnoreCase(m.title))
                                    {
                                        find = true;
                                        break;
                                    }
                                }
                                if(!find)
                                {
                                    list.add(m);
                                }
                            }
                        }
                        else if(type == 1)
                        {
                            Element doc2 = new HtmlSource(link).fetchDocumentDefault();
                            String data = doc2.text();
                            // The page text must be a JSON object with a "Seriler" array whose
                            // items carry "SeriAdi" (title) and "Link" (relative link, resolved
                            // against this host).
                            JSONObject j = new JSONObject(data);
                            JSONArray j0 = j.getJSONArray("Seriler");

                            for(int j1 = 0; j1 < j0.length(); ++j1)
                            {
                                String base = host;
                                JSONObject j1data = j0.getJSONObject(j1);
                                String title = j1data.getString("SeriAdi");
                                String link_anime = j1data.getString("Link");
                                link_anime = AppUtils.resolveUrl(base, link_anime);

                                AnimeModel m = new AnimeModel();
                                m.title = title.trim();
                                m.url = link_anime;
                                m.isFavorite = favs.contains(title);
                                m.isFollowed = follows.contains(title);
                                boolean find = false;
                                for(AnimeModel a2 : list)
                                {
                                    if(a2.title.equalsIgnoreCase(m.title))
                                    {
                                        find = true;
                                        break;
                                    }
                                }
                                if(!find)
                                {
                                    list.add(m);
                                }
                            }
                        }
                    }
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }
            }

            // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zeta" sorts
            // before "alpha".
            Collections.sort(list, (o1, o2) -> compareTitlesForList(o1, o2));
            AppUtils.animeList.clear();
            AppUtils.animeList.addAll(list);
        }
        AppUtils.animeListLoading = false;
        return AppUtils.animeList;
    }

    /**
     * Appends entries of the form "pageLink->payload" to s.links without clearing existing ones,
     * creating a "Default" source first when s is null. The layout comes from hostIndex on the
     * link. s is returned in every case, holding whatever was collected before any failure.
     */
    public AnimeModel.SourceModel fillVideoSources(AnimeModel.SourceModel s, String parentName, String parentLink, String link)
    {
        if(s == null)
        {
            s = new AnimeModel.SourceModel();
            s.name = "Default";
            s.url = link;
        }
        try
        {
            int type = hostIndex(link);
            if(type == 0)
            {
                // Links without a query string are URL-decoded first, turning %xx escapes and '+'
                // into characters. The decoded link is what gets fetched and prefixed to each
                // entry.
                if(!link.contains("?"))
                {
                    link = URLDecoder.decode(link, "UTF-8");
                }
                HtmlSource htmlSource = new HtmlSource(link);
                // The page is loaded with a script that clicks the first element with classes "btn
                // btn-sm btn-default", so the player buttons are present before parsing.
                Element document = htmlSource.fetchDocumentWithScript("video-icerik", "", "document.getElementsByClassName('btn btn-sm btn-default')[0].click();");
                Element tableBlock = document.getElementById("videodetay");
                List<Element> elementList = tableBlock.getElementsByAttributeValueContaining("onclick", "&v=");
                Iterator<Element> iterator = elementList.iterator();
                while(iterator.hasNext())
                {
                    Element i = iterator.next();
                    // Each onclick containing "&v=" is kept whole, with "; return false;"
                    // shortened to ";".
                    String raw = i.attr("onclick").replace("; return false;", ";");
                    String l = link + "->" + raw;
                    s.links.add(l);
                }
            }
            else if(type == 1)
            {
                if(!link.contains("?"))
                {
                    link = URLDecoder.decode(link, "UTF-8");
                }
                HtmlSource htmlSource = new HtmlSource(link);
                Element document = htmlSource.parseDocumentFrom("videoPlayerButtons");
                Element ulTag = document.getElementsByClass("episodePlayers").first();
                List<Element> liElement = ulTag.getElementsByTag("a");
                for(Element e : liElement)
                {
                    // Anchors without a "video" attribute are skipped.
                    String l = AppUtils.getAttribute(e, "video");
                    if(AppUtils.isNullOrEmpty(l))
                    {
                        continue;
                    }
                    l = link + "->" + l;
                    s.links.add(l);
                }
            }
            return s;
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Returns titles from the first page of recent additions only (the loop runs once for i = 1),
     * or an empty list when AppUtils.useHostUpdated is off. Failures return whatever was gathered
     * so far.
     */
    public ArrayList<String> getRecentNames()
    {
        ArrayList<String> names = new ArrayList<>();
        if(!AppUtils.useHostUpdated)
        {
            return names;
        }
        try
        {
            for(int i = 1; i < 2; i++)
            {
                String url = recentUrlTemplate + i;
                String data = new HtmlSource(url, primaryHost).fetchText();
                Document document = Jsoup.parse(data);
                Elements elements = document.getElementsByClass("col-md-6 col-sm-6 col-xs-12");
                Iterator<Element> iterator = elements.iterator();
                while(iterator.hasNext())
                {
                    Element ele = iterator.next();
                    // Removes the episode suffix: "Foo 12. Bölüm İzle" loses "12. Bölüm İzle",
                    // then trimming leaves "Foo". Duplicates keep their first position.
                    String title = ele.getElementsByTag("a").first().text().trim().replaceAll("\\d+\\. Bölüm.*", "").trim();
                    if(!names.contains(title))
                    {
                        names.add(title);
                    }
                }
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
        return names;
    }

    /**
     * Each line is matched against every "KEY:" prefix, and the value is the rest of the line; a
     * later line for the same key overwrites an earlier one. "YES" in any case makes a flag true,
     * and any other value makes it false. USER_AGENT is applied twice, once through setUserAgent
     * for primaryHost and once into AppUtils.userAgent.
     */
    public void loadConfig()
    {
        String data = AppUtils.downloadString(turkishConfigFile, 5000);
        String[] lines = data.split("\n");
        for(String s : lines)
        {
            if(s.startsWith("EXCEPT_LINK:"))
            {
                AppUtils.exceptLink = s.substring("EXCEPT_LINK:".length());
            }
            if(s.startsWith("EXCEPT_TEXT:"))
            {
                AppUtils.exceptText = s.substring("EXCEPT_TEXT:".length());
            }
            if(s.startsWith("USER_AGENT:"))
            {
                AppUtils.setUserAgent(primaryHost, s.substring("USER_AGENT:".length()));
            }
            if(s.startsWith("STRING_CAPCHA:"))
            {
                AppUtils.captchaString = s.substring("STRING_CAPCHA:".length());
            }
            if(s.startsWith("STRING_5SECOND:"))
            {
                AppUtils.fiveSecondString = s.substring("STRING_5SECOND:".length());
            }
            if(s.startsWith("VIDEOS_SUPPORT:"))
            {
                AppUtils.videosSupport = s.substring("VIDEOS_SUPPORT:".length());
            }
            if(s.startsWith("EXCEPT_TEXT:"))
            {
                AppUtils.exceptText = s.substring("EXCEPT_TEXT:".length());
            }
            if(s.startsWith("HOST_FORMAT_OLD:"))
            {
                AppUtils.hostFormatOld = s.substring("HOST_FORMAT_OLD:".length());
            }
            // Rewrites the templates and hosts by replacing AppUtils.hostFormatOld with the new
            // base. HOST_FORMAT_OLD therefore has to come earlier in the file, and it is treated
            // as a regular expression. animeListHosts and animeListLinks are not rewritten here.
            if(s.startsWith("HOST_URL_CHANGE:"))
            {
                baseHost = s.substring("HOST_URL_CHANGE:".length());
                animeListUrlTemplate = animeListUrlTemplate.replaceFirst(AppUtils.hostFormatOld, baseHost);
                ajaxUrlTemplate = ajaxUrlTemplate.replaceFirst(AppUtils.hostFormatOld, baseHost);
                siteHost = siteHost.replaceFirst(AppUtils.hostFormatOld, baseHost);
                primaryHost = primaryHost.replaceFirst(AppUtils.hostFormatOld, baseHost);
                recentUrlTemplate = recentUrlTemplate.replaceFirst(AppUtils.hostFormatOld, baseHost);
                fullListUrl = fullListUrl.replaceFirst(AppUtils.hostFormatOld, baseHost);
                hostAlternate = hostAlternate.replaceFirst(AppUtils.hostFormatOld, baseHost);
            }
            if(s.startsWith("SHOW_SPLASH_ADS:"))
            {
                AppUtils.showSplashAds = s.substring("SHOW_SPLASH_ADS:".length()).equalsIgnoreCase("YES");
            }
            if(s.startsWith("HTTP_ACCEPT:"))
            {
                AppUtils.httpAccept = s.substring("HTTP_ACCEPT:".length());
            }
            if(s.startsWith("HTTP_ACCEPT_LANGUAGE:"))
            {
                AppUtils.httpAcceptLanguage = s.substring("HTTP_ACCEPT_LANGUAGE:".length());
            }
            if(s.startsWith("USER_AGENT:"))
            {
                AppUtils.userAgent = s.substring("USER_AGENT:".length());
            }
            if(s.startsWith("USE_HOST:"))
            {
                AppUtils.useHost = s.substring("USE_HOST:".length()).equalsIgnoreCase("YES");
            }
            if(s.startsWith("USE_INFO_HOST:"))
            {
                AppUtils.useInfoHost = s.substring("USE_INFO_HOST:".length()).equalsIgnoreCase("YES");
            }
            if(s.startsWith("USE_HOST_UPDATED:"))
            {
                AppUtils.useHostUpdated = s.substring("USE_HOST_UPDATED:".length()).equalsIgnoreCase("YES");
            }
            if(s.startsWith("USE_LIST_HOST:"))
            {
                AppUtils.useListHost = s.substring("USE_LIST_HOST:".length()).equalsIgnoreCase("YES");
            }
            if(s.startsWith("USE_HOST_REDIRECT:"))
            {
                AppUtils.useHostRedirect = s.substring("USE_HOST_REDIRECT:".length()).equalsIgnoreCase("YES");
            }
            if(s.startsWith("USE_HOST_WEB:"))
            {
                AppUtils.useHostWeb = s.substring("USE_HOST_WEB:".length()).equalsIgnoreCase("YES");
            }
            if(s.startsWith("USE_DETAIL_HOST:"))
            {
                AppUtils.useDetailHost = s.substring("USE_DETAIL_HOST:".length()).equalsIgnoreCase("YES");
            }
            if(s.startsWith("AUTO_SYNC:"))
            {
                AppUtils.autoSync = s.substring("AUTO_SYNC:".length()).equalsIgnoreCase("YES");
            }
            if(s.startsWith("LIST_ANIME_HOST:"))
            {
                // LIST_ANIME_HOST and LIST_ANIME_LINK are split on ';', one entry per host
                // position.
                animeListHosts = s.substring("LIST_ANIME_HOST:".length()).split(";");
            }
            if(s.startsWith("LIST_ANIME_LINK:"))
            {
                animeListLinks = s.substring("LIST_ANIME_LINK:".length()).split(";");
            }
            if(s.startsWith("HOST_DELAY_ADS:"))
            {
                try
                {
                    AppUtils.hostDelayAds = Integer.parseInt(s.substring("HOST_DELAY_ADS:".length()));
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }
            }
            if(s.startsWith("LIST_ANIME_TEMPLATE:"))
            {
                // All-or-nothing: one non-numeric entry such as "0;x" leaves the previous
                // listTemplateTypes in place.
                String t[] = s.substring("LIST_ANIME_TEMPLATE:".length()).split(";");
                try
                {
                    int[] x = new int[t.length];
                    for(int i = 0; i < t.length; i++)
                    {
                        x[i] = Integer.parseInt(t[i]);
                    }
                    listTemplateTypes = x;
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }
            }
            if(s.startsWith("LINK:"))
            {
                AppUtils.configLink = s.substring("LINK:".length());
            }

        }
    }

    /**
     * Restores synced data from map. Lists are copied only when no local lists exist. Anime
     * records are restored only for keys named in the merged local lists, which are read after the
     * list restore so restored lists count. Other keys are written only when absent locally. When
     * task is given, it must be a SettingFragment.SyncDataTask, and it receives progress 50, 60
     * and 80.
     */
    public void restorePreferences(HashMap<String, ?> map, AsyncTask task)
    {
        if(map == null)
        {
            return;
        }
        try
        {
            if(!AppUtils.getInstance().hasLocalLists(MyApplication.getContext()))
            {
                AppUtils.getInstance().restoreList(map, "FAVORITES");
                AppUtils.getInstance().restoreList(map, "FOLLOW");
                AppUtils.getInstance().restoreList(map, "BLOCK");
                AppUtils.getInstance().restoreList(map, "DOWNLOAD");
                AppUtils.getInstance().restoreList(map, "RECENT");
            }
            if(task != null)
            {
                ((SettingFragment.SyncDataTask) task).reportProgress(50);
            }
            // A fresh pool per call; allowing core threads to time out lets idle threads end after
            // one minute.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(AppUtils.corePoolSize, AppUtils.maxPoolSize, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
            executor.allowCoreThreadTimeOut(true);

            ArrayList<String> keyDown = AppUtils.getInstance().getDefaultStore().getList("FAVORITES");
            keyDown.addAll(AppUtils.getInstance().getDefaultStore().getList("FOLLOW"));
            keyDown.addAll(AppUtils.getInstance().getDefaultStore().getList("BLOCK"));
            keyDown.addAll(AppUtils.getInstance().getDefaultStore().getList("DOWNLOAD"));
            keyDown.addAll(AppUtils.getInstance().getDefaultStore().getList("RECENT"));
            AppUtils.getInstance().getDefaultStore();
            // One editor is shared by every restore task and committed once, after the pool has
            // drained.
            SharedPreferences.Editor edit = PreferenceEditors.getEditor();
            Set<String> keySet = map.keySet();
            String[] keys = keySet.toArray(new String[0]);
            for(String key : keys)
            {
                Object value = map.get(key);
                if(key.startsWith("ANIME-"))
                {
                    String key2 = key.replaceFirst("ANIME-", "");
                    if(keyDown.contains(key2))
                    {
                        // The lambda receives the prefixed key; restoreAnimePref strips the prefix
                        // again.
                        executor.execute(() -> restoreAnimePref(value, key, edit));
                    }
                }
                else
                {
                    boolean exists = AppUtils.getInstance().getDefaultStore() != null && AppUtils.getInstance().getDefaultStore().hasKey(key);
                    if(!exists)
                    {
                        try
                        {
                            // The value type is found by trying casts in order: Integer, then
                            // Boolean, then String. Any other type, such as Long or Float, falls
                            // through all three and is only printed.
                            edit.putInt(key, (Integer) value);
                        }
                        catch(ClassCastException e2)
                        {
                            try
                            {
                                edit.putBoolean(key, (Boolean) value);
                            }
                            catch(ClassCastException e)
                            {
                                try
                                {
                                    edit.putString(key, (String) value);
                                }
                                catch(ClassCastException ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            if(task != null)
            {
                ((SettingFragment.SyncDataTask) task).reportProgress(60);
            }
            // shutdown lets queued tasks finish, and awaitTermination blocks for up to 3 minutes.
            // The commit below runs whether or not they all finished.
            executor.shutdown();
            executor.awaitTermination(3, TimeUnit.MINUTES);
            if(task != null)
            {
                ((SettingFragment.SyncDataTask) task).reportProgress(80);
            }
            edit.commit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Case-sensitive lexicographic order by title; used for the service-supplied list.
     */
    private static int compareTitlesForSort(AnimeModel o1, AnimeModel o2)
    {
        return o1.title.compareTo(o2.title);
    }

    /**
     * Same ordering as compareTitlesForSort; used for the scraped list.
     */
    private static int compareTitlesForList(AnimeModel o1, AnimeModel o2)
    {
        return o1.title.compareTo(o2.title);
    }

    /**
     * Registers a single job with id 0 for AnimeJobService that may run after at least 3 hours
     * (10800000 ms) and must run by 5 hours (18000000 ms). Cancelling every job first leaves this
     * as the only one the app has scheduled; a cancel failure is printed and scheduling continues.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleSync(Context context) {
        ComponentName componentName = new ComponentName(context, AnimeJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
        builder.setMinimumLatency(10800000L);
        builder.setOverrideDeadline(18000000L);

        // Schedule job
        JobScheduler tm = context.getSystemService(JobScheduler.class);
        try {
            tm.cancelAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        tm.schedule(builder.build());
    }


    /**
     * Uses the email saved under "AnimeTurkishInfo" (empty when none) to fetch sync data and
     * restore it without progress reporting. It then records the sync account and reloads app
     * data.
     */
    public void refreshAccount(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
        String username = sp.getString("Email", "");
        HashMap<String, ?> map = AppUtils.fetchSyncData("AnimeTurkish", username);
        restorePreferences(map, null);
        AppUtils.saveSyncAccount("AnimeTurkish", username);
        AppUtils.getInstance().reloadData(context, false);
    }
}

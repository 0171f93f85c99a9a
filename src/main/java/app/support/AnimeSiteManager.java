/*
 * Builds and refreshes anime records by scraping detail pages from the configured site or by
 * taking JSON from an optional detail service, and reads a remote key/value config file that
 * rewrites the mutable static hosts, URL formats, server templates and AppUtils flags that the
 * scraping methods depend on. The usual flow is syncAnime loading a stored AnimeModel,
 * loadAnimeDetails choosing a link and asking getServerTemplate which parser applies, and the
 * result being saved through AnimeRepository. getAllAnime and getLatestTitles fill lists from a
 * list service or a listing page. syncPreferences merges a downloaded preferences map into local
 * storage, restoring saved anime entries on a worker pool before one commit. The scheduling
 * methods queue a single delayed background sync through JobScheduler.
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
import ani.appworld.en.activity.SettingFragment;
import ani.appworld.en.notifications.AnimeJobService;
import ani.appworld.module.AnimeModel;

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

/**
 * Lớp xử lý nội dung từ website phim
 * - Tải thông tin phim từ website
 * - Đăng ký và khôi phục dữ liệu người dùng
 * - Cấu hình và đồng bộ dữ liệu
 */
public class AnimeSiteManager {
    /**
     * Created lazily by getInstance; the class holds no instance fields, so every caller shares
     * the same static state whichever instance it holds.
     */
    private static AnimeSiteManager instance = null;
    
    //region Các tệp cấu hình từ xa
    public static final String englishFileUrl = AppUtils.configUrl + "english.tvt";
    public static final String mapEnglishFileUrl = AppUtils.mapConfigUrl + "map_english.tvt";
    //endregion
    
    //region Cài đặt cho các mục đích khác nhau
    public static final String[] listPagePaths = {
            "/latest-update.html",  // Mới cập nhật nhất
            "/most-popular.html",   // Phổ biến nhiều nhất
            "/new-hot.html",        // Mới hot
            ".html",                // Trang mặc định
    };
    
    public static final String[] statusPageNames = {
            "completed.html",       // Hoàn thành
            "ongoing.html",         // Đang tiếp tục
    };

    /**
     * Arrays.asList gives a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException; entries can only be replaced with set.
     */
    public static final List<String> adultGenres = Arrays.asList(
            "18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut"
    );

    //endregion

    //region Cấu hình URL và máy chủ mặc định
    public static String hostList = "https://kissanime.so;https://kissanime.ac;https://kissanime.si;https://kissanime.nz";
    /**
     * hostList above holds hosts separated by ';'; getServerTemplate and loadAnimeDetails test
     * links against each entry, and a HOST_LIST_OLD config line replaces it. currentHost is the
     * replacement text put wherever AppUtils.oldHostFormat matches, both when a HOST_URL_CHANGE
     * line rewrites the formats below and when a link is fetched.
     */
    public static String currentHost = "https://kisame.tv";
    /**
     * The %s and %d placeholders are filled with String.format; a HOST_URL_CHANGE config line
     * rewrites the host part of this and the following URL fields, but not animeHosts or
     * searchLinkFormats.
     */
    public static String animeListUrlFormat = "https://kisame.tv/anime-list%s?page=%d";
    public static String genreUrlFormat = "https://kisame.tv/genre/%s/?page=%d";
    public static String alphaListUrlFormat = "https://kisame.tv/anime-list/%s/?page=%d";
    public static String latestUpdateUrlFormat = "https://kisame.tv/anime-list/latest-update.html?page=%d";
    public static String homeUrl = "https://kisame.tv";
    public static String refererUrl = "https://kisame.tv";
    public static String searchUrlFormat = "https://kisame.tv/search.html?keyword=%s&page=%d";
    /**
     * Starts empty, so the HOST_URL_CHANGE rewrite leaves it empty unless something else assigns
     * it first.
     */
    public static String defaultUrl = "";
    public static String mediaLinkPrefix = "https://embed.streamx.me/?";

    /**
     * Replaced wholesale by a LIST_SERVER config line split on ';'.
     */
    public static String[] serverNames = {"ptserver", "oserver", "vserver", "hserver", "fserver"};
    
    /**
     * Parallel to serverTemplates: the host at index i uses the template at index i, so
     * serverTemplates needs at least as many entries. A LIST_ANIME_HOST line replaces it, and
     * loadAnimeDetails also indexes it by the path count of a custom link.
     */
    public static String[] animeHosts = {
            "https://kisame.tv",
    };

    /**
     * Only the first entry is read here; getAllAnime URL-encodes it into the list service request.
     * Replaced by a LIST_ANIME_LINK config line.
     */
    public static String[] searchLinkFormats = {
            "https://kisame.tv/search.html?keyword=%s&page=%d",
    };

    /**
     * Template 0 is the only value for which loadAnimeDetails and fetchServers parse a page; with
     * the single default entry every known host maps to 0. Replaced only when every part of a
     * LIST_ANIME_TEMPLATE line parses as an int.
     */
    public static int[] serverTemplates = {
            0,
    };
    //endregion

    //region Danh sách thể loại anime
    public static String[] genreNames = {
            "Action", "Adventure", "Cars", "Cartoon", "Comedy", "Dementia",
            "Demons", "Drama", "Dub", "Ecchi", "Fantasy", "Game", "Harem",
            "Historical", "Horror", "Josei", "Kids", "Magic", "Martial Arts",
            "Mecha", "Military", "Movie", "Music", "Mystery", "ONA", "OVA",
            "Parody", "Police", "Psychological", "Romance", "Samurai",
            "School", "Sci-Fi", "Seinen", "Shoujo", "Shoujo Ai", "Shounen",
            "Shounen Ai", "Slice of Life", "Space", "Special", "Sports",
            "Super Power", "Supernatural", "Thriller", "Vampire", "Yuri"
    };

    /**
     * Each slug is the genreNames entry at the same index, lowercased, with spaces turned into
     * hyphens ("Martial Arts" to "martial-arts"), so the two arrays must be edited together to
     * keep indexes aligned.
     */
    public static String[] genreSlugs = {
            "action", "adventure", "cars", "cartoon", "comedy", "dementia",
            "demons", "drama", "dub", "ecchi", "fantasy", "game", "harem",
            "historical", "horror", "josei", "kids", "magic", "martial-arts",
            "mecha", "military", "movie", "music", "mystery", "ona", "ova",
            "parody", "police", "psychological", "romance", "samurai",
            "school", "sci-fi", "seinen", "shoujo", "shoujo-ai", "shounen",
            "shounen-ai", "slice-of-life", "space", "special", "sports",
            "super-power", "supernatural", "thriller", "vampire", "yuri"
    };
    //endregion

    //region Quản lý luồng và bộ nhớ
    private static Map<String, Thread> runningThreads = new HashMap<>();

    /**
     * With an unbounded LinkedBlockingQueue the pool never grows past its single core thread, so
     * tasks given to it run one after another.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 10,
            1, TimeUnit.MINUTES,
            new LinkedBlockingQueue<Runnable>());
    //endregion

    /**
     * Lấy instance duy nhất của AnimeSiteManager (Singleton pattern)
     * @return instance của AnimeSiteManager
     */
    public static AnimeSiteManager getInstance() {
        // Lazy creation with no locking; two threads arriving together could each build an
        // instance, which is harmless here since all state is static.
        if (instance == null) {
            instance = new AnimeSiteManager();
        }
        return instance;
    }

    /**
     * Xác định loại máy chủ dựa trên URL
     * @param link URL cần kiểm tra
     * @return ID của mẫu máy chủ
     */
    public static int getServerTemplate(final String link) {
        String host = AppUtils.getHost(link, refererUrl)
                .replace("https", "http")
                .replaceAll("\\/\\/ww(w|\\d?)+\\.", "//");
        // A link on any host listed in hostList is rewritten onto currentHost via the
        // oldHostFormat pattern and normalised again, so retired hosts resolve to the template of
        // the current one; only the first matching entry is used.
        for (String text : hostList.split(";")) {
            if (host.contains(text.replace("https", "http"))) {
                host = host
                        .replaceAll(AppUtils.oldHostFormat, currentHost)
                        .replace("https", "http")
                        .replaceAll("\\/\\/ww(w|\\d?)+\\.", "//");
                break;
            }
        }
        // Each animeHosts entry is normalised the same way and compared ignoring case; the first
        // equal entry decides, returning serverTemplates at the same index.
        int i = 0;
        while (i < animeHosts.length) {
            if (animeHosts[i]
                    .replace("https", "http")
                    .replaceAll("\\/\\/ww(w|\\d?)+\\.", "//")
                    .equalsIgnoreCase(host)) {
                return serverTemplates[i];
            } else {
                i++;
            }
        }
        // Unknown hosts fall back to template 0, the page layout parsed by loadAnimeDetails and
        // fetchServers.
        return 0;
    }

    /**
     * Lấy chi tiết anime từ web
     * @param title Tiêu đề anime
     * @return Đối tượng AnimeModel chứa thông tin anime
     */
    public AnimeModel fetchAnime(final String title) {
        // Starts from a blank model holding only the title, so what comes back depends wholly on
        // loadAnimeDetails; any exception is printed and the partly filled model is still
        // returned.
        AnimeModel anime = new AnimeModel();
        anime.title = title;
        try {
            // A null link means details are found only through the detail service or a
            // customAnimeLinks entry for this title; otherwise loadAnimeDetails returns early and
            // the model keeps just its title.
            loadAnimeDetails(title, anime, null);
            if (anime.url.isEmpty()) {
                return anime;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return anime;
    }

    /**
     * Đồng bộ anime với web, lấy mới nhất nếu cần
     * @param title Tiêu đề anime
     */
    public boolean syncAnime(final String title) {
        try {
            // The stored copy is the baseline; after loadAnimeDetails refreshes this object, a
            // second load from the repository below is what the new first episode is compared
            // against.
            AnimeModel anime = AnimeRepository.load(title);
            // An anime already flagged is not fetched again until something clears fetched.
            if (anime.fetched) {
                return true;
            }
            String url = anime.url;
            // With no saved page URL the title is looked up from scratch; fetchAnime saves it
            // through loadAnimeDetails only when the title is not stored yet, and false is
            // returned either way.
            if (url.isEmpty()) {
                fetchAnime(title);
                return false;
            }
            // Passing the saved URL lets loadAnimeDetails scrape it; inside three hours of the
            // last fetch with episodes present it returns at once and nothing changes.
            loadAnimeDetails(title, anime, anime.url);
            // An empty episode list makes get(0) throw, which lands in the catch below and returns
            // false.
            String epNew = anime.episodes.get(0).title;
            AnimeModel animeNewer = AnimeRepository.load(title);
            if (animeNewer.episodes.size() > 0) {
                // A new episode is assumed when the refreshed first title is non-empty and
                // differs, ignoring case, from the stored one; for "Episode 12" against stored
                // "Episode 11" the model goes through updateAnime, is flagged fetched and saved.
                if (!epNew.isEmpty() && !epNew.equalsIgnoreCase(animeNewer.episodes.get(0).title)) {
                    anime = AppUtils.getInstance().updateAnime(anime);
                    anime.fetched = true;
                    AnimeRepository.save(anime);
                }
            }
            // updatedOn is recorded for every title that reaches here, whether or not a new
            // episode was found.
            String latestEpisode = anime.updatedOn;
            AppUtils.saveLatestEpisode(AppUtils.getInstance().getLatestEpisodeStore(), title, latestEpisode);
            // True when this call (or an earlier one not yet seen in Detail) found a new episode.
            return anime.fetched;
        } catch (Throwable e) {
            // Any failure, including a network or parse error inside loadAnimeDetails, reports no
            // new episode.
            e.printStackTrace();
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    /**
     * Lên lịch đồng bộ anime
     * @param context Context của ứng dụng
     */
    public void scheduleSyncJob(Context context) {
        // Job id 0 runs AnimeJobService; the latencies below are in milliseconds, 10,800,000 and
        // 18,000,000.
        ComponentName name = new ComponentName(context, AnimeJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, name);
        // Chạy sau 3 giờ, chậm nhất 5 giờ
        builder.setMinimumLatency(10800000L);
        builder.setOverrideDeadline(18000000L);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        try {
            // cancelAll removes every job this app has scheduled, not just id 0, so exactly one
            // pending sync job remains after schedule; a failure here is printed and scheduling
            // still goes ahead.
            scheduler.cancelAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        scheduler.schedule(builder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    /**
     * Hủy lịch đồng bộ anime
     * @param context Context của ứng dụng
     */
    public void cancelScheduledSync(Context context) {
        // Cancels all of the app's scheduled jobs, the same call scheduleSyncJob makes before
        // rescheduling.
        context.getSystemService(JobScheduler.class).cancelAll();
    }

    /**
     * Runs on the worker pool of syncPreferences and only writes into the shared editor; nothing
     * is saved until that method commits. Errors are printed and skip just this entry.
     */
    private static void restoreAnimeEntry(Object value, String key, SharedPreferences.Editor editor) {
        String json = (String) value;
        try {
            // Keys look like "ANIME-" plus the title, so "ANIME-Naruto" gives the title "Naruto".
            String title = key.replaceFirst("ANIME-", "");
            ArrayList<String> list = AppUtils.getInstance().getStorage().getList("DOWNLOAD");
            // A title not stored locally gets the backup JSON copied as-is under the same key,
            // without parsing.
            if (!AnimeRepository.isStored(title)) {
                editor.putString("ANIME-" + title, json);
            } else if (!list.contains(title)) {
                AnimeModel currentAnime = AnimeRepository.fromJson(json);
                // Unparseable JSON or an empty title leaves the local record alone.
                if (currentAnime != null && !currentAnime.title.isEmpty()) {
                    AnimeRepository.saveTo(currentAnime, editor);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Đồng bộ dữ liệu người dùng từ máy chủ
     * @param context Context của ứng dụng
     */
    public void syncUserData(Context context) {
        // The email saved under "Email" in the "AnimeOnlineInfo" preferences identifies the
        // backup; an empty string is passed on when none is saved.
        String email = context
                .getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE)
                .getString("Email", "");

        // No task is passed, so no progress is reported; the downloaded map goes through
        // syncPreferences before the sync is marked finished and data is reloaded.
        syncPreferences(AppUtils.downloadUserData("AnimeOnline", email), null);
        AppUtils.finishUserDataSync("AnimeOnline", email);
        AppUtils.getInstance().reloadData(context, false);
    }

    /**
     * Same as syncUserData.
     */
    public void syncAccount(Context context) {
        syncUserData(context);
    }

    /**
     * Đồng bộ dữ liệu từ bản đồ SharedPreferences
     * @param sharedPreferencesMap Bản đồ SharedPreferences
     * @param task Đối tượng tác vụ đồng bộ (có thể null)
     */
    public void syncPreferences(HashMap<String, ?> sharedPreferencesMap,
                                AsyncTask task) {
        // A missing download leaves local data untouched.
        if (sharedPreferencesMap == null) return;
        try {
            // The five title lists are merged from the backup only when the device has no local
            // data; otherwise local lists stand and only the other steps below apply.
            if (!AppUtils.getInstance().hasLocalData(MyApplication.getContext())) {
                AppUtils.getInstance().mergeList(sharedPreferencesMap, "FAVORITES");
                AppUtils.getInstance().mergeList(sharedPreferencesMap, "FOLLOW");
                AppUtils.getInstance().mergeList(sharedPreferencesMap, "BLOCK");
                AppUtils.getInstance().mergeList(sharedPreferencesMap, "DOWNLOAD");
                AppUtils.getInstance().mergeList(sharedPreferencesMap, "RECENT");
            }
            if (task != null) {
                ((SettingFragment.SyncDataTask) task).reportProgress(50);
            }
            // A fresh pool per call, so its shutdown below cannot affect other work; with the
            // unbounded queue at most corePoolSize threads run, and allowCoreThreadTimeOut lets
            // even those exit when idle.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    AppUtils.corePoolSize, AppUtils.maxPoolSize,
                    1, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>()
            );
            executor.allowCoreThreadTimeOut(true);
            // Titles in any of the five lists, read after the merge above, decide which "ANIME-"
            // entries get restored; a title that is in no list is skipped.
            ArrayList<String> list = AppUtils.getInstance().getStorage().getList("FAVORITES");
            list.addAll(AppUtils.getInstance().getStorage().getList("FOLLOW"));
            list.addAll(AppUtils.getInstance().getStorage().getList("BLOCK"));
            list.addAll(AppUtils.getInstance().getStorage().getList("DOWNLOAD"));
            list.addAll(AppUtils.getInstance().getStorage().getList("RECENT"));
            AppUtils.getInstance().getStorage();
            // One editor collects every write from this loop and from the pool tasks, so the whole
            // restore lands in a single commit at the end.
            SharedPreferences.Editor edit = PreferenceEditors.edit();
            Set<String> setKeys = sharedPreferencesMap.keySet();
            // Iterates over an array copy of the keys rather than the live key set.
            for (String key : setKeys.toArray(new String[0])) {
                Object value = sharedPreferencesMap.get(key);
                // Anime records go to the pool because restoreAnimeEntry may parse JSON; all other
                // keys are handled inline.
                if (key.startsWith("ANIME-")) {
                    if (list.contains(key.replaceFirst("ANIME-", ""))) {
                        executor.execute(() -> restoreAnimeEntry(value, key, edit));
                    }
                } else {
                    // A plain preference is copied only when local storage is missing or lacks the
                    // key, so existing local values win over the backup.
                    if (AppUtils.getInstance().getStorage() == null
                            || !AppUtils.getInstance().getStorage().hasKey(key)) {
                        // The value's type is found by trying casts in order Integer, Boolean,
                        // String; for example a Boolean fails the Integer cast and is stored with
                        // putBoolean. Any other type, such as Long or Float, is only printed and
                        // not copied.
                        try {
                            edit.putInt(key, (Integer) value);
                        } catch (ClassCastException notInteger) {
                            try {
                                edit.putBoolean(key, (Boolean) value);
                            } catch (ClassCastException notBoolean) {
                                try {
                                    edit.putString(key, (String) value);
                                } catch (ClassCastException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            if (task != null) {
                ((SettingFragment.SyncDataTask) task).reportProgress(60);
            }
            // shutdown lets queued restores finish, and awaitTermination blocks for at most three
            // minutes so the commit below sees their writes.
            executor.shutdown();
            executor.awaitTermination(3, TimeUnit.MINUTES);
            if (task != null) {
                ((SettingFragment.SyncDataTask) task).reportProgress(80);
            }
            // commit writes synchronously, and only after progress has reached 80; an exception
            // earlier in the method skips it, so nothing from this sync is saved.
            edit.commit();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Lấy danh sách tên anime mới cập nhật
     * @return Danh sách tên anime
     */
    public ArrayList<String> getLatestTitles() {
        // Returns an empty list unless the remote config turned on USE_HOST_UPDATED.
        ArrayList<String> strList = new ArrayList<>();
        if (!AppUtils.useHostUpdated) return strList;
        int i = 1;
        // Starting at 1 with the bound below 2, only page 1 of the latest-update listing is read.
        while (i < 2) {
            try {
                String pageUrl = String.format(Locale.getDefault(), latestUpdateUrlFormat, i);
                HtmlSource HtmlSource = new HtmlSource(pageUrl);
                Element doc = HtmlSource.fetchDocumentRaw();
                // Each child of the first "listing" element is one entry, and the text of its
                // first link is the title.
                for (Element item : doc.getElementsByClass("listing").first().children()) {
                    String name = item.getElementsByTag("a").first().text().trim();
                    // Duplicates are dropped while keeping first-seen order.
                    if (!strList.contains(name)) {
                        strList.add(name);
                    }
                }
                i++;
            } catch (Throwable e) {
                // A failed fetch or a page without the expected markup stops paging; titles
                // gathered so far are still returned.
                e.printStackTrace();
                break;
            }
        }
        return strList;
    }

    /**
     * String.compareTo is ordinal and case-sensitive, so "Zeta" sorts before "alpha".
     */
    private static int compareByName(AnimeModel a1, AnimeModel a2) {
        return a1.title.compareTo(a2.title);
    }

    /**
     * Lấy danh sách tất cả anime
     * @return Danh sách đối tượng AnimeModel
     */
    public synchronized List<AnimeModel> getAllAnime() {
        // Nếu danh sách rỗng và đang được tải, chờ đến khi có kết quả
        if (AppUtils.allAnime.size() == 0 && AppUtils.allAnimeLoading) {
            // synchronized makes other callers on this instance queue at the monitor; the polling
            // waits for a loader elsewhere that fills AppUtils.allAnime while allAnimeLoading is
            // set.
            try {
                // Polls once a second, at most 30 times (waited counts milliseconds up to 30000),
                // about 30 seconds in all, while another caller is loading the list.
                for (int waited = 0; waited < 30000 && AppUtils.allAnime.size() == 0; waited += 1000) {
                    Thread.sleep(1000);
                }

                // The shared list is returned itself, not copied, so callers see later changes to
                // it.
                if (AppUtils.allAnime.size() > 0) {
                    AppUtils.allAnimeLoading = false;
                    return AppUtils.allAnime;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        
        // The loading flag is raised before the request so concurrent readers poll instead of
        // starting a second download; every path below clears it again.
        if (AppUtils.allAnime.size() == 0) {
            AppUtils.allAnimeLoading = true;
            try {
                if (AppUtils.useListHost) {
                    // The list service URL gets the app name and the URL-encoded first search link
                    // format, with a 20,000 ms timeout.
                    String response = AppUtils.httpGet(
                            String.format(AppUtils.listHostUrlFormat, "AnimeOnline",
                                    AppUtils.urlEncode(searchLinkFormats[0])), 20000
                    );
                    if (response != null && !response.isEmpty()) {
                        List<AnimeModel>fetchedAnime = AnimeRepository.listFromJson(response);
                        if (fetchedAnime != null && fetchedAnime.size() > 0) {
                            // Passing through a HashSet drops repeats according to AnimeModel's
                            // equality and loses the order, which the sort by title then restores.
                            Set<AnimeModel> set = new HashSet<>();
                            set.addAll(fetchedAnime);
                            AppUtils.allAnime.clear();
                            AppUtils.allAnime.addAll(set);
                            // The shared list is cleared and refilled in place, so holders of the
                            // same list object see the new contents.
                            Collections.sort(AppUtils.allAnime, (o1, o2) -> compareByName(o1, o2));
                            AppUtils.allAnimeLoading = false;
                            return AppUtils.allAnime;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Reached when the list host is off, the response is empty or unusable, or a fetch failed;
        // the current list, possibly empty, is returned.
        AppUtils.allAnimeLoading = false;
        return AppUtils.allAnime;
    }

    /**
     * Tải cấu hình từ máy chủ
     */
    public void loadRemoteConfig() {
        // Five-second timeout. The file is read as lines of KEY:value; each line is tested against
        // every prefix and the rest of the line after the prefix becomes the value, so a key that
        // repeats later in the file overrides earlier lines.
        String configString = AppUtils.httpGet(
                englishFileUrl,
                5 * 1000
        );
        // Đọc thông tin từ máy chủ
        for (String str : configString.split("\n")) {
            if (str.startsWith("EXCEPT_LINK:")) {
                AppUtils.exceptLink = str.substring("EXCEPT_LINK:".length());
            }

            if (str.startsWith("EXCEPT_TEXT:")) {
                AppUtils.exceptText = str.substring("EXCEPT_TEXT:".length());
            }

            // The user agent is registered for refererUrl as it stands when this line is read, so
            // a HOST_URL_CHANGE line placed later does not move it.
            if (str.startsWith("USER_AGENT:")) {
                AppUtils.setUserAgent(refererUrl
                        , str.substring("USER_AGENT:".length())
                );
            }
            if (str.startsWith("STRING_CAPCHA:")) {
                AppUtils.captchaString = str.substring("STRING_CAPCHA:".length());
            }
            if (str.startsWith("STRING_5SECOND:")) {
                AppUtils.fiveSecondString = str.substring("STRING_5SECOND:".length());
            }

            if (str.startsWith("VIDEOS_SUPPORT:")) {
                AppUtils.videosSupport = str.substring("VIDEOS_SUPPORT:".length());
            }

            if (str.startsWith("EXCEPT_TEXT:")) {
                AppUtils.exceptText = str.substring("EXCEPT_TEXT:".length());
            }
            if (str.startsWith("HOST_FORMAT_OLD:")) {
                AppUtils.oldHostFormat = str.substring("HOST_FORMAT_OLD:".length());
            }

            // The rewrite uses AppUtils.oldHostFormat as it is when this line is read, so
            // HOST_FORMAT_OLD must come earlier in the file for its new pattern to apply; only the
            // first match in each field is replaced.
            if (str.startsWith("HOST_URL_CHANGE:")) {
                currentHost = str.substring("HOST_URL_CHANGE:".length());
                animeListUrlFormat = animeListUrlFormat
                        .replaceFirst(AppUtils.oldHostFormat, currentHost);
                genreUrlFormat = genreUrlFormat
                        .replaceFirst(AppUtils.oldHostFormat, currentHost);
                alphaListUrlFormat = alphaListUrlFormat
                        .replaceFirst(AppUtils.oldHostFormat, currentHost);
                homeUrl = homeUrl
                        .replaceFirst(AppUtils.oldHostFormat, currentHost);
                refererUrl = refererUrl
                        .replaceFirst(AppUtils.oldHostFormat, currentHost);
                latestUpdateUrlFormat = latestUpdateUrlFormat
                        .replaceFirst(AppUtils.oldHostFormat, currentHost);
                searchUrlFormat = searchUrlFormat
                        .replaceFirst(AppUtils.oldHostFormat, currentHost);
                defaultUrl = defaultUrl
                        .replaceFirst(AppUtils.oldHostFormat, currentHost);
            }

            // Replaces the semicolon-separated host list that getServerTemplate and
            // loadAnimeDetails test links against.
            if (str.startsWith("HOST_LIST_OLD:")) {
                hostList = str.substring("HOST_LIST_OLD:".length());
            }
            if (str.startsWith("SHOW_SPLASH_ADS:")) {
                AppUtils.showSplashAds = str.substring("SHOW_SPLASH_ADS:".length()).equalsIgnoreCase("YES");
            }
            if (str.startsWith("HTTP_ACCEPT:")) {
                AppUtils.httpAccept = str.substring("HTTP_ACCEPT:".length());
            }
            if (str.startsWith("HTTP_ACCEPT_LANGUAGE:")) {
                AppUtils.httpAcceptLanguage =
                        str.substring("HTTP_ACCEPT_LANGUAGE:".length());
            }
            if (str.startsWith("USER_AGENT:")) {
                AppUtils.userAgent =
                        str.substring("USER_AGENT:".length());
            }
            // These flags become true only for the value YES in any letter case; any other value
            // sets them false.
            if (str.startsWith("USE_HOST:")) {
                AppUtils.useHost
                        = str.substring("USE_HOST:".length()).equalsIgnoreCase("YES");
            }
            if (str.startsWith("USE_INFO_HOST:")) {
                AppUtils.useInfoHost
                        = str.substring("USE_INFO_HOST:".length()).equalsIgnoreCase("YES");
            }
            if (str.startsWith("USE_HOST_UPDATED:")) {
                AppUtils.useHostUpdated
                        = str.substring("USE_HOST_UPDATED:".length()).equalsIgnoreCase("YES");
            }
            if (str.startsWith("USE_LIST_HOST:")) {
                AppUtils.useListHost
                        = str.substring("USE_LIST_HOST:".length()).equalsIgnoreCase("YES");
            }
            if (str.startsWith("USE_HOST_REDIRECT:")) {
                AppUtils.useHostRedirect
                        = str.substring("USE_HOST_REDIRECT:".length()).equalsIgnoreCase("YES");
            }
            if (str.startsWith("USE_HOST_WEB:")) {
                AppUtils.useHostWeb
                        = str.substring("USE_HOST_WEB:".length()).equalsIgnoreCase("YES");
            }
            if (str.startsWith("USE_DETAIL_HOST:")) {
                AppUtils.useDetailHost
                        = str.substring("USE_DETAIL_HOST:".length()).equalsIgnoreCase("YES");
            }
            if (str.startsWith("AUTO_SYNC:")) {
                AppUtils.autoSync
                        = str.substring("AUTO_SYNC:".length()).equalsIgnoreCase("YES");
            }
            // LIST_ANIME_HOST and LIST_ANIME_TEMPLATE replace parallel arrays, so both lines
            // should list the same number of entries in the same order.
            if (str.startsWith("LIST_ANIME_HOST:")) {
                animeHosts = str.substring("LIST_ANIME_HOST:".length()).split(";");
            }
            if (str.startsWith("LIST_ANIME_LINK:")) {
                searchLinkFormats = str.substring("LIST_ANIME_LINK:".length()).split(";");
            }
            if (str.startsWith("ANIME_MEDIA_LINK:")) {
                mediaLinkPrefix = str.substring("ANIME_MEDIA_LINK:".length());
            }
            if (str.startsWith("LIST_SERVER:")) {
                serverNames = str.substring("LIST_SERVER:".length()).split(";");
            }
            // A value that is not an int leaves the previous delay in place.
            if (str.startsWith("HOST_DELAY_ADS:")) {
                try {
                    AppUtils.hostDelayAds = Integer.parseInt(str.substring("HOST_DELAY_ADS:".length()));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // All-or-nothing: "0;1;0" becomes {0, 1, 0}, while "0;x" fails on the second part and
            // keeps the old array.
            if (str.startsWith("LIST_ANIME_TEMPLATE:")) {
                String[] sServerTemplate = str.substring("LIST_ANIME_TEMPLATE:".length())
                        .split(";");
                try {
                    int[] arr = new int[sServerTemplate.length];
                    for (int i = 0; i < sServerTemplate.length; i++) {
                        arr[i] = Integer.parseInt(sServerTemplate[i]);
                    }
                    serverTemplates = arr;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Any line starting with "LINK:" sets appLink.
            if (str.startsWith("LINK:")) {
                AppUtils.appLink = str.substring("LINK:".length());
            }

        }
    }
    /**
     * Tải chi tiết anime từ nguồn
     * @param title Tiêu đề anime
     * @param animeTmp Mô hình anime
     * @param tempAnimeLink Liên kết anime tạm
     */
    public void loadAnimeDetails(
            final String title,
            final AnimeModel animeTmp,
            final String tempAnimeLink) {
        // The window is 3 * 60 * 60 * 1000 = 10,800,000 ms; a model fetched two hours ago that
        // already has episodes is left as it is, while one with no episodes is always refreshed.
        final long cur = System.currentTimeMillis();
        final long threeHours = 3 * 60 * 60 * 1000;
        final long delta = cur - animeTmp.lastFetched;
        if (delta < threeHours && animeTmp.episodes.size() > 0) {
            return;
        }
        // Current values are captured as defaults. If scraping fails, the model is rewritten with
        // these, so no field is blanked; only lastFetched moves forward.
        final String defName = animeTmp.title;
        final String defDescription = animeTmp.description;
        final String defTotEp = animeTmp.episodeCount;
        final String defViews = animeTmp.views;
        final String defGenres = animeTmp.genres;
        final String defReleaseTime = animeTmp.releaseDate;
        final String defTotRate = animeTmp.score;
        final String defImgUrl = animeTmp.coverUrl;
        final String defLastEp = animeTmp.updatedOn;
        final String defStatus = animeTmp.status;
        final String defLastUpdate = animeTmp.firstEpisodeTitle;
        final String defLastStreaming = animeTmp.firstEpisodeUrl;
        final String defOtherName = animeTmp.altTitle;
        final String defAuthor = animeTmp.author;
        String name = defName;
        String description = defDescription;
        String totep = defTotEp;
        String views = defViews;
        String genres = defGenres;
        String releaseTime = defReleaseTime;
        String totrate = defTotRate;
        String imgUrl = defImgUrl;
        String status = defStatus;
        String latestEp = defLastEp;
        String otherName = defOtherName;
        String author = defAuthor;
        // The trimmed original title, not the possibly renamed one, is the key for custom links
        // and for the stored check.
        final String keyDef = title.trim();
        List<AnimeModel.EpisodeModel> episodes = new ArrayList<>();
        try {
            // When the detail service is on it is tried first, with the app name, the encoded
            // saved URL and the encoded title; only a reply with at least one episode is used, and
            // anything else falls through to scraping.
            if (AppUtils.useDetailHost) {
                String keyUrl = String.format(AppUtils.detailHostUrlFormat,
                        "AnimeOnline", AppUtils.urlEncode(animeTmp.url), AppUtils.urlEncode(animeTmp.title));
                String jsonData = AppUtils.httpGet(keyUrl, 20000);
                if (jsonData != null && !jsonData.isEmpty()) {
                    AnimeModel animeTemp = AnimeRepository.fromJson(jsonData);
                    if (animeTemp.episodes != null) {
                        if (animeTemp.episodes.size() > 0) {
                            // Each field is taken from the service only when non-empty, so blank
                            // values there never erase what the model already holds.
                            animeTmp.title = AppUtils.isEmpty(animeTemp.title) ? animeTmp.title : animeTemp.title;
                            animeTmp.description = AppUtils.isEmpty(animeTemp.description) ? animeTmp.description : animeTemp.description;
                            animeTmp.episodeCount = AppUtils.isEmpty(animeTemp.episodeCount) ? animeTmp.episodeCount : animeTemp.episodeCount;
                            animeTmp.views = AppUtils.isEmpty(animeTemp.views) ? animeTmp.views : animeTemp.views;
                            animeTmp.genres = AppUtils.isEmpty(animeTemp.genres) ? animeTmp.genres : animeTemp.genres;
                            animeTmp.releaseDate = AppUtils.isEmpty(animeTemp.releaseDate) ? animeTmp.releaseDate : animeTemp.releaseDate;
                            animeTmp.coverUrl = AppUtils.isEmpty(animeTemp.coverUrl) ? animeTmp.coverUrl : animeTemp.coverUrl;
                            animeTmp.url = AppUtils.isEmpty(animeTemp.url) ? animeTmp.url : animeTemp.url;
                            // A service refresh always clears fetched.
                            animeTmp.fetched = false;
                            animeTmp.updatedOn = AppUtils.isEmpty(animeTemp.updatedOn) ? animeTmp.updatedOn : animeTemp.updatedOn;
                            animeTmp.status = AppUtils.isEmpty(animeTemp.status) ? animeTmp.status : animeTemp.status;
                            animeTmp.score = AppUtils.isEmpty(animeTemp.score) ? animeTmp.score : animeTemp.score;
                            animeTmp.firstEpisodeTitle = AppUtils.isEmpty(animeTemp.firstEpisodeTitle) ? animeTmp.firstEpisodeTitle : animeTemp.firstEpisodeTitle;
                            animeTmp.firstEpisodeUrl = AppUtils.isEmpty(animeTemp.firstEpisodeUrl) ? animeTmp.firstEpisodeUrl : animeTemp.firstEpisodeUrl;
                            animeTmp.altTitle = AppUtils.isEmpty(animeTemp.altTitle) ? animeTmp.altTitle : animeTemp.altTitle;
                            animeTmp.author = AppUtils.isEmpty(animeTemp.author) ? animeTmp.author : animeTemp.author;
                            // The episode list is replaced in place with the service's list.
                            animeTmp.episodes.clear();
                            animeTmp.episodes.addAll(animeTemp.episodes);
                            // Only a title not stored yet is saved here; an already stored model
                            // is changed in memory and left for the caller to save.
                            if (!AnimeRepository.isStored(keyDef)) {
                                AnimeRepository.save(animeTmp);
                            }
                            // Returns before scraping and without updating lastFetched.
                            return;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        String link = null;
        // A custom entry uses its last path and the host at the same index in animeHosts: two
        // paths give animeHosts[1] resolved with paths[1], so animeHosts needs at least as many
        // entries as the path array.
        if (AppUtils.customAnimeLinks.containsKey(keyDef)) {
            String[] paths = AppUtils.customAnimeLinks.get(keyDef);
            link = AppUtils.resolveUrl(animeHosts[paths.length - 1], paths[paths.length - 1]);
        } else {
            link = tempAnimeLink;
        }
        // No link from either source ends the call with the model unchanged.
        if (AppUtils.isEmpty(link)) {
            return;
        }
        int serverTemplate;
        try {
            // The referer is the link's host, falling back to refererUrl, and is used below to
            // resolve relative image and episode URLs.
            String referer = AppUtils.getHost(link, AnimeSiteManager.refererUrl);
            serverTemplate = getServerTemplate(link);
            // Only template 0 is parsed; any other template skips the block, so the defaults
            // captured above are written back with the new link and time.
            if (serverTemplate == 0) {
                if (AppUtils.containsAny(link, AnimeSiteManager.hostList, ";")) {
                    link = link.toLowerCase()
                            .replaceFirst("\\.\\d+", "")
                            .replace("/anime/", "/info/");
                    if (link.endsWith("/")) {
                        link = link.substring(0, link.length() - 1);
                    }
                }
                // The old-host pattern is swapped for currentHost before fetching, while the
                // stored url stays as the unswapped link.
                String extraHost = link.replaceAll(AppUtils.oldHostFormat, AnimeSiteManager.currentHost);
                HtmlSource HtmlSource = new HtmlSource(extraHost);
                Element doc = HtmlSource.fetchDocumentDefault();
                Element titleElement = doc.getElementsByClass("bigChar").first();
                Element infoBlock = doc.getElementsByClass("barContentInfo").first();
                Element imgBlock = doc.getElementsByClass("barContentImg").first();
                Element descElement = infoBlock.getElementsByClass("des").first();
                List<Element> tagP = infoBlock.getElementsByTag("p");
                int startIndex = 0;
                // Stops before the last paragraph, so that one is never read. Labels are removed
                // with replace, keeping the leading space: "Status: Ongoing" gives " Ongoing".
                while (startIndex < tagP.size() - 1) {
                    String text = tagP.get(startIndex).text().trim();
                    if (text.startsWith("Status:")) {
                        status = text.replace("Status:", "");
                    }
                    if (text.startsWith("Views:")) {
                        views = text.replace("Views:", "");
                    }
                    if (text.startsWith("Genres:")) {
                        genres = text.replace("Genres:", "");
                    }
                    startIndex++;
                }
                // A missing title or info block throws here or above and is caught below, leaving
                // every field at its default.
                name = titleElement.text().trim();
                String url;
                // The cover is replaced only when the image block exists and its src is non-empty,
                // resolved against the referer.
                if (imgBlock != null) {
                    url = AppUtils.getAttribute(imgBlock.getElementsByTag("img").first(), "src");
                    if (!AppUtils.isEmpty(url)) {
                        imgUrl = AppUtils.resolveUrl(referer, url);
                    }
                }
                description = AppUtils.getText(descElement, "");
                // Tập mới nhất sẽ lấy từ danh sách tập
                latestEp = "";
                // Every row except the "head" row is one episode: the first link gives its title
                // and URL and the last span its date. Each episode gets one "Default" source
                // pointing at the episode page, which fetchServers can later expand.
                for (Element row : doc.getElementsByClass("listing").first().children()) {
                    if (row.className().equalsIgnoreCase("head")) {
                        continue;
                    } else {
                        Element anchor = row.getElementsByTag("a").first();
                        Element dateSpan = row.getElementsByTag("span").last();
                        String episodeTitle = anchor.text().trim();
                        url = AppUtils.resolveUrl(referer, anchor.attr("href").trim());
                        String episodeDate = dateSpan.text().trim();
                        AnimeModel.EpisodeModel episode = new AnimeModel.EpisodeModel();
                        episode.title = episodeTitle;
                        episode.url = url;
                        episode.date = episodeDate;
                        AnimeModel.SourceModel sourceModel = new AnimeModel.SourceModel();
                        sourceModel.name = "Default";
                        sourceModel.url = url;
                        episode.sources.add(sourceModel);
                        episodes.add(episode);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // An empty scrape keeps the previous episodes instead of wiping them.
        if (episodes.size() > 0) {
            animeTmp.episodes.clear();
            animeTmp.episodes.addAll(episodes);
        }
        // Every field is written back here, either scraped or the captured default.
        animeTmp.title = name;
        animeTmp.description = description;
        animeTmp.episodeCount = totep;
        animeTmp.views = views;
        animeTmp.genres = genres;
        animeTmp.releaseDate = releaseTime;
        animeTmp.coverUrl = imgUrl;
        // Stores the link after any info-page rewrite, so the next sync fetches the rewritten
        // address.
        animeTmp.url = link;
        animeTmp.updatedOn = latestEp;
        animeTmp.status = status;
        animeTmp.score = totrate;
        animeTmp.altTitle = otherName;
        animeTmp.author = author;
        animeTmp.lastFetched = System.currentTimeMillis();
        // The first entry of the list fills the first-episode fields; updatedOn falls back to that
        // episode's date since the scrape cleared latestEp.
        if (animeTmp.episodes.size() > 0) {
            animeTmp.firstEpisodeTitle = animeTmp.episodes.get(0).title; //Tên tập mới nhất
            animeTmp.firstEpisodeUrl = animeTmp.episodes.get(0).url;
            if (AppUtils.isEmpty(animeTmp.updatedOn)) {
                animeTmp.updatedOn = animeTmp.episodes.get(0).date; //Cập nhật tập mới nhất
            }
        } else {
            animeTmp.firstEpisodeTitle = defLastUpdate;
            animeTmp.firstEpisodeUrl = defLastStreaming;
        }
        // Saves only a title not yet stored and only when this scrape found episodes; stored
        // models are left for the caller to save.
        if (!AppUtils.isEmpty(keyDef) && episodes.size() > 0) {
            if (!AnimeRepository.isStored(keyDef)) {
                AnimeRepository.save(animeTmp);
            }
        }
    }

    /**
     * Lấy chi tiết máy chủ cho tập anime
     * @param source Mô hình nguồn (tạo mới nếu null)
     * @param episodeName Tên tập phim
     * @param episodeUrl URL tập phim
     * @param referer URL trang tập phim để đọc danh sách máy chủ
     */
    public AnimeModel.SourceModel fetchServers(AnimeModel.SourceModel source,final String episodeName, final String episodeUrl, final String referer) {
        // With no source given, a "Default" source pointing at the episode page is created.
        if (source == null) {
            source = new AnimeModel.SourceModel();
            source.name = "Default";
            source.url = referer;
        }
        try {
            // Only template-0 hosts are parsed; for others, or on any fetch or parse error, the
            // source comes back without new links.
            int serverTemplate = getServerTemplate(referer);
            if (serverTemplate == 0) {
                String extraHost = referer.replaceAll(AppUtils.oldHostFormat, currentHost);
                HtmlSource HtmlSource = new HtmlSource(extraHost);
                Element doc = HtmlSource.fetchDocumentDefault();
                // Each option of the "selectServer" element carries a server URL in its value
                // attribute; options with an empty value are skipped.
                Element serverSelect = doc.getElementById("selectServer");
                for (Element element : serverSelect.getElementsByTag("option")) {
                    String hrefNew = element.attr("value");
                    if (AppUtils.isEmpty(hrefNew)) {
                        continue;
                    }
                    // Resolved against an empty base, so the value must already be an absolute URL
                    // to be usable.
                    hrefNew = AppUtils.resolveUrl("", hrefNew);
                    // Links are appended to those already on the source, so calling twice with the
                    // same source adds every option again.
                    source.links.add(hrefNew);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The same object that was passed in is returned, or the newly created one when null was
        // passed.
        return source;
    }
}

/*
 * Stand-in for the web site of the Indonesian source (app.support.AnimeIndoSource and
 * ani.appworld.id.*: animeindo.cam, animeindo.cc), which cannot be reached from here. It serves, from
 * the data file stubs/site/data/id.json, pages in the shape those classes parse: the paged
 * "latest" list and the genre pages (HomeFragment, fetchLatestTitles), the anime list
 * (getAnimeList), the series pages (loadDetails), the episode pages with their server pages
 * (loadVideoLinks), and the covers (drawn here) and video files they point at. The video files in
 * stubs/site/data/media are a 2 s test clip (sample.mp4) and its HLS cut (hls/), made with
 *   ffmpeg -f lavfi -i testsrc=size=160x90:rate=10:duration=2 -f lavfi -i sine=frequency=440:duration=2
 *          -c:v libx264 -profile:v baseline -pix_fmt yuv420p -crf 35 -c:a aac -b:a 32k -ac 1 -shortest sample.mp4
 *   ffmpeg -i sample.mp4 -c copy -bsf:v h264_mp4toannexb -f hls -hls_time 2 -hls_list_size 0
 *          -hls_segment_filename hls/seg%d.ts hls/index.m3u8
 *
 * Requests arrive as "<url()>/<original host><original path>?<query>": AppUtils.siteServerUrl
 * makes the app's OkHttp clients rewrite every outside URL that way. Plain Java
 * (com.sun.net.httpserver), no Android: tests call start(port)/url()/stop(); by hand:
 *   java stubs/site/SiteServer.java [port] [data file]      (then curl http://127.0.0.1:8090/animeindo.cam/)
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class SiteServer
{
    /** The data file used when none is given: system property "appworld.siteData", else this path. */
    public static final String DEFAULT_DATA = "stubs/site/data/id.json";
    public static final int DEFAULT_PORT = 8090;

    private final Path dataFile;
    private final Path mediaDir;
    private Map<String, Object> data;
    private volatile boolean upcomingReleased;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public SiteServer()
    {
        this(Paths.get(System.getProperty("appworld.siteData", DEFAULT_DATA)));
    }

    public SiteServer(Path dataFile)
    {
        this.dataFile = dataFile.toAbsolutePath();
        this.mediaDir = this.dataFile.getParent().resolve("media");
    }

    // ---- Control --------------------------------------------------------------------------------

    /** Reads the data file and serves on 127.0.0.1:port (0 = any free port). */
    public synchronized SiteServer start(int port) throws IOException
    {
        reload();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SiteServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** "http://127.0.0.1:<port>": the value for AppUtils.siteServerUrl / -Dappworld.siteServerUrl. */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop()
    {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    /** Reads the data file again (pages always follow the data in memory). */
    @SuppressWarnings("unchecked")
    public synchronized void reload() throws IOException
    {
        data = (Map<String, Object>) new Json(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).value();
    }

    /** Episodes marked "upcoming" in the data appear on the site from now on (a new episode is out). */
    public void releaseUpcoming()
    {
        upcomingReleased = true;
    }

    /** Hides the "upcoming" episodes again. */
    public void hideUpcoming()
    {
        upcomingReleased = false;
    }

    /** Every request served so far, as "<host><path>[?query]" (what the app asked for). */
    public List<String> requests()
    {
        return new ArrayList<>(requests);
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        SiteServer site = args.length > 1 ? new SiteServer(Paths.get(args[1])) : new SiteServer();
        site.start(port);
        System.out.println("Stand-in site for " + site.hosts() + " at " + site.url()
                + "  (run the app with -Dappworld.siteServerUrl=" + site.url() + ")");
        System.out.println("  e.g. " + site.url() + "/animeindo.cam/page/1   new episode out: " + site.url() + "/_site/release");
        Thread.currentThread().join();
    }

    // ---- The data -------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o)
    {
        return o instanceof List ? (List<Object>) o : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o)
    {
        return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
    }

    private static String str(Map<String, Object> m, String key)
    {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private List<String> hosts()
    {
        return new ArrayList<>(map(data.get("listTemplates")).keySet());
    }

    private int pageSize()
    {
        Object v = data.get("pageSize");
        return v instanceof Number && ((Number) v).intValue() > 0 ? ((Number) v).intValue() : 10;
    }

    private List<Map<String, Object>> animeList()
    {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object a : list(data.get("anime"))) out.add(map(a));
        return out;
    }

    private Map<String, Object> anime(String slug)
    {
        for (Map<String, Object> a : animeList()) if (str(a, "slug").equals(slug)) return a;
        return null;
    }

    /** The anime's episodes on the site now, oldest first. */
    private List<Map<String, Object>> episodes(Map<String, Object> anime)
    {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : list(anime.get("episodes")))
        {
            Map<String, Object> ep = map(e);
            if (Boolean.TRUE.equals(ep.get("upcoming")) && !upcomingReleased) continue;
            out.add(ep);
        }
        return out;
    }

    private Map<String, Object> episode(Map<String, Object> anime, String number)
    {
        for (Map<String, Object> ep : episodes(anime)) if (str(ep, "number").equals(number)) return ep;
        return null;
    }

    private List<Map<String, Object>> servers(Map<String, Object> episode)
    {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object s : list(episode.containsKey("servers") ? episode.get("servers") : data.get("servers"))) out.add(map(s));
        return out;
    }

    private static boolean isMovie(Map<String, Object> anime)
    {
        return "movie".equalsIgnoreCase(str(anime, "type"));
    }

    private static String slugOf(String genre)
    {
        return genre.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "-");
    }

    private static String latestDate(List<Map<String, Object>> eps)
    {
        return eps.isEmpty() ? "" : str(eps.get(eps.size() - 1), "date");
    }

    /** Anime with at least one episode out, the most recently updated first ("latest" order). */
    private List<Map<String, Object>> latest()
    {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : animeList()) if (!episodes(a).isEmpty()) out.add(a);
        out.sort(Comparator.<Map<String, Object>, String>comparing(a -> latestDate(episodes(a))).reversed()
                .thenComparing(a -> str(a, "title")));
        return out;
    }

    // ---- URLs -----------------------------------------------------------------------------------

    private static String seriesUrl(String host, Map<String, Object> anime)
    {
        return "https://" + host + "/anime/" + str(anime, "slug") + "/";
    }

    private static String episodePath(Map<String, Object> anime, Map<String, Object> ep)
    {
        return isMovie(anime) ? str(anime, "slug") + "-movie" : str(anime, "slug") + "-episode-" + str(ep, "number");
    }

    private static String episodeUrl(String host, Map<String, Object> anime, Map<String, Object> ep)
    {
        return "https://" + host + "/" + episodePath(anime, ep) + "/";
    }

    private static String episodeLabel(Map<String, Object> anime, Map<String, Object> ep)
    {
        return isMovie(anime) ? str(anime, "title") : str(anime, "title") + " Episode " + str(ep, "number");
    }

    private static String coverUrl(String self, Map<String, Object> anime)
    {
        return self + "/media/cover/" + str(anime, "slug") + ".png";
    }

    /** The video behind server i (1-based) of an episode: a file on this server, maybe in a player wrapper. */
    private static String videoUrl(String self, String host, Map<String, Object> anime, Map<String, Object> ep,
                                   Map<String, Object> server, int i)
    {
        String base = self + "/media/" + str(anime, "slug") + "/" + str(ep, "number") + "/" + i;
        String media = "hls".equalsIgnoreCase(str(server, "media")) ? base + "/index.m3u8" : base + ".mp4";
        if ("gdriveplayer".equalsIgnoreCase(str(server, "wrap")))
        {
            return "https://" + host + "/wp-content/plugins/gdriveplayer/player.php?data=" + enc(media);
        }
        return media;
    }

    // ---- Requests -------------------------------------------------------------------------------

    private static final Pattern PAGE = Pattern.compile("^/(?:page/(\\d+)/?)?$");
    private static final Pattern GENRE = Pattern.compile("^/genres?/([^/]+)/?(?:page/(\\d+)/?)?$");
    private static final Pattern SERIES = Pattern.compile("^/anime/([^/]+)/?$");
    private static final Pattern EPISODE = Pattern.compile("^/(.+?)-(?:episode-([^/]+)|movie)/?$");
    private static final Pattern MEDIA = Pattern.compile("^/media/([^/]+)/([^/]+)/(\\d+)(\\.mp4|/index\\.m3u8|/([\\w.-]+\\.ts))$");
    private static final Pattern COVER = Pattern.compile("^/media/cover/([^/]+)\\.png$");

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String rawPath = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String self = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                    ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + server.getAddress().getPort());
            String rest = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
            int slash = rest.indexOf('/');
            String first = slash < 0 ? rest : rest.substring(0, slash);
            String path = slash < 0 ? "/" : rest.substring(slash);
            requests.add(rest + (query == null ? "" : "?" + query));

            if (first.equals("media"))
            {
                serveMedia(ex, rawPath);
                return;
            }
            if (first.equals("_site"))
            {
                if (path.startsWith("/release")) releaseUpcoming();
                else if (path.startsWith("/hide")) hideUpcoming();
                else if (path.startsWith("/reload")) reload();
                send(ex, 200, "text/plain; charset=utf-8", ("upcoming released: " + upcomingReleased + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object template = map(data.get("listTemplates")).get(first.replaceAll(":\\d+$", "").replaceFirst("^www\\.", ""));
            if (!(template instanceof Number))
            {
                notFound(ex);
                return;
            }
            String host = first.replaceAll(":\\d+$", "").replaceFirst("^www\\.", "");
            String html = page(self, host, ((Number) template).intValue(), URLDecoder.decode(path, "UTF-8"), params(query));
            if (html == null) notFound(ex);
            else send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            send(ex, 500, "text/plain", ("stand-in error: " + t).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> params(String query) throws IOException
    {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq < 0) out.put(URLDecoder.decode(pair, "UTF-8"), "");
            else out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    /** The HTML page for path on host, or null for 404. */
    private String page(String self, String host, int listTemplate, String path, Map<String, String> q)
    {
        Matcher m;
        if ((m = PAGE.matcher(path)).matches())
        {
            return latestPage(self, host, m.group(1) == null ? 1 : Integer.parseInt(m.group(1)));
        }
        if ((m = GENRE.matcher(path)).matches())
        {
            return genrePage(self, host, m.group(1), m.group(2) == null ? 1 : Integer.parseInt(m.group(2)));
        }
        if (path.matches("^/anime-list/?$"))
        {
            return animeListPage(host, listTemplate);
        }
        if ((m = SERIES.matcher(path)).matches())
        {
            Map<String, Object> anime = anime(m.group(1));
            return anime == null ? null : seriesPage(self, host, anime);
        }
        if (path.equals("/wp-content/plugins/gdriveplayer/player.php") && q.containsKey("data"))
        {
            return wrap("Player", "<video controls autoplay src=\"" + esc(q.get("data")) + "\" style=\"width:100%\"></video>\n"
                    + "<div class=\"player-note\">" + esc(q.get("data")) + "</div>\n");
        }
        if ((m = EPISODE.matcher(path)).matches())
        {
            Map<String, Object> anime = anime(m.group(1));
            if (anime == null || isMovie(anime) != (m.group(2) == null)) return null;
            List<Map<String, Object>> eps = episodes(anime);
            Map<String, Object> ep = isMovie(anime) ? (eps.isEmpty() ? null : eps.get(0)) : episode(anime, m.group(2));
            if (ep == null) return null;
            int server = 1;
            try
            {
                server = Integer.parseInt(q.getOrDefault("server", "1"));
            }
            catch (NumberFormatException e)
            {
                return null;
            }
            if (server < 1 || server > servers(ep).size()) return null;
            return episodePage(self, host, anime, eps, ep, server);
        }
        return null;
    }

    // ---- Pages (template 0: the selectors of AnimeIndoSource and id/HomeFragment) ---------------

    /** The site's frame: header, menu of the genres in the data, footer; pages are well over 500 characters. */
    private String wrap(String title, String body)
    {
        StringBuilder menu = new StringBuilder();
        List<String> genres = new ArrayList<>();
        for (Map<String, Object> a : animeList())
            for (Object g : list(a.get("genres"))) if (!genres.contains(String.valueOf(g))) genres.add(String.valueOf(g));
        Collections.sort(genres);
        for (String g : genres) menu.append("<li><a href=\"/genres/").append(slugOf(g)).append("/\">").append(esc(g)).append("</a></li>");
        return "<!DOCTYPE html>\n<html lang=\"id\">\n<head>\n<meta charset=\"UTF-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + esc(title) + " - AnimeIndo</title>\n"
                + "<meta name=\"description\" content=\"Nonton anime subtitle Indonesia: " + esc(title) + "\">\n"
                + "<style>body{font-family:sans-serif;margin:0}#menu li{display:inline;margin:0 4px}"
                + ".node,.node_gen{display:inline-block;width:150px;vertical-align:top}</style>\n"
                + "</head>\n<body>\n<div id=\"header\"><a class=\"logo\" href=\"/\">AnimeIndo</a>\n"
                + "<ul id=\"menu\"><li><a href=\"/anime-list/\">Daftar Anime</a></li>" + menu + "</ul></div>\n"
                + "<div id=\"main\">\n" + body + "</div>\n"
                + "<div id=\"footer\">AnimeIndo stand-in &middot; semua halaman dibuat dari data</div>\n</body>\n</html>\n";
    }

    private String pagination(String base, int page, int pages)
    {
        StringBuilder b = new StringBuilder("<div class=\"pagination\">");
        if (page > 1) b.append("<a class=\"prev\" href=\"").append(base).append(page - 1).append("/\">&laquo; Sebelumnya</a> ");
        for (int i = 1; i <= pages; i++)
        {
            if (i == page) b.append("<span class=\"current\">").append(i).append("</span> ");
            else b.append("<a href=\"").append(base).append(i).append("/\">").append(i).append("</a> ");
        }
        if (page < pages) b.append("<a class=\"next\" href=\"").append(base).append(page + 1).append("/\">Selanjutnya &raquo;</a>");
        return b.append("</div>\n").toString();
    }

    /** "/page/N": the anime updated most recently, each linking to its newest episode. */
    private String latestPage(String self, String host, int page)
    {
        List<Map<String, Object>> all = latest();
        int size = pageSize(), pages = Math.max(1, (all.size() + size - 1) / size);
        StringBuilder b = new StringBuilder("<h1 class=\"sct_title\">Update Terbaru</h1>\n<div id=\"sct_content\">\n");
        for (int i = (page - 1) * size; page >= 1 && i < Math.min(all.size(), page * size); i++)
        {
            Map<String, Object> a = all.get(i);
            List<Map<String, Object>> eps = episodes(a);
            Map<String, Object> ep = eps.get(eps.size() - 1);
            b.append("<div class=\"node\"><a href=\"").append(esc(episodeUrl(host, a, ep))).append("\">")
                    .append("<img src=\"").append(esc(coverUrl(self, a))).append("\" alt=\"").append(esc(str(a, "title"))).append("\">")
                    .append("<span class=\"title\">").append(esc(str(a, "title"))).append("</span></a>")
                    .append("<span class=\"eps\">").append(esc(isMovie(a) ? "Movie" : "Episode " + str(ep, "number"))).append("</span>")
                    .append("<span class=\"date\">").append(esc(str(ep, "date"))).append("</span></div>\n");
        }
        if (page > pages) b.append("<div class=\"empty\">Tidak ada anime di halaman ini.</div>\n");
        b.append("</div>\n");
        if (page <= pages) b.append(pagination("https://" + host + "/page/", page, pages));
        return wrap("Update Terbaru - Halaman " + page, b.toString());
    }

    /** "/genres/<slug>/page/N": the anime of that genre (by title), each linking to its series page. */
    private String genrePage(String self, String host, String genre, int page)
    {
        String wanted = slugOf(genre);
        String name = genre;
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> a : animeList())
        {
            for (Object g : list(a.get("genres")))
            {
                if (slugOf(String.valueOf(g)).equals(wanted))
                {
                    all.add(a);
                    name = String.valueOf(g);
                    break;
                }
            }
        }
        all.sort(Comparator.comparing(a -> str(a, "title")));
        int size = pageSize(), pages = Math.max(1, (all.size() + size - 1) / size);
        StringBuilder b = new StringBuilder("<h1 class=\"sct_title\">Genre: " + esc(name) + "</h1>\n<div id=\"sct_content\">\n");
        for (int i = (page - 1) * size; page >= 1 && i < Math.min(all.size(), page * size); i++)
        {
            Map<String, Object> a = all.get(i);
            b.append("<div class=\"node_gen\"><a href=\"").append(esc(seriesUrl(host, a))).append("\">")
                    .append("<img src=\"").append(esc(coverUrl(self, a))).append("\" alt=\"").append(esc(str(a, "title"))).append("\">")
                    .append("<span class=\"title\">").append(esc(str(a, "title"))).append("</span></a>")
                    .append("<span class=\"genres\">").append(esc(String.join(", ", strings(a.get("genres"))))).append("</span>")
                    .append("<span class=\"score\">").append(esc(str(a, "score"))).append("</span></div>\n");
        }
        if (all.isEmpty() || page > pages) b.append("<div class=\"empty\">Tidak ada anime di halaman ini.</div>\n");
        b.append("</div>\n");
        if (!all.isEmpty() && page <= pages) b.append(pagination("https://" + host + "/genres/" + wanted + "/page/", page, pages));
        return wrap("Genre " + name + " - Halaman " + page, b.toString());
    }

    /** "/anime-list": every anime, by title; ".list a.series" (template 0) or ".listpst a" (template 1). */
    private String animeListPage(String host, int template)
    {
        List<Map<String, Object>> all = animeList();
        all.sort(Comparator.comparing(a -> str(a, "title")));
        StringBuilder b = new StringBuilder("<h1>Daftar Anime</h1>\n");
        b.append(template == 1 ? "<div class=\"listpst\"><ul>\n" : "<div class=\"list\"><ul>\n");
        for (Map<String, Object> a : all)
        {
            b.append("<li>").append(template == 1 ? "<a href=\"" : "<a class=\"series\" href=\"")
                    .append(esc(seriesUrl(host, a))).append("\">").append(esc(str(a, "title"))).append("</a></li>\n");
        }
        b.append("</ul></div>\n");
        return wrap("Daftar Anime", b.toString());
    }

    /** "/anime/<slug>/": info ".nodeinfo" (img, ".anm_ifo li"), the first "p" = description, ".eps_lst li" oldest first after a header row. */
    private String seriesPage(String self, String host, Map<String, Object> a)
    {
        List<Map<String, Object>> eps = episodes(a);
        StringBuilder genres = new StringBuilder();
        for (String g : strings(a.get("genres")))
        {
            if (genres.length() > 0) genres.append(", ");
            genres.append("<a href=\"https://").append(host).append("/genres/").append(slugOf(g)).append("/\">").append(esc(g)).append("</a>");
        }
        StringBuilder b = new StringBuilder();
        b.append("<div class=\"nodeinfo\">\n<div class=\"thumb\"><img src=\"").append(esc(coverUrl(self, a)))
                .append("\" alt=\"").append(esc(str(a, "title"))).append("\"></div>\n")
                .append("<h1 class=\"entry-title\">").append(esc(str(a, "title"))).append("</h1>\n")
                .append("<ul class=\"anm_ifo\">\n")
                .append("<li><b>Type:</b> ").append(esc(str(a, "type"))).append("</li>\n")
                .append("<li><b>Status:</b> ").append(esc(str(a, "status"))).append("</li>\n")
                .append("<li><b>Aired:</b> ").append(esc(str(a, "aired"))).append("</li>\n")
                .append("<li><b>Studio:</b> ").append(esc(str(a, "studio"))).append("</li>\n")
                .append("<li><b>Genres:</b> ").append(genres).append("</li>\n")
                .append("<li><b>Score:</b> ").append(esc(str(a, "score"))).append(" (").append(eps.size() * 137 + 12).append(" votes)</li>\n")
                .append("<li><b>Episodes:</b> ").append(eps.size()).append("</li>\n")
                .append("</ul>\n</div>\n");
        b.append("<div class=\"desc\"><p>").append(esc(str(a, "description"))).append("</p></div>\n");
        b.append("<div class=\"eps_lst\"><ul>\n<li class=\"eps_head\"><span class=\"c1\">Episode</span><span class=\"c3\">Tanggal</span></li>\n");
        for (Map<String, Object> ep : eps)
        {
            b.append("<li><a href=\"").append(esc(episodeUrl(host, a, ep))).append("\">").append(esc(episodeLabel(a, ep)))
                    .append("</a><span class=\"c3\">").append(esc(str(ep, "date"))).append("</span></li>\n");
        }
        b.append("</ul></div>\n");
        return wrap(str(a, "title"), b.toString());
    }

    /** An episode page: ".preview iframe" (the chosen server), ".server a" (every server's page), ".nav all" (series link). */
    private String episodePage(String self, String host, Map<String, Object> a, List<Map<String, Object>> eps,
                               Map<String, Object> ep, int server)
    {
        List<Map<String, Object>> servers = servers(ep);
        String url = episodeUrl(host, a, ep);
        StringBuilder b = new StringBuilder();
        b.append("<h1 class=\"entry-title\">").append(esc(episodeLabel(a, ep))).append("</h1>\n")
                .append("<div class=\"preview\"><iframe src=\"").append(esc(videoUrl(self, host, a, ep, servers.get(server - 1), server)))
                .append("\" width=\"100%\" height=\"360\" frameborder=\"0\" allowfullscreen></iframe></div>\n");
        b.append("<div class=\"server\"><ul>\n");
        for (int i = 1; i <= servers.size(); i++)
        {
            b.append("<li").append(i == server ? " class=\"active\"" : "").append("><a href=\"").append(esc(url + "?server=" + i))
                    .append("\">").append(esc(str(servers.get(i - 1), "name"))).append("</a></li>\n");
        }
        b.append("</ul></div>\n");
        int idx = eps.indexOf(ep);
        b.append("<div class=\"nav all\">");
        if (idx > 0) b.append("<a class=\"prev\" href=\"").append(esc(episodeUrl(host, a, eps.get(idx - 1)))).append("\">&laquo; Sebelumnya</a> ");
        b.append("<a class=\"all\" href=\"").append(esc(seriesUrl(host, a))).append("\">Semua Episode</a>");
        if (idx < eps.size() - 1) b.append(" <a class=\"next\" href=\"").append(esc(episodeUrl(host, a, eps.get(idx + 1)))).append("\">Selanjutnya &raquo;</a>");
        b.append("</div>\n<div class=\"date\">").append(esc(str(ep, "date"))).append("</div>\n");
        return wrap(episodeLabel(a, ep), b.toString());
    }

    // ---- Media: covers drawn from the data's colour, video files from stubs/site/data/media ------

    private void serveMedia(HttpExchange ex, String rawPath) throws IOException
    {
        String path = URLDecoder.decode(rawPath, "UTF-8");
        Matcher m;
        if ((m = COVER.matcher(path)).matches())
        {
            Map<String, Object> a = anime(m.group(1));
            if (a == null) notFound(ex);
            else send(ex, 200, "image/png", cover(str(a, "color")));
            return;
        }
        if ((m = MEDIA.matcher(path)).matches())
        {
            Map<String, Object> a = anime(m.group(1));
            Map<String, Object> ep = a == null ? null : episode(a, m.group(2));
            int i = Integer.parseInt(m.group(3));
            if (ep == null || i < 1 || i > servers(ep).size())
            {
                notFound(ex);
                return;
            }
            boolean hls = "hls".equalsIgnoreCase(str(servers(ep).get(i - 1), "media"));
            if (m.group(4).equals(".mp4") && !hls)
            {
                sendFile(ex, mediaDir.resolve("sample.mp4"), "video/mp4");
                return;
            }
            if (m.group(4).equals("/index.m3u8") && hls)
            {
                sendFile(ex, mediaDir.resolve("hls/index.m3u8"), "application/vnd.apple.mpegurl");
                return;
            }
            if (m.group(5) != null && hls && Files.isRegularFile(mediaDir.resolve("hls").resolve(m.group(5))))
            {
                sendFile(ex, mediaDir.resolve("hls").resolve(m.group(5)), "video/mp2t");
                return;
            }
        }
        notFound(ex);
    }

    /** Sends a file, honouring a single "Range: bytes=a-b" (players ask for parts). */
    private static void sendFile(HttpExchange ex, Path file, String type) throws IOException
    {
        byte[] all = Files.readAllBytes(file);
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty()))
        {
            long from, to;
            if (m.group(1).isEmpty())
            {
                from = Math.max(0, all.length - Long.parseLong(m.group(2)));
                to = all.length - 1;
            }
            else
            {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? all.length - 1 : Math.min(all.length - 1, Long.parseLong(m.group(2)));
            }
            if (from >= all.length || from > to)
            {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
            byte[] part = new byte[(int) (to - from + 1)];
            System.arraycopy(all, (int) from, part, 0, part.length);
            send(ex, 206, type, part);
            return;
        }
        send(ex, 200, type, all);
    }

    /** A 120x170 PNG cover: the anime's colour with a darker band, drawn here (no image files). */
    private static byte[] cover(String color) throws IOException
    {
        int rgb = 0x777777;
        try
        {
            rgb = Integer.parseInt(color.replace("#", ""), 16);
        }
        catch (NumberFormatException ignored)
        {
        }
        int w = 120, h = 170;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++)
        {
            raw.write(0);
            boolean band = y > h * 2 / 3 && y < h * 2 / 3 + 24;
            for (int x = 0; x < w; x++)
            {
                int c = band ? (rgb >> 1) & 0x7f7f7f : rgb;
                raw.write((c >> 16) & 0xff);
                raw.write((c >> 8) & 0xff);
                raw.write(c & 0xff);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z))
        {
            raw.writeTo(d);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException
    {
        writeInt(out, body.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v)
    {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---- Helpers ---------------------------------------------------------------------------------

    private static List<String> strings(Object o)
    {
        List<String> out = new ArrayList<>();
        for (Object v : list(o)) out.add(String.valueOf(v));
        return out;
    }

    private static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s)
    {
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (IOException e)
        {
            return s;
        }
    }

    private static void notFound(HttpExchange ex) throws IOException
    {
        send(ex, 404, "text/html; charset=UTF-8",
                "<html><body><h1>Tidak ditemukan</h1></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            if (!head) out.write(body);
        }
    }

    /** The small JSON reader for the data file (objects, arrays, strings, numbers, true/false/null). */
    static final class Json
    {
        private final String s;
        private int i;

        Json(String s)
        {
            this.s = s;
        }

        Object value()
        {
            ws();
            char c = s.charAt(i);
            if (c == '{')
            {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true)
                {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[')
            {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true)
                {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + i);
            String num = s.substring(start, i);
            return num.matches("-?\\d+") ? (Number) Long.parseLong(num) : (Number) Double.parseDouble(num);
        }

        private String string()
        {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true)
            {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e)
                {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        private void ws()
        {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c)
        {
            if (s.charAt(i) != c) throw new IllegalArgumentException("JSON: expected '" + c + "' at " + i);
            i++;
        }
    }
}

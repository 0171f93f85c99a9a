/*
 * The Indonesian source's part of the stand-in site (app.support.AnimeIndoSource and
 * ani.appworld.id.*: animeindo.cam, animeindo.cc), built from stubs/site/data/id.json: the paged
 * "latest" list and the genre pages (HomeFragment, fetchLatestTitles), the anime list
 * (getAnimeList), the series pages (loadDetails), the episode pages with their server pages
 * (loadVideoLinks), and a player page that wraps a video ("gdriveplayer" servers). A host's
 * "listTemplates" value picks the shape of its anime list, series and episode pages: template 0
 * (".nodeinfo", ".eps_lst", ".server" pages) or template 1 (".bigcontent", ".lstepsiode", an
 * episode page whose "select.mirror" options hold the servers base64-encoded).
 */
package site;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdSite extends Site
{
    /** The hosts of the data's "listTemplates" (host -> page template). */
    @Override
    public List<String> hosts()
    {
        return new ArrayList<>(map(data.get("listTemplates")).keySet());
    }

    private static boolean isMovie(Map<String, Object> anime)
    {
        return "movie".equalsIgnoreCase(str(anime, "type"));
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

    /** The video behind server i (1-based) of an episode: a file on this server, maybe in a player wrapper. */
    private static String videoUrl(String self, String host, Map<String, Object> anime, Map<String, Object> ep,
                                   Map<String, Object> server, int i)
    {
        String media = videoUrl(self, anime, ep, i, "hls".equalsIgnoreCase(str(server, "media")));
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

    /** The HTML page for path on host, or null for 404. */
    @Override
    protected String page(String self, String host, String path, Map<String, String> q)
    {
        int listTemplate = ((Number) map(data.get("listTemplates")).get(host)).intValue();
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
            if (anime == null) return null;
            return listTemplate == 1 ? seriesPageTemplate1(self, host, anime) : seriesPage(self, host, anime);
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
            return listTemplate == 1 ? episodePageTemplate1(self, host, anime, eps, ep, server)
                    : episodePage(self, host, anime, eps, ep, server);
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

    /**
     * "/anime-list": every anime, by title; ".list a.series" (template 0, links relative to the site's
     * current host) or ".listpst a" (template 1).
     */
    private String animeListPage(String host, int template)
    {
        List<Map<String, Object>> all = animeList();
        all.sort(Comparator.comparing(a -> str(a, "title")));
        StringBuilder b = new StringBuilder("<h1>Daftar Anime</h1>\n");
        b.append(template == 1 ? "<div class=\"listpst\"><ul>\n" : "<div class=\"list\"><ul>\n");
        for (Map<String, Object> a : all)
        {
            b.append("<li>").append(template == 1 ? "<a href=\"" : "<a class=\"series\" href=\"")
                    .append(esc(template == 1 ? seriesUrl(host, a) : "/anime/" + str(a, "slug") + "/")).append("\">").append(esc(str(a, "title"))).append("</a></li>\n");
        }
        b.append("</ul></div>\n");
        return wrap("Daftar Anime", b.toString());
    }

    /** The anime's genres as links to their genre pages, separated by ", ". */
    private static String genreLinks(String host, Map<String, Object> a)
    {
        StringBuilder genres = new StringBuilder();
        for (String g : strings(a.get("genres")))
        {
            if (genres.length() > 0) genres.append(", ");
            genres.append("<a href=\"https://").append(host).append("/genres/").append(slugOf(g)).append("/\">").append(esc(g)).append("</a>");
        }
        return genres.toString();
    }

    /** "/anime/<slug>/": info ".nodeinfo" (img, ".anm_ifo li"), the first "p" = description, ".eps_lst li" oldest first after a header row. */
    private String seriesPage(String self, String host, Map<String, Object> a)
    {
        List<Map<String, Object>> eps = episodes(a);
        String genres = genreLinks(host, a);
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

    // ---- Pages (template 1: the selectors of AnimeIndoSource's ht == 1 branches) -----------------

    /**
     * "/anime/<slug>/" on a template-1 host: ".bigcontent" (img, itemprop "ratingValue", ".info-content span"
     * "Label: value", ".genxed"), ".entry-content" = description, ".lstepsiode li" newest first (a, ".date").
     */
    private String seriesPageTemplate1(String self, String host, Map<String, Object> a)
    {
        List<Map<String, Object>> eps = episodes(a);
        StringBuilder b = new StringBuilder();
        b.append("<div class=\"bigcontent\">\n<div class=\"thumb\"><img src=\"").append(esc(coverUrl(self, a)))
                .append("\" alt=\"").append(esc(str(a, "title"))).append("\"></div>\n")
                .append("<div class=\"infox\">\n<h1 class=\"entry-title\">").append(esc(str(a, "title"))).append("</h1>\n")
                .append("<div class=\"rating\"><strong>Rating ").append(esc(str(a, "score"))).append("</strong>")
                .append("<meta itemprop=\"ratingValue\" content=\"").append(esc(str(a, "score"))).append("\">")
                .append("<meta itemprop=\"ratingCount\" content=\"").append(eps.size() * 137 + 12).append("\"></div>\n")
                .append("<div class=\"info-content\">\n")
                .append("<span><b>Status:</b> ").append(esc(str(a, "status"))).append("</span>\n")
                .append("<span><b>Studio:</b> ").append(esc(str(a, "studio"))).append("</span>\n")
                .append("<span><b>Released on:</b> ").append(esc(str(a, "aired"))).append("</span>\n")
                .append("<span><b>Type:</b> ").append(esc(str(a, "type"))).append("</span>\n")
                .append("<span><b>Episodes:</b> ").append(eps.size()).append("</span>\n")
                .append("<span><b>Updated on:</b> ").append(esc(latestDate(eps))).append("</span>\n")
                .append("</div>\n<div class=\"genxed\">").append(genreLinks(host, a)).append("</div>\n</div>\n</div>\n");
        b.append("<div class=\"entry-content\"><p>").append(esc(str(a, "description"))).append("</p></div>\n");
        b.append("<div class=\"eplister lstepsiode\"><ul>\n");
        for (int i = eps.size() - 1; i >= 0; i--)
        {
            Map<String, Object> ep = eps.get(i);
            b.append("<li><span class=\"lchx\"><a href=\"").append(esc(episodeUrl(host, a, ep))).append("\">").append(esc(episodeLabel(a, ep)))
                    .append("</a></span><span class=\"date\">").append(esc(str(ep, "date"))).append("</span></li>\n");
        }
        b.append("</ul></div>\n");
        return wrap(str(a, "title"), b.toString());
    }

    /**
     * An episode page on a template-1 host: an "iframe" (the chosen server), "select.mirror" (every server: base64 of
     * the iframe markup of a player-wrapped server, of the video URL otherwise), ".btn-ep-nav" (series link).
     */
    private String episodePageTemplate1(String self, String host, Map<String, Object> a, List<Map<String, Object>> eps,
                                        Map<String, Object> ep, int server)
    {
        List<Map<String, Object>> servers = servers(ep);
        StringBuilder b = new StringBuilder();
        b.append("<h1 class=\"entry-title\">").append(esc(episodeLabel(a, ep))).append("</h1>\n")
                .append("<div class=\"player-embed\"><iframe src=\"").append(esc(videoUrl(self, host, a, ep, servers.get(server - 1), server)))
                .append("\" width=\"100%\" height=\"360\" frameborder=\"0\" allowfullscreen></iframe></div>\n");
        b.append("<div class=\"mobius\"><select class=\"mirror\" name=\"mirror\">\n<option value=\"\">Pilih Server Video</option>\n");
        for (int i = 1; i <= servers.size(); i++)
        {
            Map<String, Object> s = servers.get(i - 1);
            String video = videoUrl(self, host, a, ep, s, i);
            String value = "gdriveplayer".equalsIgnoreCase(str(s, "wrap"))
                    ? "<iframe src=\"" + esc(video) + "\" frameborder=\"0\" allowfullscreen></iframe>" : video;
            b.append("<option value=\"").append(Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8))).append("\"")
                    .append(i == server ? " selected" : "").append(">").append(esc(str(s, "name"))).append("</option>\n");
        }
        b.append("</select></div>\n");
        int idx = eps.indexOf(ep);
        b.append("<div class=\"naveps btn-ep-nav\">");
        if (idx > 0) b.append("<a rel=\"prev\" href=\"").append(esc(episodeUrl(host, a, eps.get(idx - 1)))).append("\">&laquo; Sebelumnya</a> ");
        b.append("<a href=\"").append(esc(seriesUrl(host, a))).append("\">Semua Episode</a>");
        if (idx < eps.size() - 1) b.append(" <a rel=\"next\" href=\"").append(esc(episodeUrl(host, a, eps.get(idx + 1)))).append("\">Selanjutnya &raquo;</a>");
        b.append("</div>\n<span class=\"date\">").append(esc(str(ep, "date"))).append("</span>\n");
        return wrap(episodeLabel(a, ep), b.toString());
    }
}

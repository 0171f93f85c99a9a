/*
 * The Turkish source's part of the stand-in site (app.support.TurkAnimeRepository and
 * ani.appworld.tr.*: turkanime.co, and turkanime.net where its remote config moves it), built
 * from stubs/site/data/tr.json: the paged lists (HomeFragment, getRecentNames: new episodes, new
 * series, by score; a genre's list in the order asked), the whole list (getAnimeList: tamliste),
 * the series pages with their episode list (loadAnimeDetails), the episode pages with their
 * player buttons (fillVideoSources), the player pages those name, and an embed page; on the
 * second list host (anizm.net, anizm.tv) the JSON list getAnimeList merges in.
 */
package site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds each page of the Turkish source on request from its loaded data rather than serving a
 * real site: page() tries the host check and then the path patterns in a fixed order and hands the
 * match to a builder, which wraps its body in the shared frame. A path no branch matches gives
 * null, as does a lookup that finds no series or episode or a player number outside the episode's
 * servers. The video, embed and player paths share one branch, and the player form carries the
 * episode number after the last dash of its b value.
 */
public class TrSite extends Site
{
    private static final Pattern RECENT = Pattern.compile("^/ajax/(yenieklenenanime|yenieklenenseriler|rankagore)&sayfa=(\\d+)$");
    private static final Pattern EPISODES = Pattern.compile("^/ajax/bolumler&animeId=([^&]+)$");
    private static final Pattern PLAYER = Pattern.compile("^/ajax/videosec&b=([^&]+)&v=(\\d+)$");
    private static final Pattern SERIES = Pattern.compile("^/anime/([^/]+)$");
    private static final Pattern VIDEO = Pattern.compile("^/video/(.+)-(\\d+)-bolum$");
    private static final Pattern EMBED = Pattern.compile("^/embed/([^/]+)/(\\d+)$");

    @Override
    protected String contentType(String path)
    {
        return path.endsWith(".asp") ? "application/json; charset=UTF-8" : super.contentType(path);
    }

    @Override
    protected String page(String self, String host, String path, Map<String, String> q)
    {
        Matcher m;
        if (host.startsWith("anizm."))
        {
            if (!path.equals("/json/TumAnimeListe.asp")) return null;
            StringBuilder b = new StringBuilder("{\"Seriler\":[");
            for (Map<String, Object> a : animeList())
                b.append(b.length() > 12 ? "," : "").append("{\"SeriAdi\":\"").append(str(a, "title")).append("\",\"Link\":\"/").append(str(a, "slug"))
                        .append("\",\"Ozet\":\"").append(str(a, "description").replace("\"", "\\\"")).append("\"}");
            return b.append("]}").toString();
        }
        if ((m = RECENT.matcher(path)).matches())
        {
            return recentPage(self, m.group(1), Integer.parseInt(m.group(2)));
        }
        if (path.equals("/ajax/animeler"))
        {
            return genrePage(self, q);
        }
        if (path.equals("/ajax/tamliste"))
        {
            StringBuilder b = new StringBuilder("<ul id=\"anime-list\">\n");
            for (Map<String, Object> a : animeList())
                b.append("<li><a title=\"").append(esc(str(a, "title"))).append("\" href=\"/anime/").append(str(a, "slug")).append("\">")
                        .append(esc(str(a, "title"))).append("</a></li>\n");
            return wrap("Anime Listesi", b.append("</ul>\n").toString());
        }
        if ((m = SERIES.matcher(path)).matches())
        {
            Map<String, Object> anime = anime(m.group(1));
            return anime == null ? null : seriesPage(self, anime);
        }
        if ((m = EPISODES.matcher(path)).matches())
        {
            Map<String, Object> anime = anime(m.group(1));
            if (anime == null) return null;
            StringBuilder b = new StringBuilder("<ul id=\"bolum-list\">\n");
            for (Map<String, Object> ep : episodes(anime))
                b.append("<li><a href=\"").append(videoPath(anime, ep)).append("\">").append(esc(label(anime, ep))).append("</a></li>\n");
            return wrap(str(anime, "title"), b.append("</ul>\n").toString());
        }
        if ((m = VIDEO.matcher(path)).matches() || (m = EMBED.matcher(path)).matches() || (m = PLAYER.matcher(path)).matches())
        {
            String slug = m.group(1), number = m.group(2);
            if (m.pattern() == PLAYER)
            {
                int dash = slug.lastIndexOf('-');
                number = slug.substring(dash + 1);
                slug = slug.substring(0, dash);
            }
            Map<String, Object> anime = anime(slug);
            Map<String, Object> ep = anime == null ? null : episode(anime, number);
            if (ep == null) return null;
            if (m.pattern() == VIDEO) return episodePage(anime, ep);
            if (m.pattern() == EMBED) return wrap("Oynatıcı", "<video controls autoplay src=\"" + esc(videoUrl(self, anime, ep, 1, false)) + "\"></video>\n");
            int i = Integer.parseInt(m.group(2));
            List<Map<String, Object>> servers = servers(ep);
            if (i < 1 || i > servers.size()) return null;
            String media = str(servers.get(i - 1), "media");
            return wrap(label(anime, ep), "embed".equalsIgnoreCase(media)
                    ? "<iframe src=\"https://" + host + "/embed/" + slug + "/" + number + "\"></iframe>\n"
                    : "<video controls><source src=\"" + esc(videoUrl(self, anime, ep, i, "hls".equalsIgnoreCase(media))) + "\"></video>\n");
        }
        return null;
    }

    private static String label(Map<String, Object> anime, Map<String, Object> ep)
    {
        return str(anime, "title") + " " + str(ep, "number") + ". Bölüm";
    }

    private static String videoPath(Map<String, Object> anime, Map<String, Object> ep)
    {
        return "/video/" + str(anime, "slug") + "-" + str(ep, "number") + "-bolum";
    }

    /** The site's frame (a header with the genre menu, a footer): pages are well over 500 characters. */
    private String wrap(String title, String body)
    {
        StringBuilder menu = new StringBuilder();
        for (Map.Entry<String, Object> g : map(data.get("genres")).entrySet())
            menu.append("<li><a href=\"/anime-turu/").append(g.getValue()).append("\">").append(esc(g.getKey())).append("</a></li>");
        return "<!DOCTYPE html>\n<html lang=\"tr\">\n<head>\n<meta charset=\"UTF-8\">\n<title>" + esc(title) + " - TürkAnime</title>\n"
                + "<meta name=\"description\" content=\"Türkçe altyazılı anime izle: " + esc(title) + "\">\n</head>\n<body>\n"
                + "<div class=\"navbar\"><a href=\"/\">TürkAnime</a><ul class=\"turler\">" + menu + "</ul></div>\n<div class=\"container\">\n" + body + "</div>\n"
                + "<div class=\"footer\">Stand-in page of the Turkish source, computed from its data file.</div>\n</body>\n</html>\n";
    }

    /** The home lists: new episodes (each linking its episode page), new series, by score; pageSize rows a page. */
    private String recentPage(String self, String list, int page)
    {
        List<Map<String, Object>> all = latest();
        if (list.equals("yenieklenenseriler"))
            all.sort(Comparator.comparing((Map<String, Object> a) -> str(episodes(a).get(0), "date")).reversed());
        else if (list.equals("rankagore"))
            all.sort(Comparator.comparing((Map<String, Object> a) -> Double.parseDouble(str(a, "score"))).reversed());
        return listPage(self, all, page, list.equals("yenieklenenanime"));
    }

    /** A genre's list (tur[] = the data's genre id) in the order listele names, sirala ASC or DESC. */
    private String genrePage(String self, Map<String, String> q)
    {
        String genre = "";
        for (Map.Entry<String, Object> g : map(data.get("genres")).entrySet())
            if (String.valueOf(g.getValue()).equals(q.get("tur[]"))) genre = g.getKey();
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> a : latest())
            if (strings(a.get("genres")).contains(genre)) all.add(a);
        List<Comparator<Map<String, Object>>> orders = List.of(
                Comparator.comparing(a -> str(a, "title")),
                Comparator.comparing(a -> latestDate(episodes(a))),
                Comparator.comparing(a -> Double.parseDouble(str(a, "score"))),
                Comparator.comparing(a -> episodes(a).size()),
                Comparator.comparing(a -> str(episodes(a).get(0), "date")));
        int order = Integer.parseInt(q.getOrDefault("listele", "0"));
        if (order < 0 || order >= orders.size()) return null;
        all.sort(orders.get(order));
        if ("DESC".equals(q.get("sirala"))) Collections.reverse(all);
        return listPage(self, all, Integer.parseInt(q.getOrDefault("sayfa", "1")), false);
    }

    /** Rows in the shape HomeFragment reads, and the "page / pages" label; past the last page, no rows. */
    private String listPage(String self, List<Map<String, Object>> all, int page, boolean episodeLinks)
    {
        int pages = Math.max(1, (all.size() + pageSize() - 1) / pageSize());
        StringBuilder b = new StringBuilder("<span class=\"label label-default\">" + page + " / " + pages + "</span>\n");
        for (int i = (page - 1) * pageSize(); page > 0 && i < Math.min(all.size(), page * pageSize()); i++)
        {
            Map<String, Object> a = all.get(i);
            List<Map<String, Object>> eps = episodes(a);
            Map<String, Object> last = eps.get(eps.size() - 1);
            String link = episodeLinks ? videoPath(a, last) : "/anime/" + str(a, "slug");
            String text = episodeLinks ? label(a, last) + " izle" : str(a, "title");
            b.append("<div class=\"col-md-6 col-sm-6 col-xs-12\">\n<a href=\"").append(link).append("\">").append(esc(text)).append("</a>\n")
                    .append("<img data-src=\"").append(esc(coverUrl(self, a))).append("\">\n")
                    .append("<div class=\"media-object\">").append(esc(str(a, "description"))).append("</div>\n")
                    .append("<span class=\"rank-s\">").append(str(a, "score")).append("</span>")
                    .append("<span class=\"pull-right\">").append(esc(String.join(", ", strings(a.get("genres"))))).append("</span>")
                    .append("<i class=\"ikon-clock\" data-original-title=\"").append(str(last, "date")).append("\"></i>\n</div>\n");
        }
        return wrap("Sayfa " + page, b.toString());
    }

    /** A series page: cover, score, summary, the #animedetay rows, and where its episode list is. */
    private String seriesPage(String self, Map<String, Object> anime)
    {
        String body = "<h1>" + esc(str(anime, "title")) + "</h1>\n<div class=\"table-responsive\">\n"
                + "<img data-src=\"" + esc(coverUrl(self, anime)) + "\">\n<span class=\"rank\">" + str(anime, "score") + "</span>\n"
                + "<p class=\"ozet\">" + esc(str(anime, "description")) + "</p>\n<table id=\"animedetay\">\n"
                + "<tr><td>Anime Türü</td><td>: " + esc(str(anime, "type")) + "</td></tr>\n"
                + "<tr><td>Başlama Tarihi</td><td>: " + esc(str(anime, "aired")) + "</td></tr>\n"
                + "<tr><td>Bölüm Sayısı</td><td>: " + episodes(anime).size() + "</td></tr>\n</table>\n</div>\n"
                + "<div class=\"bolumler\" data-url=\"/ajax/bolumler&amp;animeId=" + str(anime, "slug") + "\"></div>\n";
        return wrap(str(anime, "title"), body);
    }

    /** An episode page: the breadcrumb to its series and a player button per server. */
    private String episodePage(Map<String, Object> anime, Map<String, Object> ep)
    {
        StringBuilder b = new StringBuilder("<ol class=\"breadcrumb\"><li><a href=\"/anime/").append(str(anime, "slug")).append("\">")
                .append(esc(str(anime, "title"))).append("</a></li></ol>\n<div id=\"videodetay\">\n");
        List<Map<String, Object>> servers = servers(ep);
        for (int i = 1; i <= servers.size(); i++)
            b.append("<button class=\"btn btn-sm btn-default\" onclick=\"IndexIcerik('/ajax/videosec&amp;b=").append(str(anime, "slug")).append('-')
                    .append(str(ep, "number")).append("&amp;v=").append(i).append("','video-icerik'); return false;\">")
                    .append(esc(str(servers.get(i - 1), "name"))).append("</button>\n");
        return wrap(label(anime, ep), b.append("</div>\n<div id=\"video-icerik\"></div>\n").toString());
    }
}

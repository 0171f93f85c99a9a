/*
 * The English source's part of the stand-in site (app.support.AnimeSiteManager and
 * ani.appworld.en.*: kisame.tv, and the host its remote config moves to), built from
 * stubs/site/data/en.json: the paged list pages ("listing" rows: the default list, latest update,
 * most popular, status, genre, letter and search pages), the anime pages (loadAnimeDetails:
 * bigChar, barContentImg, barContentInfo, listing), the episode pages with their server choice
 * (fetchServers: #selectServer) and an embed page that plays a video in a web page.
 */
package site;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnSite extends Site
{
    private static final Pattern LIST = Pattern.compile("^/anime-list(?:\\.html|/([a-z-]+)\\.html|/([a-z])/?)$");
    private static final Pattern GENRE = Pattern.compile("^/genre/([^/]+)/?$");
    private static final Pattern INFO = Pattern.compile("^/info/([^/]+)/?$");
    private static final Pattern EPISODE = Pattern.compile("^/info/([^/]+)/episode-([^/]+)/?$");
    private static final Pattern EMBED = Pattern.compile("^/embed/([^/]+)/([^/]+)/?$");

    @Override
    protected String page(String self, String host, String path, Map<String, String> q)
    {
        int page = 1;
        try
        {
            page = Integer.parseInt(q.getOrDefault("page", "1"));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        Matcher m;
        if ((m = LIST.matcher(path)).matches())
        {
            List<Map<String, Object>> all = animeList();
            all.sort(Comparator.comparing(a -> str(a, "title")));
            String name = m.group(1);
            if (m.group(2) != null)
            {
                String letter = m.group(2);
                all.removeIf(a -> !str(a, "title").toLowerCase(Locale.ROOT).startsWith(letter));
            }
            else if ("latest-update".equals(name))
            {
                all = latest();
            }
            else if ("most-popular".equals(name))
            {
                all.sort(Comparator.comparing(a -> -((Number) a.get("views")).longValue()));
            }
            else if ("completed".equals(name) || "ongoing".equals(name))
            {
                all.removeIf(a -> !str(a, "status").equalsIgnoreCase(name));
            }
            else if (name != null)
            {
                return null;
            }
            return listPage(path, all, page);
        }
        if ((m = GENRE.matcher(path)).matches())
        {
            String genre = m.group(1);
            return listPage(path, filter(a -> strings(a.get("genres")).stream().anyMatch(g -> slugOf(g).equals(genre))), page);
        }
        if (path.equals("/search.html"))
        {
            String keyword = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
            return listPage(path, filter(a -> str(a, "title").toLowerCase(Locale.ROOT).contains(keyword)), page);
        }
        if ((m = INFO.matcher(path)).matches())
        {
            Map<String, Object> anime = anime(m.group(1));
            return anime == null ? null : infoPage(self, anime);
        }
        if ((m = EPISODE.matcher(path)).matches() || (m = EMBED.matcher(path)).matches())
        {
            Map<String, Object> anime = anime(m.group(1));
            Map<String, Object> ep = anime == null ? null : episode(anime, m.group(2));
            if (ep == null) return null;
            return path.startsWith("/embed/") ? wrap("Player", "<video controls autoplay src=\"" + esc(videoUrl(self, anime, ep, 1, false)) + "\"></video>\n")
                    : episodePage(self, host, anime, ep);
        }
        return null;
    }

    private List<Map<String, Object>> filter(Predicate<Map<String, Object>> keep)
    {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : animeList()) if (keep.test(a)) out.add(a);
        out.sort(Comparator.comparing(a -> str(a, "title")));
        return out;
    }

    private static String label(Map<String, Object> anime, Map<String, Object> ep)
    {
        return str(anime, "title") + " Episode " + str(ep, "number");
    }

    /** The site's frame (a header with the genre menu, a footer): pages are well over 500 characters. */
    private String wrap(String title, String body)
    {
        StringBuilder menu = new StringBuilder();
        for (Map<String, Object> a : animeList())
            for (String g : strings(a.get("genres")))
                if (menu.indexOf("/genre/" + slugOf(g) + "/") < 0) menu.append("<li><a href=\"/genre/").append(slugOf(g)).append("/\">").append(esc(g)).append("</a></li>");
        return "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"UTF-8\">\n<title>" + esc(title) + " - KissAnime</title>\n"
                + "<meta name=\"description\" content=\"Watch anime online in high quality: " + esc(title) + "\">\n</head>\n<body>\n"
                + "<div id=\"head\"><a href=\"/\">KissAnime</a><ul id=\"navsubbar\">" + menu + "</ul></div>\n"
                + "<div id=\"container\">\n" + body + "</div>\n"
                + "<div id=\"footer\">Stand-in page of the English source, computed from its data file.</div>\n</body>\n</html>\n";
    }

    /** A list page: pageSize rows of the list, each linking one anime ("listing"); past the end, none. */
    private String listPage(String path, List<Map<String, Object>> all, int page)
    {
        StringBuilder b = new StringBuilder("<div class=\"listing\">\n");
        for (int i = (page - 1) * pageSize(); page > 0 && i < Math.min(all.size(), page * pageSize()); i++)
        {
            Map<String, Object> a = all.get(i);
            b.append("<div class=\"item\"><a href=\"/info/").append(str(a, "slug")).append("\">").append(esc(str(a, "title")))
                    .append("</a><span>").append(esc(latestDate(episodes(a)))).append("</span></div>\n");
        }
        return wrap(path + " - page " + page, b.append("</div>\n").toString());
    }

    /** An anime's page: title, cover, the info lines loadAnimeDetails reads, and the episodes, newest first. */
    private String infoPage(String self, Map<String, Object> anime)
    {
        List<Map<String, Object>> eps = episodes(anime);
        StringBuilder b = new StringBuilder();
        b.append("<div class=\"bigChar\">").append(esc(str(anime, "title"))).append("</div>\n");
        b.append("<div class=\"barContentImg\"><img src=\"").append(esc(coverUrl(self, anime))).append("\"></div>\n");
        b.append("<div class=\"barContentInfo\">\n<p>Status: ").append(esc(str(anime, "status"))).append("</p>\n");
        b.append("<p>Views: ").append(str(anime, "views")).append("</p>\n");
        b.append("<p>Genres: ").append(esc(String.join(", ", strings(anime.get("genres"))))).append("</p>\n");
        b.append("<p class=\"des\">").append(esc(str(anime, "description"))).append("</p>\n");
        b.append("<p>Episodes: ").append(eps.size()).append("</p>\n</div>\n");
        b.append("<div class=\"listing\">\n<div class=\"head\"><span>Episode name</span><span>Day added</span></div>\n");
        for (int i = eps.size() - 1; i >= 0; i--)
        {
            Map<String, Object> ep = eps.get(i);
            b.append("<div><a href=\"/info/").append(str(anime, "slug")).append("/episode-").append(str(ep, "number")).append("\">")
                    .append(esc(label(anime, ep))).append("</a><span>").append(esc(str(ep, "date"))).append("</span></div>\n");
        }
        return wrap(str(anime, "title"), b.append("</div>\n").toString());
    }

    /** An episode page: the server choice (#selectServer), each option the link of a video or of the embed page. */
    private String episodePage(String self, String host, Map<String, Object> anime, Map<String, Object> ep)
    {
        StringBuilder b = new StringBuilder("<h2>").append(esc(label(anime, ep))).append("</h2>\n<select id=\"selectServer\">\n<option value=\"\">Select server</option>\n");
        List<Map<String, Object>> servers = servers(ep);
        for (int i = 0; i < servers.size(); i++)
        {
            Map<String, Object> s = servers.get(i);
            String link = "embed".equalsIgnoreCase(str(s, "media")) ? "https://" + host + "/embed/" + str(anime, "slug") + "/" + str(ep, "number")
                    : videoUrl(self, anime, ep, i + 1, "hls".equalsIgnoreCase(str(s, "media")));
            b.append("<option value=\"").append(esc(link)).append("\">").append(esc(str(s, "name"))).append("</option>\n");
        }
        return wrap(label(anime, ep), b.append("</select>\n").toString());
    }
}

/*
 * The Russian source's part of the stand-in site (app.support.AnimeUrls and ani.appworld.ru.*:
 * animerus.example), built from stubs/site/data/ru.json: the paged catalogue filtered by genre
 * and type and sorted by title, rating or update (HomeFragment, getAnimeList), the anime pages
 * with their episodes and related titles (loadDetails), and the episode pages with their players
 * (loadSource).
 */
package site;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RuSite extends Site
{
    private static final Pattern ANIME = Pattern.compile("^/anime/([^/]+)/?$");
    private static final Pattern EPISODE = Pattern.compile("^/anime/([^/]+)/episode/([^/]+)/?$");

    @Override
    protected String page(String self, String host, String path, Map<String, String> q)
    {
        Matcher m;
        if (path.equals("/anime") || path.equals("/anime/"))
        {
            return listPage(self, q);
        }
        if ((m = ANIME.matcher(path)).matches())
        {
            Map<String, Object> anime = anime(m.group(1));
            return anime == null ? null : animePage(self, anime);
        }
        if ((m = EPISODE.matcher(path)).matches())
        {
            Map<String, Object> anime = anime(m.group(1));
            Map<String, Object> ep = anime == null ? null : episode(anime, m.group(2));
            return ep == null ? null : episodePage(self, anime, ep);
        }
        return null;
    }

    private String wrap(String title, String body)
    {
        return "<!DOCTYPE html>\n<html lang=\"ru\">\n<head>\n<meta charset=\"UTF-8\">\n<title>" + esc(title)
                + " - АнимеРус</title>\n</head>\n<body>\n<div id=\"header\"><a class=\"logo\" href=\"/anime\">АнимеРус</a>"
                + " <span>Смотреть аниме онлайн с русской озвучкой и субтитрами</span></div>\n<div id=\"main\">\n"
                + body + "</div>\n<div id=\"footer\">АнимеРус: заглушка сайта, все страницы собраны из данных</div>\n</body>\n</html>\n";
    }

    /** A genre's URL name: the data's "genreSlugs" entry. */
    private String genreSlug(String genre)
    {
        return str(map(data.get("genreSlugs")), genre);
    }

    private static String href(Map<String, Object> anime)
    {
        return "/anime/" + str(anime, "slug");
    }

    /** "/anime?genre=&type=&sort=&page=": the catalogue narrowed by genre slug and type, in the sort order, pageSize a page. */
    private String listPage(String self, Map<String, String> q)
    {
        String genre = q.getOrDefault("genre", ""), type = q.getOrDefault("type", ""), sort = q.getOrDefault("sort", "");
        int page;
        try
        {
            page = Integer.parseInt(q.getOrDefault("page", "1"));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> a : "updated".equals(sort) ? latest() : animeList())
        {
            boolean inGenre = genre.isEmpty();
            for (String g : strings(a.get("genres"))) inGenre |= genreSlug(g).equals(genre);
            if (inGenre && (type.isEmpty() || type.equals(str(a, "type")))) all.add(a);
        }
        if ("title".equals(sort)) all.sort(Comparator.comparing(a -> str(a, "title")));
        if ("rating".equals(sort)) all.sort(Comparator.<Map<String, Object>, Double>comparing(a -> Double.parseDouble(str(a, "rating"))).reversed());
        int size = pageSize(), pages = Math.max(1, (all.size() + size - 1) / size);
        StringBuilder b = new StringBuilder("<h1>Каталог аниме</h1>\n<div class=\"catalog\">\n");
        for (int i = (page - 1) * size; page >= 1 && i < Math.min(all.size(), page * size); i++)
        {
            Map<String, Object> a = all.get(i);
            b.append("<div class=\"anime-column\"><img src=\"").append(esc(coverUrl(self, a))).append("\">")
                    .append("<a class=\"anime-title\" href=\"").append(href(a)).append("\">").append(esc(str(a, "title"))).append("</a>")
                    .append("<span class=\"year-block\">").append(esc(str(a, "year"))).append("</span>")
                    .append("<span class=\"main-rating\">").append(esc(str(a, "rating").replace(".", ","))).append("</span>")
                    .append("<span class=\"author\">").append(esc(str(a, "author"))).append("</span></div>\n");
        }
        b.append("</div>\n<div class=\"pagination\">");
        for (int i = 1; i <= pages; i++) b.append("<a href=\"?page=").append(i).append("\">").append(i).append("</a> ");
        return wrap("Каталог, страница " + page, b.append("<a href=\"?page=").append(Math.min(page + 1, pages)).append("\">Далее</a></div>\n").toString());
    }

    /** "/anime/<slug>": the header fields, the genres, the episodes newest first and the related titles. */
    private String animePage(String self, Map<String, Object> a)
    {
        List<Map<String, Object>> eps = episodes(a);
        StringBuilder b = new StringBuilder("<div class=\"anime-info\">\n<h1 class=\"anime-title\">").append(esc(str(a, "title"))).append("</h1>\n")
                .append("<img class=\"cover\" src=\"").append(esc(coverUrl(self, a))).append("\">\n")
                .append("<div class=\"description\">").append(esc(str(a, "description"))).append("</div>\n<div class=\"genres\">");
        for (String g : strings(a.get("genres"))) b.append("<a href=\"/anime?genre=").append(enc(genreSlug(g))).append("\">").append(esc(g)).append("</a> ");
        b.append("</div>\n<span class=\"author\">").append(esc(str(a, "author"))).append("</span>\n")
                .append("<span class=\"year\">").append(esc(str(a, "year"))).append("</span>\n")
                .append("<span class=\"views\">").append(esc(str(a, "views"))).append("</span>\n")
                .append("<span class=\"status\">").append(esc(str(a, "status"))).append("</span>\n")
                .append("<span class=\"main-rating\">").append(esc(str(a, "rating"))).append("</span>\n")
                .append("<span class=\"updated\">").append(esc(latestDate(eps))).append("</span>\n</div>\n<ul class=\"episodes\">\n");
        for (int i = eps.size() - 1; i >= 0; i--)
        {
            Map<String, Object> ep = eps.get(i);
            b.append("<li><a href=\"").append(href(a)).append("/episode/").append(esc(str(ep, "number")))
                    .append("\" data-number=\"").append(esc(str(ep, "number"))).append("\" data-date=\"").append(esc(str(ep, "date")))
                    .append("\">").append(esc(str(a, "title"))).append(" ").append(esc(str(ep, "number"))).append(" серия</a></li>\n");
        }
        b.append("</ul>\n<div class=\"related\">");
        for (String slug : strings(a.get("related")))
        {
            Map<String, Object> r = anime(slug);
            if (r != null) b.append("<a href=\"").append(href(r)).append("\">").append(esc(str(r, "title"))).append("</a> ");
        }
        return wrap(str(a, "title"), b.append("</div>\n").toString());
    }

    /** "/anime/<slug>/episode/<n>": one player a server of the data, each naming its video. */
    private String episodePage(String self, Map<String, Object> a, Map<String, Object> ep)
    {
        StringBuilder b = new StringBuilder("<h1>").append(esc(str(a, "title"))).append(" ").append(esc(str(ep, "number")))
                .append(" серия</h1>\n<ul class=\"players\">\n");
        List<Map<String, Object>> servers = servers(ep);
        for (int i = 1; i <= servers.size(); i++)
        {
            Map<String, Object> s = servers.get(i - 1);
            b.append("<li data-src=\"").append(esc(videoUrl(self, a, ep, i, "hls".equals(str(s, "media"))))).append("\">")
                    .append(esc(str(s, "name"))).append("</li>\n");
        }
        return wrap(str(a, "title"), b.append("</ul>\n").toString());
    }
}

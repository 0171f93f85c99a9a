/*
 * The Thai source's part of the stand-in site (app.support.AnimeThaiSource and ani.appworld.th.*:
 * ok-anime.com), built from stubs/site/data/th.json: the paged home list with its "updated" box
 * (HomeFragment, fetchTitles), the category and genre pages (SearchFragment), the anime pages
 * (loadDetails), an author's paged list (SearchByAuthor), the "gethls" page of each episode that
 * hands out its video (addVideoLinks, the player), and the remote list API on the config host
 * (getAnimeList).
 */
package site;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThSite extends Site
{
    private static final String HOST = "https://ok-anime.com";
    private static final Pattern LIST = Pattern.compile("^(/(?:category|genre)/\\d+/[^/]+)?(?:/page/(\\d+))?/?$");
    private static final Pattern ANIME = Pattern.compile("^/anime/([^/]+)/?$");
    private static final Pattern AUTHOR = Pattern.compile("^/author/([^/]+)/page/(\\d+)/?$");

    @Override
    protected String contentType(String path)
    {
        return path.startsWith("/api/") ? "application/json; charset=UTF-8" : super.contentType(path);
    }

    @Override
    protected String page(String self, String host, String path, Map<String, String> q)
    {
        if (host.startsWith("config."))
        {
            return path.equals("/api/list") && "AnimeThai".equals(q.get("source")) ? catalogue(self) : null;
        }
        Matcher m;
        if ((m = LIST.matcher(path)).matches())
        {
            int page = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
            return m.group(1) == null ? home(self, page) : filtered(self, m.group(1), page);
        }
        if ((m = ANIME.matcher(path)).matches())
        {
            Map<String, Object> anime = anime(m.group(1));
            return anime == null ? null : animePage(self, anime);
        }
        if ((m = AUTHOR.matcher(path)).matches())
        {
            return authorPage(self, java.net.URLDecoder.decode(m.group(1), java.nio.charset.StandardCharsets.UTF_8), Integer.parseInt(m.group(2)));
        }
        if (path.equals("/gethls.php"))
        {
            Map<String, Object> anime = anime(q.getOrDefault("id", ""));
            Map<String, Object> ep = anime == null ? null : episode(anime, q.getOrDefault("ep", ""));
            return ep == null ? null : "<html><body><video controls><source src=\"" + esc(videoUrl(self, anime, ep, 1, false))
                    + "\" type=\"video/mp4\" label=\"720p\"></video></body></html>";
        }
        return null;
    }

    private static String animeUrl(Map<String, Object> anime)
    {
        return HOST + "/anime/" + str(anime, "slug");
    }

    /** Items [from, from + pageSize) of list, with the pagination links of its pages. */
    private <T> List<T> slice(List<T> list, int page)
    {
        return slice(list, page, pageSize());
    }

    private static <T> List<T> slice(List<T> list, int page, int size)
    {
        int from = Math.min(list.size(), (page - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    private String pagination(int count)
    {
        StringBuilder out = new StringBuilder("<ul class=\"pagination\">");
        for (int i = 1; i <= (count + pageSize() - 1) / pageSize(); i++) out.append("<li><a href=\"/page/").append(i).append("\">").append(i).append("</a></li>");
        return out.append("</ul>\n").toString();
    }

    /** The home list: the latest updated anime as cards ("<title> ตอนที่ <n>"), and the same page in the "updated" box. */
    private String home(String self, int page)
    {
        List<Map<String, Object>> latest = latest();
        StringBuilder grid = new StringBuilder(), box = new StringBuilder();
        for (Map<String, Object> anime : slice(latest, page))
        {
            List<Map<String, Object>> eps = episodes(anime);
            String label = esc(str(anime, "title")) + " ตอนที่ " + esc(str(eps.get(eps.size() - 1), "number"));
            grid.append("<div class=\"col-xs-4\"><img data-src=\"").append(esc(coverUrl(self, anime))).append("\"><div class=\"movie-title\"><a href=\"")
                    .append(esc(animeUrl(anime))).append("\">").append(label).append("</a></div></div>\n");
            box.append("<div class=\"col-xs-6\"><a href=\"").append(esc(animeUrl(anime))).append("\">").append(esc(str(anime, "title"))).append("</a></div>\n");
        }
        return "<html><body><div class=\"row\">" + grid + "</div>" + pagination(latest.size()) + "<div class=\"updated\">" + box + "</div></body></html>";
    }

    /** A category (/category/<n>/<label>) or genre (/genre/<n>/<slug>) page: the matching anime as cards, by title. */
    private String filtered(String self, String base, int page)
    {
        String[] parts = base.split("/");
        String value = parts[3];
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> anime : animeList())
        {
            boolean match = parts[1].equals("category") ? value.equals(str(anime, "category")) : strings(anime.get("genres")).contains(value);
            if (match) found.add(anime);
        }
        found.sort((a, b) -> str(a, "title").compareTo(str(b, "title")));
        StringBuilder cards = new StringBuilder();
        for (Map<String, Object> anime : slice(found, page))
        {
            cards.append("<div class=\"col-xs-6\"><a href=\"").append(esc(animeUrl(anime))).append("\">").append(esc(str(anime, "title")))
                    .append("</a><img src=\"").append(esc(coverUrl(self, anime))).append("\"></div>\n");
        }
        return "<html><body>" + cards + pagination(found.size()) + "</body></html>";
    }

    /** An anime's page: cover, synopsis, views/status/year rows, and its episodes oldest first. */
    private String animePage(String self, Map<String, Object> anime)
    {
        StringBuilder eps = new StringBuilder();
        for (Map<String, Object> ep : episodes(anime))
        {
            eps.append("<li class=\"ep-name\"><a href=\"/gethls.php?id=").append(enc(str(anime, "slug"))).append("&amp;ep=").append(enc(str(ep, "number")))
                    .append("\">").append(esc(str(anime, "title"))).append(" ตอนที่ ").append(esc(str(ep, "number"))).append("</a></li>\n");
        }
        return "<html><body><div id=\"main-content\"><h1>" + esc(str(anime, "title")) + "</h1>"
                + "<img class=\"img-responsive\" data-src=\"" + esc(coverUrl(self, anime)) + "\">"
                + "<div class=\"desc-br\">เข้าชม " + esc(str(anime, "views")) + "</div>"
                + "<div class=\"desc-br\">สถานะ " + esc(str(anime, "status")) + "</div>"
                + "<div class=\"desc-br\">ปีที่ฉาย " + esc(str(anime, "year")) + "</div>"
                + "<div id=\"synopsis\">" + esc(str(anime, "description")) + "</div><ul>" + eps + "</ul></div></body></html>";
    }

    /**
     * An author's titles by title, "authorPageSize" a page: a "paging-new" pager with a link per page;
     * a "list" whose first child is its heading and whose rows are <p> of three spans (the title link,
     * whose data-tiptip names the hidden element with the cover and the plot; the rating; the views).
     */
    private String authorPage(String self, String author, int page)
    {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> anime : animeList()) if (str(anime, "author").equals(author)) found.add(anime);
        found.sort((a, b) -> str(a, "title").compareTo(str(b, "title")));
        int size = ((Number) data.get("authorPageSize")).intValue();
        StringBuilder pager = new StringBuilder("<div class=\"paging-new\">"), rows = new StringBuilder(), tips = new StringBuilder();
        for (int i = 1; i <= (found.size() + size - 1) / size; i++)
        {
            pager.append("<a href=\"/author/").append(enc(author)).append("/page/").append(i).append("\">").append(i).append("</a>");
        }
        for (Map<String, Object> anime : slice(found, page, size))
        {
            String tip = "tip-" + str(anime, "slug");
            rows.append("<p><span data-tiptip=\"").append(tip).append("\"><a href=\"/anime/").append(enc(str(anime, "slug"))).append("\">")
                    .append(esc(str(anime, "title"))).append("</a></span><span>").append(esc(str(anime, "rating"))).append("</span><span>")
                    .append(esc(str(anime, "views"))).append("</span></p>\n");
            tips.append("<div id=\"").append(tip).append("\" style=\"display:none\"><img id=\"tiptip-content-").append(esc(str(anime, "slug")))
                    .append("\" src=\"").append(esc(coverUrl(self, anime))).append("\"><div>").append(esc(str(anime, "description"))).append("</div></div>\n");
        }
        return "<html><body>" + pager + "</div><div class=\"list\"><h2>" + esc(author) + "</h2>\n" + rows + "</div>" + tips + "</body></html>";
    }

    /** The remote list API: every anime as the app's stored model JSON (title, url, cover, genres, author). */
    private String catalogue(String self)
    {
        StringBuilder out = new StringBuilder("[");
        for (Map<String, Object> anime : animeList())
        {
            if (out.length() > 1) out.append(",");
            out.append("{\"title\":\"").append(json(str(anime, "title"))).append("\",\"url\":\"").append(json(animeUrl(anime)))
                    .append("\",\"coverUrl\":\"").append(json(coverUrl(self, anime))).append("\",\"genres\":\"")
                    .append(json(String.join(", ", strings(anime.get("genres"))))).append("\",\"author\":\"").append(json(str(anime, "author"))).append("\"}");
        }
        return out.append("]").toString();
    }

    private static String json(String s)
    {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}

/*
 * The Vietnamese source's part of the stand-in site (app.support.NotificationScheduler and
 * ani.appworld.vi.*: animeviet.example), built from stubs/site/data/vi.json: the paged list of
 * the latest updates and the genre pages (HomeFragment), the whole catalogue (search), the anime
 * pages with their episode list and related titles (Detail), and the episode pages with one MP4
 * and one HLS server each (Episode).
 */
package site;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds each page of the Vietnamese source on request from its loaded data rather than serving a
 * real site: page() matches the path against the list, genre, catalogue, anime and episode
 * patterns in that order and hands the match to a builder, which wraps its body in the shared
 * frame. A path no branch matches gives null, as does a lookup that finds no anime or episode.
 */
public class ViSite extends Site
{
    private static final Pattern LATEST = Pattern.compile("^/danh-sach/page/(\\d+)/?$");
    private static final Pattern GENRE = Pattern.compile("^/the-loai/([^/]+)/page/(\\d+)/?$");
    private static final Pattern ANIME = Pattern.compile("^/phim/([^/]+)/?$");
    private static final Pattern EPISODE = Pattern.compile("^/phim/([^/]+)/tap-([^/]+)/?$");

    @Override
    protected String page(String self, String host, String path, Map<String, String> q)
    {
        Matcher m;
        if ((m = LATEST.matcher(path)).matches()) return list(self, host, latest(), "/danh-sach/page/", Integer.parseInt(m.group(1)));
        if ((m = GENRE.matcher(path)).matches())
        {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> a : animeList())
                for (Object g : list(a.get("genres"))) if (slugOf(String.valueOf(g)).equals(m.group(1))) all.add(a);
            all.sort(Comparator.comparing(a -> str(a, "title")));
            return list(self, host, all, "/the-loai/" + m.group(1) + "/page/", Integer.parseInt(m.group(2)));
        }
        if (path.matches("^/tat-ca/?$"))
        {
            List<Map<String, Object>> all = animeList();
            all.sort(Comparator.comparing(a -> str(a, "title")));
            return list(self, host, all, null, 1);
        }
        if ((m = ANIME.matcher(path)).matches())
        {
            Map<String, Object> a = anime(m.group(1));
            return a == null ? null : animePage(self, host, a);
        }
        if ((m = EPISODE.matcher(path)).matches())
        {
            Map<String, Object> a = anime(m.group(1));
            Map<String, Object> ep = a == null ? null : episode(a, m.group(2));
            return ep == null ? null : episodePage(self, a, ep);
        }
        return null;
    }

    private static String animeUrl(String host, Map<String, Object> a)
    {
        return "https://" + host + "/phim/" + str(a, "slug") + "/";
    }

    /** The site's frame: header with the genre menu, footer; pages are well over 1000 characters. */
    private String wrap(String title, String body)
    {
        StringBuilder menu = new StringBuilder();
        List<String> genres = new ArrayList<>();
        for (Map<String, Object> a : animeList())
            for (Object g : list(a.get("genres"))) if (!genres.contains(String.valueOf(g))) genres.add(String.valueOf(g));
        for (String g : genres)
            menu.append("<li><a href=\"/the-loai/").append(slugOf(g)).append("/page/1/\">").append(esc(g)).append("</a></li>");
        return "<!DOCTYPE html>\n<html lang=\"vi\">\n<head>\n<meta charset=\"UTF-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + esc(title) + " - AnimeViet</title>\n"
                + "<meta name=\"description\" content=\"Xem anime Vietsub: " + esc(title) + "\">\n</head>\n<body>\n"
                + "<div id=\"header\"><a class=\"logo\" href=\"/danh-sach/page/1/\">AnimeViet</a>\n<ul class=\"menu\">"
                + "<li><a href=\"/tat-ca/\">Tất cả</a></li>" + menu + "</ul></div>\n<div id=\"main\">\n" + body + "</div>\n"
                + "<div id=\"footer\">AnimeViet stand-in &middot; mọi trang được tạo từ dữ liệu &middot; "
                + "Xem anime Vietsub miễn phí, cập nhật tập mới mỗi tuần.</div>\n</body>\n</html>\n";
    }

    /** One page of rows ".item" (a.title, img, span.ep, span.status); "a.next" when a later page exists. */
    private String list(String self, String host, List<Map<String, Object>> all, String base, int page)
    {
        int size = base == null ? Math.max(1, all.size()) : pageSize();
        StringBuilder b = new StringBuilder("<div class=\"items\">\n");
        for (int i = (page - 1) * size; page >= 1 && i < Math.min(all.size(), page * size); i++)
        {
            Map<String, Object> a = all.get(i);
            List<Map<String, Object>> eps = episodes(a);
            b.append("<div class=\"item\"><a class=\"title\" href=\"").append(esc(animeUrl(host, a))).append("\">")
                    .append(esc(str(a, "title"))).append("</a><img src=\"").append(esc(coverUrl(self, a))).append("\">")
                    .append("<span class=\"ep\">").append(eps.isEmpty() ? "" : "Tập " + esc(str(eps.get(eps.size() - 1), "number")))
                    .append("</span><span class=\"status\">").append(esc(str(a, "status"))).append("</span></div>\n");
        }
        b.append("</div>\n");
        if (base != null && page * size < all.size())
            b.append("<a class=\"next\" href=\"https://").append(host).append(base).append(page + 1).append("/\">Trang sau</a>\n");
        return wrap("Danh sách", b.toString());
    }

    /** h1.title, img.cover, .status, .year, .author, .views, .genres a, .desc, ul.episodes (newest first), .related a. */
    private String animePage(String self, String host, Map<String, Object> a)
    {
        StringBuilder b = new StringBuilder();
        b.append("<h1 class=\"title\">").append(esc(str(a, "title"))).append("</h1>\n")
                .append("<img class=\"cover\" src=\"").append(esc(coverUrl(self, a))).append("\">\n")
                .append("<div class=\"status\">").append(esc(str(a, "status"))).append("</div>\n")
                .append("<div class=\"year\">").append(esc(str(a, "year"))).append("</div>\n")
                .append("<div class=\"author\">").append(esc(str(a, "author"))).append("</div>\n")
                .append("<div class=\"views\">").append(esc(str(a, "views"))).append("</div>\n<div class=\"genres\">");
        List<String> genres = new ArrayList<>();
        for (Object g : list(a.get("genres")))
        {
            genres.add(String.valueOf(g));
            b.append("<a href=\"https://").append(host).append("/the-loai/").append(slugOf(String.valueOf(g))).append("/page/1/\">")
                    .append(esc(String.valueOf(g))).append("</a>");
        }
        b.append("</div>\n<div class=\"desc\">").append(esc(str(a, "description"))).append("</div>\n<ul class=\"episodes\">\n");
        List<Map<String, Object>> eps = episodes(a);
        for (int i = eps.size() - 1; i >= 0; i--)
        {
            Map<String, Object> ep = eps.get(i);
            b.append("<li><a href=\"").append(esc(animeUrl(host, a))).append("tap-").append(esc(str(ep, "number"))).append("/\" data-date=\"")
                    .append(esc(str(ep, "date"))).append("\">Tập ").append(esc(str(ep, "number"))).append("</a></li>\n");
        }
        b.append("</ul>\n<div class=\"related\">");
        for (Map<String, Object> other : animeList())
        {
            if (other == a) continue;
            for (Object g : list(other.get("genres")))
            {
                if (genres.contains(String.valueOf(g)))
                {
                    b.append("<a href=\"").append(esc(animeUrl(host, other))).append("\">").append(esc(str(other, "title"))).append("</a>");
                    break;
                }
            }
        }
        return wrap(str(a, "title"), b.append("</div>\n").toString());
    }

    /** .servers a.server[data-src]: server 1 the MP4, server 2 the HLS cut. */
    private String episodePage(String self, Map<String, Object> a, Map<String, Object> ep)
    {
        String title = str(a, "title") + " - Tập " + str(ep, "number");
        return wrap(title, "<h1>" + esc(title) + "</h1>\n<div class=\"servers\">"
                + "<a class=\"server\" data-src=\"" + esc(videoUrl(self, a, ep, 1, false)) + "\">Server 1</a>"
                + "<a class=\"server\" data-src=\"" + esc(videoUrl(self, a, ep, 2, true)) + "\">Server 2</a></div>\n");
    }
}

/*
 * The Spanish source's part of the stand-in site (app.support.FollowManager and ani.appworld.es.*:
 * animeespanol.example), built from stubs/site/data/es.json: the paged list with its filters
 * (genre, type, status, year, author, sort; HomeFragment and the search screens), the anime pages
 * with their episode list and related titles (loadDetail, SearchRelated) and the episode pages
 * with their servers (resolve).
 */
package site;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class EsSite extends Site
{
    @Override
    protected String page(String self, String host, String path, Map<String, String> q)
    {
        if (path.equals("/browse")) return browse(self, q);
        if (path.startsWith("/anime/")) return animePage(self, anime(path.substring("/anime/".length())));
        if (path.startsWith("/ver/")) return episodePage(self, path.substring("/ver/".length()));
        return null;
    }

    /** A whole page: the site's head, header and footer around body (real pages are never tiny). */
    private static String html(String title, String body)
    {
        return "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + " - Anime Espa\u00f1ol</title></head><body>"
                + "<header><a href=\"/browse\">Anime Espa\u00f1ol</a><nav><a href=\"/browse?order=updated\">Actualizados</a> "
                + "<a href=\"/browse?order=added\">Nuevos</a> <a href=\"/browse?order=title\">Directorio</a></nav></header>"
                + "<main>" + body + "</main><footer><p>Anime Espa\u00f1ol: episodios con subt\u00edtulos en espa\u00f1ol. "
                + "Ning\u00fan v\u00eddeo se aloja en este sitio.</p></footer></body></html>";
    }

    private static String param(Map<String, String> q, String key)
    {
        String v = q.get(key);
        return v == null ? "" : v.trim();
    }

    /** One page of the anime matching every filter given, in the order asked for. */
    private String browse(String self, Map<String, String> q)
    {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : animeList())
        {
            List<String> genres = new ArrayList<>();
            for (String g : strings(a.get("genres"))) genres.add(slugOf(g));
            boolean ok = param(q, "genre").isEmpty() || genres.containsAll(Arrays.asList(param(q, "genre").split(",")));
            ok &= param(q, "type").isEmpty() || param(q, "type").equalsIgnoreCase(str(a, "type"));
            ok &= param(q, "status").isEmpty() || param(q, "status").equalsIgnoreCase(str(a, "statusCode"));
            ok &= param(q, "year").isEmpty() || param(q, "year").equals(str(a, "year"));
            ok &= param(q, "author").isEmpty() || param(q, "author").equalsIgnoreCase(str(a, "author"));
            if (ok && !episodes(a).isEmpty()) rows.add(a);
        }
        String order = param(q, "order");
        if (order.equals("title")) rows.sort(Comparator.comparing(a -> str(a, "title")));
        else if (order.equals("added")) rows.sort(Comparator.<Map<String, Object>, String>comparing(a -> str(episodes(a).get(0), "date")).reversed());
        else rows.sort(Comparator.<Map<String, Object>, String>comparing(a -> latestDate(episodes(a))).reversed());

        int pages = Math.max(1, (rows.size() + pageSize() - 1) / pageSize());
        int page = param(q, "page").matches("\\d+") ? Integer.parseInt(param(q, "page")) : 1;
        if (page < 1 || page > pages) return null;
        StringBuilder html = new StringBuilder(list(self, rows.subList((page - 1) * pageSize(), Math.min(rows.size(), page * pageSize()))));
        html.append("<div class=\"pagination\">");
        for (int i = 1; i <= pages; i++) html.append("<a href=\"/browse?page=").append(i).append("\">").append(i).append("</a>");
        return html("Directorio", html.append("</div>").toString());
    }

    private static String list(String self, List<Map<String, Object>> rows)
    {
        StringBuilder html = new StringBuilder("<ul class=\"ListAnimes\">");
        for (Map<String, Object> a : rows)
        {
            html.append("<li><a href=\"/anime/").append(str(a, "slug")).append("\"><img src=\"").append(coverUrl(self, a))
                    .append("\"><h3 class=\"Title\">").append(esc(str(a, "title"))).append("</h3></a></li>");
        }
        return html.append("</ul>").toString();
    }

    /** "2026-10-03 18:00" -> "03/10/2026 18:00", the date shape the es lists sort by. */
    private static String date(String iso)
    {
        return iso.length() < 16 ? iso : iso.substring(8, 10) + "/" + iso.substring(5, 7) + "/" + iso.substring(0, 4) + iso.substring(10, 16);
    }

    private String animePage(String self, Map<String, Object> a)
    {
        if (a == null) return null;
        List<Map<String, Object>> eps = episodes(a);
        StringBuilder html = new StringBuilder("<div class=\"AnimeInfo\">");
        html.append("<img class=\"Cover\" src=\"").append(coverUrl(self, a)).append("\">")
                .append("<h1 class=\"Title\">").append(esc(str(a, "title"))).append("</h1>")
                .append("<span class=\"Status\">").append(esc(str(a, "status"))).append("</span>")
                .append("<span class=\"Date\">").append(date(latestDate(eps))).append("</span>")
                .append("<span class=\"Genres\">").append(esc(String.join(", ", strings(a.get("genres"))))).append("</span>")
                .append("<span class=\"Author\">").append(esc(str(a, "author"))).append("</span>")
                .append("<span class=\"Year\">").append(str(a, "year")).append("</span>")
                .append("<span class=\"Views\">").append(str(a, "views")).append("</span>")
                .append("<div class=\"Description\">").append(esc(str(a, "description"))).append("</div></div>");
        html.append("<ul class=\"ListEpisodes\">");
        for (int i = eps.size() - 1; i >= 0; i--)
        {
            Map<String, Object> ep = eps.get(i);
            html.append("<li data-date=\"").append(date(str(ep, "date"))).append("\"><a href=\"/ver/").append(str(a, "slug"))
                    .append("-").append(str(ep, "number")).append("\">").append(esc(str(a, "title"))).append(" Episodio ")
                    .append(str(ep, "number")).append("</a></li>");
        }
        html.append("</ul>");
        // Related: the other anime sharing the first genre.
        List<Map<String, Object>> related = new ArrayList<>();
        String genre = strings(a.get("genres")).isEmpty() ? "" : strings(a.get("genres")).get(0);
        for (Map<String, Object> b : animeList())
        {
            if (b != a && strings(b.get("genres")).contains(genre) && !episodes(b).isEmpty()) related.add(b);
        }
        return html(str(a, "title"), html.append(list(self, related)).toString());
    }

    private String episodePage(String self, String id)
    {
        int dash = id.lastIndexOf('-');
        Map<String, Object> a = dash < 0 ? null : anime(id.substring(0, dash));
        Map<String, Object> ep = a == null ? null : episode(a, id.substring(dash + 1));
        if (ep == null) return null;
        StringBuilder html = new StringBuilder("<h1>").append(esc(str(a, "title"))).append("</h1><ul class=\"Servers\">");
        List<Map<String, Object>> servers = servers(ep);
        for (int i = 1; i <= servers.size(); i++)
        {
            Map<String, Object> s = servers.get(i - 1);
            html.append("<li data-video=\"").append(videoUrl(self, a, ep, i, "hls".equalsIgnoreCase(str(s, "media"))))
                    .append("\">").append(esc(str(s, "name"))).append("</li>");
        }
        return html(str(a, "title"), html.append("</ul>").toString());
    }
}

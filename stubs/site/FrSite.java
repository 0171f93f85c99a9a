/*
 * The French source's part of the stand-in site (app.support.DownloadManager and
 * ani.appworld.fr.*: neko-sama.fr), built from stubs/site/data/fr.json: the home page with the
 * latest releases as a JSON array (HomeFragment), the catalogue pages (DownloadManager.refresh),
 * the anime pages (DownloadManager.prepare; their links name the related anime) and the episode
 * pages with their video links (DownloadManager.resolveSources).
 */
package site;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FrSite extends Site
{
    @Override
    protected String contentType(String path)
    {
        return path.startsWith("/anime/info/") || path.equals("/") ? super.contentType(path) : "application/json; charset=UTF-8";
    }

    @Override
    protected String page(String self, String host, String path, Map<String, String> q) throws Exception
    {
        if (path.equals("/")) return home(self);
        if (path.equals("/animes-search.json")) return catalogue(self, q.getOrDefault("page", "1"));
        String[] parts = path.split("/");
        Map<String, Object> anime = parts.length > 3 ? anime(parts[3]) : null;
        if (anime == null) return null;
        if (path.startsWith("/anime/info/")) return animePage(self, anime);
        if (path.startsWith("/anime/episode/") && parts.length > 4)
        {
            Map<String, Object> ep = episode(anime, parts[4]);
            return ep == null ? null : "{\"links\": [" + json(videoUrl(self, anime, ep, 1, false)) + ", "
                    + json(videoUrl(self, anime, ep, 2, true)) + "]}";
        }
        return null;
    }

    private static String json(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** "2026-10-09" as the anime page gives its update date: "09/10/2026 00:00". */
    private static String dateTime(String date)
    {
        String[] d = date.split("-");
        return d.length == 3 ? d[2] + "/" + d[1] + "/" + d[0] + " 00:00" : date;
    }

    private static String infoPath(Map<String, Object> anime)
    {
        return "/anime/info/" + str(anime, "slug");
    }

    /** The latest releases, as the page's script holds them. */
    private String home(String self)
    {
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> a : latest())
        {
            List<Map<String, Object>> eps = episodes(a);
            rows.add("{\"title\": " + json(str(a, "title")) + ", \"anime_url\": " + json(infoPath(a))
                    + ", \"url_image\": " + json(coverUrl(self, a)) + ", \"episode\": "
                    + json("Épisode " + str(eps.get(eps.size() - 1), "number")) + "}");
        }
        return "<html><body><script>var lastEpisodes = [" + String.join(", ", rows) + "];</script></body></html>";
    }

    /** Catalogue page n (pageSize anime each, data order); past the end an empty array. */
    private String catalogue(String self, String n)
    {
        List<Map<String, Object>> all = animeList();
        int from = (Integer.parseInt(n) - 1) * pageSize();
        List<String> rows = new ArrayList<>();
        for (int i = Math.max(0, from); i < Math.min(all.size(), from + pageSize()); i++)
        {
            Map<String, Object> a = all.get(i);
            rows.add("{\"title\": " + json(str(a, "title")) + ", \"alt_title\": " + json(str(a, "altTitle"))
                    + ", \"url\": " + json(infoPath(a)) + ", \"url_image\": " + json(coverUrl(self, a))
                    + ", \"genres\": " + json(String.join(", ", strings(a.get("genres"))))
                    + ", \"score\": " + json(str(a, "score")) + ", \"nb_eps\": " + json(String.valueOf(episodes(a).size()))
                    + ", \"status\": " + json(str(a, "status")) + ", \"author\": " + json(str(a, "author")) + "}");
        }
        return "[" + String.join(", ", rows) + "]";
    }

    /** An anime's page: its details and episodes as JSON in a script, its related anime as links. */
    private String animePage(String self, Map<String, Object> anime)
    {
        List<String> eps = new ArrayList<>();
        for (Map<String, Object> ep : episodes(anime))
        {
            eps.add("{\"title\": " + json("Épisode " + str(ep, "number")) + ", \"url\": "
                    + json("/anime/episode/" + str(anime, "slug") + "/" + str(ep, "number"))
                    + ", \"date\": " + json(str(ep, "date")) + ", \"duration\": " + json(str(ep, "duration")) + "}");
        }
        String details = "{\"title\": " + json(str(anime, "title")) + ", \"alt_title\": " + json(str(anime, "altTitle"))
                + ", \"url_image\": " + json(coverUrl(self, anime)) + ", \"description\": " + json(str(anime, "description"))
                + ", \"author\": " + json(str(anime, "author")) + ", \"year\": " + json(str(anime, "year"))
                + ", \"status\": " + json(str(anime, "status")) + ", \"genres\": " + json(String.join(", ", strings(anime.get("genres"))))
                + ", \"views\": " + json(str(anime, "views")) + ", \"updated\": " + json(dateTime(latestDate(episodes(anime))))
                + ", \"episodes\": [" + String.join(", ", eps) + "]}";
        StringBuilder related = new StringBuilder();
        for (String slug : strings(anime.get("related")))
        {
            Map<String, Object> other = anime(slug);
            if (other != null) related.append("<a href=\"").append(infoPath(other)).append("\">").append(esc(str(other, "title"))).append("</a>\n");
        }
        return "<html><head><title>" + esc(str(anime, "title")) + "</title></head><body>\n<script id=\"anime\" type=\"application/json\">"
                + details + "</script>\n" + related + "</body></html>";
    }
}

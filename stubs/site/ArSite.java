/*
 * The Arabic source's part of the stand-in site (the ar list, detail and episode pages read by
 * app.support.AnimeTracker), built from stubs/site/data/ar.json: the paged anime list, newest
 * update first, narrowed by one filter (status, type, genre, first letter or a title search q),
 * the anime pages with their episodes, and the episode pages with their video servers (the first
 * one a dead link where the episode is "gone").
 */
package site;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArSite extends Site
{
    private static final Pattern ANIME = Pattern.compile("^/anime/([^/]+)/?$");
    private static final Pattern EPISODE = Pattern.compile("^/anime/([^/]+)/episode/([^/]+)/?$");

    @Override
    protected String page(String self, String host, String path, Map<String, String> q)
    {
        Matcher m;
        if (path.equals("/anime-list")) return list(self, q);
        if ((m = ANIME.matcher(path)).matches() && anime(m.group(1)) != null) return animePage(self, anime(m.group(1)));
        if ((m = EPISODE.matcher(path)).matches() && anime(m.group(1)) != null)
        {
            Map<String, Object> anime = anime(m.group(1));
            Map<String, Object> ep = episode(anime, m.group(2));
            return ep == null ? null : episodePage(self, anime, ep);
        }
        return null;
    }

    private static boolean matches(Map<String, Object> a, Map<String, String> q)
    {
        String title = str(a, "title").toLowerCase(Locale.ROOT);
        if (q.containsKey("status")) return q.get("status").equals(str(a, "status"));
        if (q.containsKey("type")) return q.get("type").equals(str(a, "type"));
        if (q.containsKey("genre")) return strings(a.get("genres")).contains(q.get("genre"));
        if (q.containsKey("letter")) return title.startsWith(q.get("letter").toLowerCase(Locale.ROOT));
        return !q.containsKey("q") || title.contains(q.get("q").toLowerCase(Locale.ROOT));
    }

    private String list(String self, Map<String, String> q)
    {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> a : latest()) if (matches(a, q)) all.add(a);
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        StringBuilder html = new StringBuilder("<html><body><div class=\"anime-list\">");
        for (Map<String, Object> a : all.subList(Math.min(all.size(), (page - 1) * pageSize()), Math.min(all.size(), page * pageSize())))
        {
            html.append("<div class=\"anime-card\" data-status=\"").append(esc(str(a, "status"))).append("\" data-type=\"")
                    .append(esc(str(a, "type"))).append("\"><img src=\"").append(coverUrl(self, a)).append("\"><a href=\"/anime/")
                    .append(str(a, "slug")).append("\">").append(esc(str(a, "title"))).append("</a></div>");
        }
        return html.append("</div></body></html>").toString();
    }

    private String animePage(String self, Map<String, Object> a)
    {
        StringBuilder html = new StringBuilder("<html><body><div id=\"anime\">")
                .append("<h1>").append(esc(str(a, "title"))).append("</h1>")
                .append("<img class=\"cover\" src=\"").append(coverUrl(self, a)).append("\">")
                .append("<span class=\"status\">").append(esc(str(map(data.get("statusNames")), str(a, "status")))).append("</span>")
                .append("<span class=\"type\">").append(esc(str(a, "type"))).append("</span>")
                .append("<span class=\"genres\">").append(esc(String.join("، ", strings(a.get("genres"))))).append("</span>")
                .append("<p class=\"description\">").append(esc(str(a, "description"))).append("</p></div><ul id=\"episodes\">");
        for (Map<String, Object> ep : episodes(a))
        {
            html.append("<li class=\"episode\" data-number=\"").append(str(ep, "number")).append("\"><a href=\"/anime/")
                    .append(str(a, "slug")).append("/episode/").append(str(ep, "number")).append("\">الحلقة ")
                    .append(str(ep, "number")).append("</a> <span class=\"date\">").append(str(ep, "date")).append("</span></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private String episodePage(String self, Map<String, Object> a, Map<String, Object> ep)
    {
        return "<html><body><h1>" + esc(str(a, "title")) + " الحلقة " + str(ep, "number") + "</h1>"
                + "<div class=\"server\" data-url=\"" + (ep.containsKey("gone") ? self + "/media/gone.mp4" : videoUrl(self, a, ep, 1, false)) + "\">MP4</div>"
                + "<div class=\"server\" data-url=\"" + videoUrl(self, a, ep, 2, true) + "\">HLS</div>"
                + "</body></html>";
    }
}

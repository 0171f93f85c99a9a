/*
 * The German source's part of the stand-in site (anime-loads.org: ani.appworld.de.activity.HomeFragment
 * and app.support.NotificationScheduler2), built from stubs/site/data/de.json: the paged search list
 * (query q, sort key, and the genre/status filter the app keeps in the site's "filter" cookie), the
 * anime pages with their episodes, and the episode pages with their video links.
 */
package site;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeSite extends Site
{
    private static final Pattern SEARCH = Pattern.compile("^/search/page/(\\d+)/?$");
    private static final Pattern ANIME = Pattern.compile("^/anime/([^/]+)/?$");
    private static final Pattern EPISODE = Pattern.compile("^/anime/([^/]+)/episode/([^/]+)/?$");
    private static final Pattern GENRES = Pattern.compile("\"subsidiary_genre\":\\{([^}]*)\\}");
    private static final Pattern GENRE = Pattern.compile("\"([^\"]+)\":1");
    private static final Pattern STATUS = Pattern.compile("\"status\":\"([^\"]*)\"");

    @Override
    protected String page(String self, String host, String path, Map<String, String> q)
    {
        Matcher m;
        if ((m = SEARCH.matcher(path)).matches()) return list(self, Integer.parseInt(m.group(1)), q);
        if ((m = ANIME.matcher(path)).matches() && anime(m.group(1)) != null) return animePage(self, anime(m.group(1)));
        if ((m = EPISODE.matcher(path)).matches() && anime(m.group(1)) != null)
        {
            Map<String, Object> anime = anime(m.group(1));
            Map<String, Object> ep = episode(anime, m.group(2));
            return ep == null ? null : episodePage(self, anime, ep);
        }
        return null;
    }

    /** The anime matching the query text, the cookie's genres (all of them) and status, in the sort asked for. */
    private List<Map<String, Object>> matches(Map<String, String> q)
    {
        String text = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        String cookie = q.getOrDefault("Cookie", "");
        List<String> genres = new ArrayList<>();
        Matcher g = GENRES.matcher(cookie);
        if (g.find())
        {
            Matcher each = GENRE.matcher(g.group(1));
            while (each.find()) genres.add(each.group(1));
        }
        Matcher s = STATUS.matcher(cookie);
        String status = s.find() ? s.group(1) : "";
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : animeList())
        {
            List<String> slugs = new ArrayList<>();
            for (String genre : strings(a.get("genres"))) slugs.add(slugOf(genre));
            if (episodes(a).isEmpty() || !str(a, "title").toLowerCase(Locale.ROOT).contains(text)
                    || !slugs.containsAll(genres) || (!status.isEmpty() && !status.equals(str(a, "state")))) continue;
            out.add(a);
        }
        String sort = q.getOrDefault("sort", "updated");
        Comparator<Map<String, Object>> order = Comparator.comparing(a -> str(a, "title"));
        if (sort.equals("updated")) order = Comparator.<Map<String, Object>, String>comparing(a -> latestDate(episodes(a))).reversed();
        else if (!sort.equals("title")) order = Comparator.<Map<String, Object>>comparingDouble(a -> ((Number) a.get(sort)).doubleValue()).reversed();
        out.sort(order);
        return out;
    }

    private String list(String self, int page, Map<String, String> q)
    {
        List<Map<String, Object>> all = matches(q);
        int pages = Math.max(1, (all.size() + pageSize() - 1) / pageSize());
        StringBuilder html = new StringBuilder("<html><body><ul class=\"pagination\">");
        for (int i = 1; i <= pages; i++)
        {
            html.append("<li><a href=\"/search/page/").append(i).append("?q=").append(enc(q.getOrDefault("q", "")))
                    .append("&amp;type=anime&amp;sort=").append(enc(q.getOrDefault("sort", ""))).append("\">").append(i).append("</a></li>");
        }
        html.append("<li><a href=\"#\">&raquo;</a></li></ul><div id=\"list\">");
        for (Map<String, Object> a : all.subList(Math.min(all.size(), (page - 1) * pageSize()), Math.min(all.size(), page * pageSize())))
        {
            html.append("<div class=\"panel panel-default\"><div class=\"panel-body\">")
                    .append("<img src=\"").append(coverUrl(self, a)).append("\">")
                    .append("<h4 class=\"title-list\"><a href=\"/anime/").append(str(a, "slug")).append("\">").append(esc(str(a, "title"))).append("</a></h4>")
                    .append("<span class=\"list-status\">").append(esc(str(map(data.get("statusNames")), str(a, "state")))).append("</span>")
                    .append("<div class=\"label-group\"><span class=\"label label-gold\">").append(esc(str(a, "audio")))
                    .append("</span><span class=\"label label-gold\">").append(esc(str(a, "quality")))
                    .append("</span><span class=\"label label-gold\">").append(esc(str(a, "subtitles"))).append("</span></div>")
                    .append("<div class=\"mt10\">").append(esc(String.join(", ", strings(a.get("genres"))))).append("</div>")
                    .append("<div class=\"label-group\">").append(latestDate(episodes(a))).append("</div>")
                    .append("</div></div>");
        }
        return html.append("</div></body></html>").toString();
    }

    private String animePage(String self, Map<String, Object> a)
    {
        StringBuilder html = new StringBuilder("<html><body><div id=\"anime\">")
                .append("<h1>").append(esc(str(a, "title"))).append("</h1>")
                .append("<img class=\"cover\" src=\"").append(coverUrl(self, a)).append("\">")
                .append("<span class=\"status\">").append(esc(str(map(data.get("statusNames")), str(a, "state")))).append("</span>")
                .append("<span class=\"genres\">").append(esc(String.join(", ", strings(a.get("genres"))))).append("</span>")
                .append("<span class=\"updated\">").append(latestDate(episodes(a))).append("</span>")
                .append("<p class=\"description\">").append(esc(str(a, "description"))).append("</p></div><ul id=\"episodes\">");
        for (Map<String, Object> ep : episodes(a))
        {
            html.append("<li class=\"episode\" data-number=\"").append(str(ep, "number")).append("\"><a href=\"/anime/")
                    .append(str(a, "slug")).append("/episode/").append(str(ep, "number")).append("\">Episode ")
                    .append(str(ep, "number")).append("</a> <span class=\"date\">").append(str(ep, "date")).append("</span></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private String episodePage(String self, Map<String, Object> a, Map<String, Object> ep)
    {
        return "<html><body><h1>" + esc(str(a, "title")) + " Episode " + str(ep, "number") + "</h1>"
                + "<div class=\"stream\" data-host=\"MP4\" data-url=\"" + videoUrl(self, a, ep, 1, false) + "\"></div>"
                + "<div class=\"stream\" data-host=\"HLS\" data-url=\"" + videoUrl(self, a, ep, 2, true) + "\"></div>"
                + "</body></html>";
    }
}

/*
 * The Portuguese (Brazil) source's part of the stand-in site (app.support.SourceFinder and
 * ani.appworld.pt.*: animesbrasil.example), built from stubs/site/data/pt.json: the home pages
 * (latest episodes: HomeFragment's "col-sm-6 col-md-4 col-lg-4" cards and .pagination), the
 * search and category pages ("col-lg-3 col-md-4 col-sm-6 col-xs-12" cards), the anime pages
 * (SourceFinder.loadDetails: .anime-info, ul.episodios) and the episode pages (fetchLinks: the
 * player's video sources and its embed).
 */
package site;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PtSite extends Site
{
    private static final Pattern HOME = Pattern.compile("^/page/(\\d+)/?$");
    private static final Pattern CATEGORY = Pattern.compile("^/categoria/([^/]+)/page/(\\d+)/?$");
    private static final Pattern ANIME = Pattern.compile("^/anime/([^/]+)/?$");
    private static final Pattern EPISODE = Pattern.compile("^/(video|embed)/(.+)-ep-([^/]+)/?$");

    @Override
    protected String page(String self, String host, String path, Map<String, String> q)
    {
        Matcher m;
        if (path.equals("/") && q.containsKey("s"))
        {
            String text = q.get("s").toLowerCase(Locale.ROOT);
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> a : animeList())
            {
                if (str(a, "title").toLowerCase(Locale.ROOT).contains(text)) found.add(a);
            }
            return cards(self, found, 1, null);
        }
        if ((m = HOME.matcher(path)).matches())
        {
            List<Map<String, Object>> all = latest();
            int page = Integer.parseInt(m.group(1));
            StringBuilder body = new StringBuilder();
            for (Map<String, Object> a : slice(all, page))
            {
                List<Map<String, Object>> eps = episodes(a);
                String number = str(eps.get(eps.size() - 1), "number");
                body.append("<div class=\"col-sm-6 col-md-4 col-lg-4\"><a href=\"/video/").append(str(a, "slug")).append("-ep-").append(number)
                        .append("\"><img src=\"").append(coverUrl(self, a)).append("\" title=\"").append(esc(str(a, "title")))
                        .append(" ep ").append(number).append("\"></a></div>\n");
            }
            return wrap("Lançamentos", body + pagination(all, "/page/%d"));
        }
        if ((m = CATEGORY.matcher(path)).matches())
        {
            String slug = m.group(1);
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> a : animeList())
            {
                for (String genre : strings(a.get("genres"))) if (slugOfName(genre).equals(slug)) found.add(a);
            }
            return cards(self, found, Integer.parseInt(m.group(2)), "/categoria/" + slug + "/page/%d");
        }
        if ((m = ANIME.matcher(path)).matches())
        {
            Map<String, Object> a = anime(m.group(1));
            return a == null ? null : animePage(self, a);
        }
        if ((m = EPISODE.matcher(path)).matches())
        {
            Map<String, Object> a = anime(m.group(2));
            Map<String, Object> ep = a == null ? null : episode(a, m.group(3));
            if (ep == null) return null;
            String video = "<video id=\"player\" controls><source src=\"" + videoUrl(self, a, ep, 1, false) + "\" type=\"video/mp4\">"
                    + "<source src=\"" + videoUrl(self, a, ep, 2, true) + "\" type=\"application/x-mpegURL\"></video>";
            if (m.group(1).equals("embed")) return wrap(str(a, "title"), video);
            return wrap(str(a, "title") + " - Episódio " + str(ep, "number"), video
                    + "<iframe src=\"/embed/" + str(a, "slug") + "-ep-" + str(ep, "number") + "\"></iframe>");
        }
        return null;
    }

    /** The category's slug: lower case, accents dropped, spaces to '-' ("Comédia" -> "comedia"). */
    private static String slugOfName(String genre)
    {
        return slugOf(Normalizer.normalize(genre, Normalizer.Form.NFD).replaceAll("\\p{M}", ""));
    }

    private List<Map<String, Object>> slice(List<Map<String, Object>> all, int page)
    {
        int from = (page - 1) * pageSize();
        return from < 0 || from >= all.size() ? Collections.emptyList() : all.subList(from, Math.min(all.size(), from + pageSize()));
    }

    private String pagination(List<Map<String, Object>> all, String format)
    {
        StringBuilder links = new StringBuilder("<div class=\"pagination\">");
        for (int p = 1; (p - 1) * pageSize() < all.size(); p++)
        {
            links.append("<a href=\"").append(String.format(Locale.ROOT, format, p)).append("\">").append(p).append("</a>");
        }
        return links.append("</div>").toString();
    }

    /** Search (unpaged: format null) or category cards. */
    private String cards(String self, List<Map<String, Object>> all, int page, String format)
    {
        StringBuilder body = new StringBuilder();
        for (Map<String, Object> a : format == null ? all : slice(all, page))
        {
            body.append("<div class=\"col-lg-3 col-md-4 col-sm-6 col-xs-12\"><a href=\"/anime/").append(str(a, "slug"))
                    .append("\" title=\"").append(esc(str(a, "title"))).append(" \u2013 Todos os Episódios\"><img src=\"")
                    .append(coverUrl(self, a)).append("\"></a></div>\n");
        }
        return wrap("Animes", body + (format == null ? "" : pagination(all, format)));
    }

    private String animePage(String self, Map<String, Object> a)
    {
        StringBuilder genres = new StringBuilder();
        for (String genre : strings(a.get("genres")))
        {
            genres.append("<a href=\"/categoria/").append(slugOfName(genre)).append("/page/1\">").append(esc(genre)).append("</a>");
        }
        StringBuilder eps = new StringBuilder("<ul class=\"episodios\">");
        List<Map<String, Object>> list = episodes(a);
        for (int i = list.size() - 1; i >= 0; i--)
        {
            Map<String, Object> ep = list.get(i);
            eps.append("<li><a href=\"/video/").append(str(a, "slug")).append("-ep-").append(str(ep, "number")).append("\">Episódio ")
                    .append(str(ep, "number")).append("</a><span class=\"data\">").append(str(ep, "date")).append("</span></li>");
        }
        return wrap(str(a, "title"), "<div class=\"anime-info\"><img class=\"capa\" src=\"" + coverUrl(self, a) + "\"><h1>"
                + esc(str(a, "title")) + "</h1><div class=\"generos\">" + genres + "</div><span class=\"status\">"
                + esc(str(a, "status")) + "</span><div class=\"sinopse\">" + esc(str(a, "description")) + "</div></div>" + eps + "</ul>");
    }

    /** A page with the site's menu (its categories) and footer around body. */
    private String wrap(String title, String body)
    {
        StringBuilder menu = new StringBuilder("<nav class=\"menu\"><a href=\"/page/1\">Início</a>");
        List<String> seen = new ArrayList<>();
        for (Map<String, Object> a : animeList())
        {
            for (String genre : strings(a.get("genres")))
            {
                if (seen.contains(genre)) continue;
                seen.add(genre);
                menu.append("<a href=\"/categoria/").append(slugOfName(genre)).append("/page/1\">").append(esc(genre)).append("</a>");
            }
        }
        return "<!DOCTYPE html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body>\n" + menu + "</nav>\n<main>" + body + "</main>\n<footer>Animes legendados e dublados"
                + " em português: lançamentos da semana, categorias e episódios completos.</footer></body></html>";
    }
}

/*
 * The Italian source's part of the stand-in site (app.support.NotificationScheduler3 and
 * ani.appworld.it.*: www.animeworld.so, moved to www.animeworld.ac by the remote config), built from
 * stubs/site/data/it.json: the filter pages (HomeFragment's paged list, getTitles' update list), the
 * az-list (getAnimeList), the anime pages (fillAnimeDetails, host type 1) and the episode pages with
 * their download links (fetchEpisodeLinks, type 1); an anime marked "embed" links only a player page
 * with no video URL in it (the app's web-player fallback).
 */
package site;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItSite extends Site
{
    private static final Pattern ANIME = Pattern.compile("^/play/([^/]+)/?$");
    private static final Pattern EPISODE = Pattern.compile("^/play/([^/]+)/ep-([^/]+)$");
    private static final Pattern EMBED = Pattern.compile("^/embed/([^/]+)/([^/]+)$");

    @Override
    protected String page(String self, String host, String path, Map<String, String> q)
    {
        Matcher m;
        if (path.equals("/filter")) return filterPage(self, q);
        if (path.equals("/az-list")) return azList();
        if ((m = ANIME.matcher(path)).matches())
        {
            Map<String, Object> anime = anime(m.group(1));
            return anime == null ? null : animePage(self, anime);
        }
        if ((m = EPISODE.matcher(path)).matches())
        {
            Map<String, Object> anime = anime(m.group(1));
            Map<String, Object> ep = anime == null ? null : episode(anime, m.group(2));
            if (ep == null) return null;
            if (Boolean.TRUE.equals(anime.get("embed")))
                return wrap(str(anime, "title"), "<div id=\"download\"><a href=\"/embed/" + str(anime, "slug") + "/" + str(ep, "number") + "\">Player</a></div>\n");
            return wrap(str(anime, "title"), "<div id=\"download\"><a href=\"" + videoUrl(self, anime, ep, 1, false)
                    + "\">Download</a> <a href=\"" + videoUrl(self, anime, ep, 2, true) + "\">Streaming HLS</a></div>\n");
        }
        if ((m = EMBED.matcher(path)).matches() && anime(m.group(1)) != null)
        {
            return wrap("Player", "<div id=\"player\" data-anime=\"" + esc(m.group(1)) + "\" data-episode=\"" + esc(m.group(2)) + "\"></div>\n"
                    + "<script>/* the page's own player script starts the video */</script>\n");
        }
        return null;
    }

    /** The site's frame: header with the genre menu of the data, footer (pages are well over 1000 characters). */
    private String wrap(String title, String body)
    {
        StringBuilder menu = new StringBuilder();
        for (Map.Entry<String, Object> g : map(data.get("genreIds")).entrySet())
            menu.append("<li><a href=\"/filter?genre=").append(g.getValue()).append("\">").append(esc(g.getKey())).append("</a></li>");
        return "<!DOCTYPE html>\n<html lang=\"it\">\n<head><meta charset=\"UTF-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>" + esc(title) + " - AnimeWorld</title>\n"
                + "<meta name=\"description\" content=\"Guarda anime in streaming e download in italiano: " + esc(title) + "\">\n"
                + "<style>body{font-family:sans-serif;margin:0}#menu li{display:inline;margin:0 4px}.item{display:inline-block;width:150px}</style>\n"
                + "</head>\n<body>\n<div id=\"header\"><a href=\"/\">AnimeWorld</a> <a href=\"/az-list\">Lista A-Z</a>\n<ul id=\"menu\">" + menu + "</ul></div>\n"
                + body + "<div id=\"footer\">AnimeWorld stand-in: ogni pagina e' calcolata dai dati del file it.json</div>\n</body>\n</html>\n";
    }

    /** One list entry, in the shape HomeFragment (.item .name, a, img) and getTitles (.tvBlock .title) read. */
    private static String item(String self, Map<String, Object> anime)
    {
        return "<div class=\"item tvBlock\"><a class=\"name title\" href=\"/play/" + str(anime, "slug") + "\">" + esc(str(anime, "title"))
                + "</a><img src=\"" + coverUrl(self, anime) + "\"></div>\n";
    }

    /**
     * /filter?genre=&type=&keyword=&status=&sort=&page=: the anime having every listed genre id, the type,
     * the keyword in the title, one of the (comma-joined) status codes; sort 0 latest episode first, 1 A-Z,
     * 2 Z-A; page counts from 0, pageSize entries each, with the page count in ".total".
     */
    private String filterPage(String self, Map<String, String> q)
    {
        List<Map<String, Object>> found = new ArrayList<>();
        Map<String, Object> genreIds = map(data.get("genreIds"));
        Map<String, Object> statuses = map(data.get("statuses"));
        for (Map<String, Object> a : "0".equals(q.getOrDefault("sort", "0")) || q.getOrDefault("sort", "").isEmpty() ? latest() : animeList())
        {
            List<String> ids = new ArrayList<>();
            for (String g : strings(a.get("genres"))) ids.add(str(genreIds, g));
            String genre = q.getOrDefault("genre", "");
            if (!genre.isEmpty() && !ids.containsAll(Arrays.asList(genre.split(",")))) continue;
            if (!q.getOrDefault("type", "").isEmpty() && !q.get("type").equals(str(a, "type"))) continue;
            String keyword = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
            if (!str(a, "title").toLowerCase(Locale.ROOT).contains(keyword)) continue;
            String status = q.getOrDefault("status", "");
            boolean statusOk = status.isEmpty();
            for (String s : status.split(",")) statusOk |= str(statuses, s).equals(str(a, "status"));
            if (statusOk) found.add(a);
        }
        if ("1".equals(q.get("sort"))) found.sort(Comparator.comparing(a -> str(a, "title")));
        if ("2".equals(q.get("sort"))) found.sort(Comparator.<Map<String, Object>, String>comparing(a -> str(a, "title")).reversed());
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        int pages = Math.max(1, (found.size() + pageSize() - 1) / pageSize());
        StringBuilder b = new StringBuilder("<div class=\"film-list\">\n");
        for (int i = page * pageSize(); i >= 0 && i < Math.min(found.size(), (page + 1) * pageSize()); i++) b.append(item(self, found.get(i)));
        b.append("</div>\n<div class=\"paging\">Pagina ").append(page + 1).append(" di <span class=\"total\">").append(pages).append("</span></div>\n");
        return wrap("Filtro", b.toString());
    }

    private String azList()
    {
        StringBuilder b = new StringBuilder();
        List<Map<String, Object>> all = animeList();
        all.sort(Comparator.comparing(a -> str(a, "title")));
        for (Map<String, Object> a : all)
            b.append("<div class=\"item-wrapper\"><a href=\"/play/").append(str(a, "slug")).append("\">").append(esc(str(a, "title"))).append("</a></div>\n");
        return wrap("Lista A-Z", b.toString());
    }

    /** The anime page: info box (dt/dd pairs, the last one not read), the active server's episodes, related anime. */
    private String animePage(String self, Map<String, Object> anime)
    {
        StringBuilder b = new StringBuilder("<div class=\"widget info\"><img src=\"" + coverUrl(self, anime) + "\">"
                + "<div id=\"average-vote\">" + esc(str(anime, "score")) + "</div><div class=\"desc\">" + esc(str(anime, "description")) + "</div>\n<dl>"
                + "<dt>Genere:</dt><dd>" + esc(String.join(", ", strings(anime.get("genres")))) + "</dd>"
                + "<dt>Autore:</dt><dd>" + esc(str(anime, "author")) + "</dd>"
                + "<dt>Visualizzazioni:</dt><dd>" + esc(str(anime, "views")) + "</dd>"
                + "<dt>Stato:</dt><dd>" + esc(str(anime, "status")) + "</dd>"
                + "<dt>Episodi:</dt><dd>" + list(anime.get("episodes")).size() + "</dd></dl></div>\n<div class=\"server active\"><ul>");
        for (Map<String, Object> ep : episodes(anime))
            b.append("<li><a href=\"/play/").append(str(anime, "slug")).append("/ep-").append(str(ep, "number")).append("\">")
                    .append(esc(str(ep, "number"))).append("</a></li>");
        b.append("</ul></div>\n<h3>Correlati</h3><div class=\"film-list\">\n");
        String genre = strings(anime.get("genres")).get(0);
        for (Map<String, Object> a : animeList())
            if (a != anime && strings(a.get("genres")).contains(genre)) b.append(item(self, a));
        return wrap(str(anime, "title"), b.append("</div>\n").toString());
    }
}

/*
 * The Polish source's part of the stand-in site (app.support.FavoriteTracker and ani.appworld.pl.*:
 * animepolsku.example), built from stubs/site/data/pl.json: the paged list (/anime?page=&genre=&q=,
 * ul.anime-list), an anime's page (/anime/<slug>: cover, status, genres, description, ul.episodes
 * newest first), an episode's players (/anime/<slug>/<n>: ul.players data-url, each a video of
 * the test clip or the embed page) and the embed page (/embed/<slug>/<n>: a web player framing
 * /player/<slug>/<n>, the video in a web page).
 */
package site;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlSite extends Site
{
    private static final Pattern ANIME = Pattern.compile("^/anime/([^/]+)/?$");
    private static final Pattern EPISODE = Pattern.compile("^/(anime|embed|player)/([^/]+)/([^/]+)/?$");

    @Override
    protected String page(String self, String host, String path, Map<String, String> q)
    {
        if (path.equals("/anime"))
        {
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            String genre = q.getOrDefault("genre", "");
            String text = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> a : animeList())
            {
                boolean inGenre = genre.isEmpty() || strings(a.get("genres")).stream().anyMatch(g -> slugOf(g).equals(genre));
                if (inGenre && str(a, "title").toLowerCase(Locale.ROOT).contains(text)) all.add(a);
            }
            all.sort(Comparator.comparing(a -> str(a, "title")));
            StringBuilder b = new StringBuilder("<ul class=\"anime-list\">\n");
            for (int i = (page - 1) * pageSize(); page > 0 && i < Math.min(all.size(), page * pageSize()); i++)
            {
                b.append("<li><a href=\"/anime/").append(str(all.get(i), "slug")).append("\">").append(esc(str(all.get(i), "title"))).append("</a></li>\n");
            }
            return wrap("Lista anime", b.append("</ul>\n").toString());
        }
        Matcher m;
        if ((m = ANIME.matcher(path)).matches())
        {
            Map<String, Object> anime = anime(m.group(1));
            if (anime == null) return null;
            StringBuilder b = new StringBuilder("<h1>").append(esc(str(anime, "title"))).append("</h1>\n");
            b.append("<img class=\"cover\" src=\"").append(esc(coverUrl(self, anime))).append("\">\n");
            b.append("<p class=\"status\">").append(esc(str(anime, "status"))).append("</p>\n");
            b.append("<p class=\"genres\">").append(esc(String.join(", ", strings(anime.get("genres"))))).append("</p>\n");
            b.append("<p class=\"description\">").append(esc(str(anime, "description"))).append("</p>\n<ul class=\"episodes\">\n");
            List<Map<String, Object>> eps = episodes(anime);
            for (int i = eps.size() - 1; i >= 0; i--)
            {
                Map<String, Object> ep = eps.get(i);
                b.append("<li><a href=\"/anime/").append(str(anime, "slug")).append("/").append(str(ep, "number")).append("\" data-date=\"")
                        .append(esc(str(ep, "date"))).append("\">").append(esc(str(anime, "title"))).append(" Odcinek ").append(str(ep, "number")).append("</a></li>\n");
            }
            return wrap(str(anime, "title"), b.append("</ul>\n").toString());
        }
        if ((m = EPISODE.matcher(path)).matches())
        {
            Map<String, Object> anime = anime(m.group(2));
            Map<String, Object> ep = anime == null ? null : episode(anime, m.group(3));
            if (ep == null) return null;
            if (m.group(1).equals("embed"))
            {
                return wrap("Odtwarzacz", "<iframe src=\"/player/" + str(anime, "slug") + "/" + str(ep, "number") + "\" allowfullscreen></iframe>\n");
            }
            if (m.group(1).equals("player"))
            {
                return wrap("Odtwarzacz", "<video controls autoplay src=\"" + esc(videoUrl(self, anime, ep, 1, false)) + "\"></video>\n");
            }
            StringBuilder b = new StringBuilder("<ul class=\"players\">\n");
            List<Map<String, Object>> servers = servers(ep);
            for (int i = 0; i < servers.size(); i++)
            {
                String media = str(servers.get(i), "media");
                String link = media.equals("embed") ? "https://" + host + "/embed/" + str(anime, "slug") + "/" + str(ep, "number")
                        : videoUrl(self, anime, ep, i + 1, media.equals("hls"));
                b.append("<li data-url=\"").append(esc(link)).append("\">").append(esc(str(servers.get(i), "name"))).append("</li>\n");
            }
            return wrap(str(anime, "title"), b.append("</ul>\n").toString());
        }
        return null;
    }

    /** The site's frame (a header with the genre menu, a footer): pages are well over 500 characters. */
    private String wrap(String title, String body)
    {
        StringBuilder menu = new StringBuilder();
        for (Map<String, Object> a : animeList())
            for (String g : strings(a.get("genres")))
                if (menu.indexOf("genre=" + slugOf(g) + "\"") < 0) menu.append("<li><a href=\"/anime?genre=").append(slugOf(g)).append("\">").append(esc(g)).append("</a></li>");
        return "<!DOCTYPE html>\n<html lang=\"pl\">\n<head>\n<meta charset=\"UTF-8\">\n<title>" + esc(title) + " - Anime po Polsku</title>\n"
                + "<meta name=\"description\" content=\"Anime online z polskimi napisami: " + esc(title) + "\">\n</head>\n<body>\n"
                + "<nav><a href=\"/anime\">Anime po Polsku</a><ul class=\"menu\">" + menu + "</ul></nav>\n"
                + body + "<footer>Strona zastępcza źródła polskiego, wyliczona z jego pliku danych.</footer>\n</body>\n</html>\n";
    }
}

/*
 * One source's part of the local stand-in site (stubs/site/SiteServer.java): the pages of that
 * source's hosts, computed from its data file stubs/site/data/<lang>.json. SiteServer makes one
 * per data file, of class site.<Lang>Site (e.g. "id.json" -> site.IdSite), and hands it the
 * requests for the hosts it names; the helpers here read the data every source's file shares
 * ("hosts", "pageSize", "anime" with "slug", "title", "color", "genres", "episodes", and an
 * episode's "number", "date", "upcoming").
 */
package site;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class Site
{
    protected SiteServer server;
    protected Map<String, Object> data;
    protected String lang;

    /** The body for path on host (HTML, JSON, text), or null for 404; q = query and form parameters. */
    protected abstract String page(String self, String host, String path, Map<String, String> q) throws Exception;

    protected String contentType(String path)
    {
        return "text/html; charset=UTF-8";
    }

    /** The hosts this source's pages are served for: the data's "hosts". */
    public List<String> hosts()
    {
        return strings(data.get("hosts"));
    }

    /** The source's remote config file (data "config": {"file", "lines"}) when path names it, else null. */
    String config(String path)
    {
        Map<String, Object> config = map(data.get("config"));
        String file = str(config, "file");
        return !file.isEmpty() && path.endsWith("/" + file) ? String.join("\n", strings(config.get("lines"))) + "\n" : null;
    }

    // ---- The data -------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    protected static List<Object> list(Object o)
    {
        return o instanceof List ? (List<Object>) o : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> map(Object o)
    {
        return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
    }

    protected static String str(Map<String, Object> m, String key)
    {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    protected int pageSize()
    {
        Object v = data.get("pageSize");
        return v instanceof Number && ((Number) v).intValue() > 0 ? ((Number) v).intValue() : 10;
    }

    protected List<Map<String, Object>> animeList()
    {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object a : list(data.get("anime"))) out.add(map(a));
        return out;
    }

    protected Map<String, Object> anime(String slug)
    {
        for (Map<String, Object> a : animeList()) if (str(a, "slug").equals(slug)) return a;
        return null;
    }

    /** The anime's episodes on the site now, oldest first. */
    protected List<Map<String, Object>> episodes(Map<String, Object> anime)
    {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : list(anime.get("episodes")))
        {
            Map<String, Object> ep = map(e);
            if (Boolean.TRUE.equals(ep.get("upcoming")) && !server.upcomingReleased()) continue;
            out.add(ep);
        }
        return out;
    }

    protected Map<String, Object> episode(Map<String, Object> anime, String number)
    {
        for (Map<String, Object> ep : episodes(anime)) if (str(ep, "number").equals(number)) return ep;
        return null;
    }

    protected List<Map<String, Object>> servers(Map<String, Object> episode)
    {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object s : list(episode.containsKey("servers") ? episode.get("servers") : data.get("servers"))) out.add(map(s));
        return out;
    }

    protected static String slugOf(String genre)
    {
        return genre.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "-");
    }

    protected static String latestDate(List<Map<String, Object>> eps)
    {
        return eps.isEmpty() ? "" : str(eps.get(eps.size() - 1), "date");
    }

    /** Anime with at least one episode out, the most recently updated first ("latest" order). */
    protected List<Map<String, Object>> latest()
    {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : animeList()) if (!episodes(a).isEmpty()) out.add(a);
        out.sort(Comparator.<Map<String, Object>, String>comparing(a -> latestDate(episodes(a))).reversed()
                .thenComparing(a -> str(a, "title")));
        return out;
    }

    // ---- Helpers ---------------------------------------------------------------------------------

    protected static List<String> strings(Object o)
    {
        List<String> out = new ArrayList<>();
        for (Object v : list(o)) out.add(String.valueOf(v));
        return out;
    }

    protected static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    protected static String enc(String s)
    {
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (IOException e)
        {
            return s;
        }
    }

    /** The anime's cover: a PNG SiteServer draws in the anime's "color". */
    protected static String coverUrl(String self, Map<String, Object> anime)
    {
        return self + "/media/cover/" + str(anime, "slug") + ".png";
    }

    /** The video behind server i (1-based) of an episode: the test clip SiteServer sends, as MP4 or HLS. */
    protected static String videoUrl(String self, Map<String, Object> anime, Map<String, Object> ep, int i, boolean hls)
    {
        String base = self + "/media/" + str(anime, "slug") + "/" + str(ep, "number") + "/" + i;
        return hls ? base + "/index.m3u8" : base + ".mp4";
    }
}

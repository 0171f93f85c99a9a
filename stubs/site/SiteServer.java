/*
 * Local stand-in for the web sites of the language sources (app.support.AnimeIndoSource,
 * AnimeSiteManager, ...), which cannot be reached from here. Each data file
 * stubs/site/data/<lang>.json holds one source's anime; site.<Lang>Site (stubs/site/<Lang>Site.java,
 * a Site) serves, from it, pages in the shape that source's classes parse, for the hosts it names.
 * This class is the server they share: it routes each request to the source of its host, serves the
 * sources' remote config files (data "config") on the config host, the covers (drawn here from the
 * anime's colour) and the video files. The video files in stubs/site/data/media are a 2 s test clip
 * (sample.mp4) and its HLS cut (hls/), made with
 *   ffmpeg -f lavfi -i testsrc=size=160x90:rate=10:duration=2 -f lavfi -i sine=frequency=440:duration=2
 *          -c:v libx264 -profile:v baseline -pix_fmt yuv420p -crf 35 -c:a aac -b:a 32k -ac 1 -shortest sample.mp4
 *   ffmpeg -i sample.mp4 -c copy -bsf:v h264_mp4toannexb -f hls -hls_time 2 -hls_list_size 0
 *          -hls_segment_filename hls/seg%d.ts hls/index.m3u8
 *
 * Requests arrive as "<url()>/<original host><original path>?<query>": AppUtils.siteServerUrl
 * makes the app's OkHttp clients rewrite every outside URL that way. Plain Java
 * (com.sun.net.httpserver), no Android: tests call start(port)/url()/stop(); by hand, after a build:
 *   java -cp target/classes site.SiteServer [port] [data dir or file]
 *   (then curl http://127.0.0.1:8090/animeindo.cam/)
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class SiteServer
{
    /** The data used when none is given: system property "appworld.siteData" (a folder or one file), else this folder. */
    public static final String DEFAULT_DATA = "stubs/site/data";
    public static final int DEFAULT_PORT = 8090;

    private final Path data;
    private final Path mediaDir;
    private final List<Site> sites = new CopyOnWriteArrayList<>();
    private volatile boolean upcomingReleased;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public SiteServer()
    {
        this(Paths.get(System.getProperty("appworld.siteData", DEFAULT_DATA)));
    }

    /** data: the folder of the sources' data files, or one data file. */
    public SiteServer(Path data)
    {
        this.data = data.toAbsolutePath();
        this.mediaDir = (Files.isDirectory(this.data) ? this.data : this.data.getParent()).resolve("media");
    }

    // ---- Control --------------------------------------------------------------------------------

    /** Reads the data files and serves on 127.0.0.1:port (0 = any free port). */
    public synchronized SiteServer start(int port) throws IOException
    {
        reload();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SiteServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** "http://127.0.0.1:<port>": the value for AppUtils.siteServerUrl / -Dappworld.siteServerUrl. */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop()
    {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    /** Reads the data files again, one Site per file (pages always follow the data in memory). */
    @SuppressWarnings("unchecked")
    public synchronized void reload() throws IOException
    {
        List<Path> files;
        try (Stream<Path> s = Files.isDirectory(data) ? Files.list(data) : Stream.of(data))
        {
            files = s.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList());
        }
        List<Site> loaded = new ArrayList<>();
        for (Path file : files)
        {
            String lang = file.getFileName().toString().replaceAll("\\.json$", "");
            try
            {
                Site site = (Site) Class.forName("site." + lang.substring(0, 1).toUpperCase(Locale.ROOT) + lang.substring(1) + "Site")
                        .getDeclaredConstructor().newInstance();
                site.server = this;
                site.lang = lang;
                site.data = (Map<String, Object>) new Json(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).value();
                loaded.add(site);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IOException("no stand-in site class for " + file, e);
            }
        }
        sites.clear();
        sites.addAll(loaded);
    }

    /** Episodes marked "upcoming" in the data appear on the site from now on (a new episode is out). */
    public void releaseUpcoming()
    {
        upcomingReleased = true;
    }

    /** Hides the "upcoming" episodes again. */
    public void hideUpcoming()
    {
        upcomingReleased = false;
    }

    public boolean upcomingReleased()
    {
        return upcomingReleased;
    }

    /** Every request served so far, as "<host><path>[?query]" (what the app asked for). */
    public List<String> requests()
    {
        return new ArrayList<>(requests);
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        SiteServer site = args.length > 1 ? new SiteServer(Paths.get(args[1])) : new SiteServer();
        site.start(port);
        for (Site s : site.sites) System.out.println("Stand-in site for " + s.lang + " " + s.hosts() + " at " + site.url());
        System.out.println("  (run the app with -Dappworld.siteServerUrl=" + site.url() + ")  new episode out: "
                + site.url() + "/_site/release");
        Thread.currentThread().join();
    }

    // ---- Requests -------------------------------------------------------------------------------

    private static final Pattern MEDIA = Pattern.compile("^/media/([^/]+)/([^/]+)/(\\d+)(\\.mp4|/index\\.m3u8|/([\\w.-]+\\.ts))$");
    private static final Pattern COVER = Pattern.compile("^/media/cover/([^/]+)\\.png$");

    /** The source whose data holds the anime slug (slugs are unique across the data files). */
    private Site siteOf(String slug)
    {
        for (Site s : sites) if (s.anime(slug) != null) return s;
        return null;
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String rawPath = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String self = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                    ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + server.getAddress().getPort());
            String rest = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
            int slash = rest.indexOf('/');
            String first = slash < 0 ? rest : rest.substring(0, slash);
            String path = slash < 0 ? "/" : rest.substring(slash);
            requests.add(rest + (query == null ? "" : "?" + query));

            if (first.equals("media"))
            {
                serveMedia(ex, rawPath);
                return;
            }
            if (first.equals("_site"))
            {
                if (path.startsWith("/release")) releaseUpcoming();
                else if (path.startsWith("/hide")) hideUpcoming();
                else if (path.startsWith("/reload")) reload();
                send(ex, 200, "text/plain; charset=utf-8", ("upcoming released: " + upcomingReleased + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            String host = first.replaceAll(":\\d+$", "").replaceFirst("^www\\.", "");
            String decoded = URLDecoder.decode(path, "UTF-8");
            Map<String, String> q = params(query);
            // The request's cookies, for sites that keep a filter there (DeSite).
            if (ex.getRequestHeaders().getFirst("Cookie") != null) q.put("Cookie", ex.getRequestHeaders().getFirst("Cookie"));
            if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
            {
                q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            for (Site site : sites)
            {
                String body = site.config(decoded);
                String type = "text/plain; charset=UTF-8";
                if (body == null && site.hosts().contains(host))
                {
                    body = site.page(self, host, decoded, q);
                    type = site.contentType(decoded);
                }
                if (body != null)
                {
                    send(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            notFound(ex);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            send(ex, 500, "text/plain", ("stand-in error: " + t).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Query or form parameters; a repeated name gives its values joined with ",". */
    private static Map<String, String> params(String query) throws IOException
    {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq < 0) out.put(URLDecoder.decode(pair, "UTF-8"), "");
            else out.merge(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"), (a, b) -> a + "," + b);
        }
        return out;
    }

    // ---- Media: covers drawn from the data's colour, video files from stubs/site/data/media ------

    private void serveMedia(HttpExchange ex, String rawPath) throws IOException
    {
        String path = URLDecoder.decode(rawPath, "UTF-8");
        Matcher m;
        if ((m = COVER.matcher(path)).matches())
        {
            Site site = siteOf(m.group(1));
            Map<String, Object> a = site == null ? null : site.anime(m.group(1));
            if (a == null) notFound(ex);
            else send(ex, 200, "image/png", cover(Site.str(a, "color")));
            return;
        }
        if ((m = MEDIA.matcher(path)).matches())
        {
            Site site = siteOf(m.group(1));
            Map<String, Object> a = site == null ? null : site.anime(m.group(1));
            Map<String, Object> ep = a == null ? null : site.episode(a, m.group(2));
            int i = Integer.parseInt(m.group(3));
            List<Map<String, Object>> servers = ep == null ? null : site.servers(ep);
            if (ep == null || i < 1 || (!servers.isEmpty() && i > servers.size()))
            {
                notFound(ex);
                return;
            }
            // With no "servers" in the data, a server's video is MP4 or HLS as the URL asks.
            boolean hls = servers.isEmpty() ? !m.group(4).equals(".mp4") : "hls".equalsIgnoreCase(Site.str(servers.get(i - 1), "media"));
            if (m.group(4).equals(".mp4") && !hls)
            {
                sendFile(ex, mediaDir.resolve("sample.mp4"), "video/mp4");
                return;
            }
            if (m.group(4).equals("/index.m3u8") && hls)
            {
                sendFile(ex, mediaDir.resolve("hls/index.m3u8"), "application/vnd.apple.mpegurl");
                return;
            }
            if (m.group(5) != null && hls && Files.isRegularFile(mediaDir.resolve("hls").resolve(m.group(5))))
            {
                sendFile(ex, mediaDir.resolve("hls").resolve(m.group(5)), "video/mp2t");
                return;
            }
        }
        notFound(ex);
    }

    /** Sends a file, honouring a single "Range: bytes=a-b" (players ask for parts). */
    private static void sendFile(HttpExchange ex, Path file, String type) throws IOException
    {
        byte[] all = Files.readAllBytes(file);
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty()))
        {
            long from, to;
            if (m.group(1).isEmpty())
            {
                from = Math.max(0, all.length - Long.parseLong(m.group(2)));
                to = all.length - 1;
            }
            else
            {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? all.length - 1 : Math.min(all.length - 1, Long.parseLong(m.group(2)));
            }
            if (from >= all.length || from > to)
            {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
            byte[] part = new byte[(int) (to - from + 1)];
            System.arraycopy(all, (int) from, part, 0, part.length);
            send(ex, 206, type, part);
            return;
        }
        send(ex, 200, type, all);
    }

    /** A 120x170 PNG cover: the anime's colour with a darker band, drawn here (no image files). */
    private static byte[] cover(String color) throws IOException
    {
        int rgb = 0x777777;
        try
        {
            rgb = Integer.parseInt(color.replace("#", ""), 16);
        }
        catch (NumberFormatException ignored)
        {
        }
        int w = 120, h = 170;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++)
        {
            raw.write(0);
            boolean band = y > h * 2 / 3 && y < h * 2 / 3 + 24;
            for (int x = 0; x < w; x++)
            {
                int c = band ? (rgb >> 1) & 0x7f7f7f : rgb;
                raw.write((c >> 16) & 0xff);
                raw.write((c >> 8) & 0xff);
                raw.write(c & 0xff);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z))
        {
            raw.writeTo(d);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException
    {
        writeInt(out, body.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v)
    {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private static void notFound(HttpExchange ex) throws IOException
    {
        send(ex, 404, "text/html; charset=UTF-8",
                "<html><body><h1>Tidak ditemukan</h1></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            if (!head) out.write(body);
        }
    }

    /** The small JSON reader for the data file (objects, arrays, strings, numbers, true/false/null). */
    static final class Json
    {
        private final String s;
        private int i;

        Json(String s)
        {
            this.s = s;
        }

        Object value()
        {
            ws();
            char c = s.charAt(i);
            if (c == '{')
            {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true)
                {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[')
            {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true)
                {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + i);
            String num = s.substring(start, i);
            return num.matches("-?\\d+") ? (Number) Long.parseLong(num) : (Number) Double.parseDouble(num);
        }

        private String string()
        {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true)
            {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e)
                {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        private void ws()
        {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c)
        {
            if (s.charAt(i) != c) throw new IllegalArgumentException("JSON: expected '" + c + "' at " + i);
            i++;
        }
    }
}

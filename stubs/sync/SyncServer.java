/*
 * Stand-in for the app's cloud-sync server (the account/sync backend the settings screens call
 * through AppUtils: upload, download and delete of a user's lists per source key and e-mail).
 * The real service can't be reached from here, so this small HTTP server on this machine keeps
 * the same data: for each (source key, e-mail) the JSON map last uploaded, served back as it was
 * stored. AppUtils.syncServerUrl points the app at it (default http://127.0.0.1:8089).
 *
 * API (e-mail is URL-encoded in the path and compared case-insensitively):
 *   PUT    /sync/{key}/{email}   body: a JSON object; replaces the stored map.
 *                                200 {"ok":true,"keys":N,"updated":millis}; 400 if not a JSON object
 *   GET    /sync/{key}/{email}   200 the stored JSON object; 404 {"error":...} if nothing stored
 *   DELETE /sync/{key}/{email}   200 {"ok":true,"deleted":true|false} (false: nothing was stored)
 *   GET    /health               200 {"ok":true,"accounts":N}
 *   GET    /comments?href=P&url=&locale=   the comment page of permalink P: its comments and a form
 *   POST   /comments             form fields href, name, text: adds a comment, answers the page
 *   GET    /comments/count?href=P        200 {"count":N}
 * (The comments stand in for the comment service the detail screens embed.)
 *
 * Start: java sync.SyncServer [port [dataDir]]   (port 0 picks a free one; with dataDir every
 * account is also kept as a file there and read back at start), or SyncServer.start(port) in tests.
 */
package sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class SyncServer
{
    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;
    private final File dataDir;
    /** "key\nemail" -> the stored map. */
    private final Map<String, Map<String, Object>> accounts = new ConcurrentHashMap<>();
    /** permalink -> its comments, "name: text", oldest first. */
    private final Map<String, List<String>> comments = new ConcurrentHashMap<>();

    private SyncServer(int port, File dataDir) throws IOException
    {
        this.dataDir = dataDir;
        if (dataDir != null)
        {
            load();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sync/", this::handleSync);
        server.createContext("/comments", this::handleComments);
        server.createContext("/health", ex -> send(ex, 200, "{\"ok\":true,\"accounts\":" + accounts.size() + "}"));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sync-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts a server on the loopback address; port 0 picks a free port (see {@link #port()}). */
    public static SyncServer start(int port) throws IOException
    {
        return new SyncServer(port, null);
    }

    public static SyncServer start(int port, File dataDir) throws IOException
    {
        return new SyncServer(port, dataDir);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    /** The base URL to put into AppUtils.syncServerUrl. */
    public String url()
    {
        return "http://127.0.0.1:" + port();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The map stored for (key, email), or null; for tests. */
    public Map<String, Object> stored(String key, String email)
    {
        return accounts.get(id(key, email));
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = args.length > 1 ? new File(args[1]) : null;
        SyncServer s = new SyncServer(port, dir);
        System.out.println("sync server on " + s.url() + (dir == null ? "" : " (data in " + dir + ")"));
        Thread.currentThread().join();
    }

    private static String id(String key, String email)
    {
        return key + "\n" + email.trim().toLowerCase(Locale.ROOT);
    }

    private void handleSync(HttpExchange ex) throws IOException
    {
        try
        {
            // /sync/{key}/{email}, both segments URL-encoded
            String raw = ex.getRequestURI().getRawPath().substring("/sync/".length());
            String[] seg = raw.split("/", -1);
            if (seg.length != 2)
            {
                send(ex, 404, error("expected /sync/{key}/{email}"));
                return;
            }
            String key = URLDecoder.decode(seg[0], "UTF-8").trim();
            String email = URLDecoder.decode(seg[1], "UTF-8").trim();
            if (key.isEmpty() || email.isEmpty())
            {
                send(ex, 400, error("source key and e-mail are required"));
                return;
            }
            String id = id(key, email);
            switch (ex.getRequestMethod())
            {
                case "GET":
                {
                    Map<String, Object> map = accounts.get(id);
                    if (map == null)
                    {
                        send(ex, 404, error("no data for " + email + " in " + key));
                    }
                    else
                    {
                        send(ex, 200, Json.write(map));
                    }
                    return;
                }
                case "PUT":
                {
                    Object body;
                    try
                    {
                        body = Json.parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                    }
                    catch (IllegalArgumentException bad)
                    {
                        send(ex, 400, error("bad JSON: " + bad.getMessage()));
                        return;
                    }
                    if (!(body instanceof Map))
                    {
                        send(ex, 400, error("the body must be a JSON object"));
                        return;
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) body;
                    accounts.put(id, map);
                    save(key, email, map);
                    send(ex, 200, "{\"ok\":true,\"keys\":" + map.size() + ",\"updated\":" + System.currentTimeMillis() + "}");
                    return;
                }
                case "DELETE":
                {
                    boolean existed = accounts.remove(id) != null;
                    save(key, email, null);
                    send(ex, 200, "{\"ok\":true,\"deleted\":" + existed + "}");
                    return;
                }
                default:
                    ex.getResponseHeaders().set("Allow", "GET, PUT, DELETE");
                    send(ex, 405, error("method not allowed"));
            }
        }
        catch (RuntimeException e)
        {
            send(ex, 500, error(String.valueOf(e)));
        }
    }

    private static String error(String message)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", message);
        return Json.write(m);
    }

    private void handleComments(HttpExchange ex) throws IOException
    {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod()))
        {
            query.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String href = query.getOrDefault("href", "");
        List<String> list = comments.computeIfAbsent(href, k -> new ArrayList<>());
        if (ex.getRequestURI().getPath().endsWith("/count"))
        {
            send(ex, 200, "{\"count\":" + list.size() + "}");
            return;
        }
        if ("POST".equals(ex.getRequestMethod()) && !query.getOrDefault("text", "").trim().isEmpty())
        {
            synchronized (list)
            {
                list.add(query.getOrDefault("name", "guest").trim() + ": " + query.get("text").trim());
            }
        }
        StringBuilder page = new StringBuilder("<html><body><h3>" + list.size() + " comments</h3><ul>");
        synchronized (list)
        {
            for (String c : list)
            {
                page.append("<li>").append(c.replace("&", "&amp;").replace("<", "&lt;")).append("</li>");
            }
        }
        page.append("</ul><form method=\"post\" action=\"/comments\"><input type=\"hidden\" name=\"href\" value=\"")
                .append(href.replace("\"", "&quot;")).append("\"><input name=\"name\"><textarea name=\"text\"></textarea>")
                .append("<button>Send</button></form></body></html>");
        byte[] bytes = page.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(bytes);
        }
    }

    private static Map<String, String> form(String raw) throws IOException
    {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null)
        {
            return out;
        }
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- optional keeping on disk: one file per account, {"key":..,"email":..,"data":{..}}

    private File fileFor(String key, String email) throws IOException
    {
        return new File(dataDir, URLEncoder.encode(id(key, email).replace('\n', '/'), "UTF-8") + ".json");
    }

    private synchronized void save(String key, String email, Map<String, Object> map) throws IOException
    {
        if (dataDir == null)
        {
            return;
        }
        File f = fileFor(key, email);
        if (map == null)
        {
            Files.deleteIfExists(f.toPath());
            return;
        }
        dataDir.mkdirs();
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("key", key);
        rec.put("email", email.trim().toLowerCase(Locale.ROOT));
        rec.put("data", map);
        File tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), Json.write(rec).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    @SuppressWarnings("unchecked")
    private void load() throws IOException
    {
        File[] files = dataDir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null)
        {
            return;
        }
        for (File f : files)
        {
            Object rec = Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            if (rec instanceof Map && ((Map<?, ?>) rec).get("data") instanceof Map)
            {
                Map<String, Object> r = (Map<String, Object>) rec;
                accounts.put(id(String.valueOf(r.get("key")), String.valueOf(r.get("email"))), (Map<String, Object>) r.get("data"));
            }
        }
    }

    /** A small JSON reader/writer: objects keep their key order; numbers stay Long or Double. */
    static final class Json
    {
        private final String s;
        private int i;

        private Json(String s)
        {
            this.s = s;
        }

        static Object parse(String text)
        {
            Json p = new Json(text);
            p.ws();
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length())
            {
                throw new IllegalArgumentException("trailing text at " + p.i);
            }
            return v;
        }

        private void ws()
        {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            {
                i++;
            }
        }

        private IllegalArgumentException fail(String what)
        {
            return new IllegalArgumentException(what + " at " + i);
        }

        private Object value()
        {
            if (i >= s.length())
            {
                throw fail("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{')
            {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (peek('}'))
                {
                    return m;
                }
                while (true)
                {
                    ws();
                    if (i >= s.length() || s.charAt(i) != '"')
                    {
                        throw fail("expected a key");
                    }
                    String k = string();
                    ws();
                    expect(':');
                    ws();
                    m.put(k, value());
                    ws();
                    if (peek('}'))
                    {
                        return m;
                    }
                    expect(',');
                }
            }
            if (c == '[')
            {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (peek(']'))
                {
                    return l;
                }
                while (true)
                {
                    ws();
                    l.add(value());
                    ws();
                    if (peek(']'))
                    {
                        return l;
                    }
                    expect(',');
                }
            }
            if (c == '"')
            {
                return string();
            }
            if (s.startsWith("true", i))
            {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i))
            {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i))
            {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
            {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty())
            {
                throw fail("unexpected '" + c + "'");
            }
            try
            {
                if (num.matches("-?\\d+"))
                {
                    return Long.parseLong(num);
                }
                return Double.parseDouble(num);
            }
            catch (NumberFormatException e)
            {
                throw fail("bad number '" + num + "'");
            }
        }

        private boolean peek(char c)
        {
            if (i < s.length() && s.charAt(i) == c)
            {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c)
        {
            if (!peek(c))
            {
                throw fail("expected '" + c + "'");
            }
        }

        private String string()
        {
            StringBuilder b = new StringBuilder();
            i++; // opening quote
            while (true)
            {
                if (i >= s.length())
                {
                    throw fail("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"')
                {
                    return b.toString();
                }
                if (c != '\\')
                {
                    b.append(c);
                    continue;
                }
                if (i >= s.length())
                {
                    throw fail("unterminated escape");
                }
                char e = s.charAt(i++);
                switch (e)
                {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length())
                        {
                            throw fail("bad \\u escape");
                        }
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e); // \" \\ \/
                }
            }
        }

        static String write(Object v)
        {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b)
        {
            if (v == null)
            {
                b.append("null");
            }
            else if (v instanceof Map)
            {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                {
                    if (!first)
                    {
                        b.append(',');
                    }
                    first = false;
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            }
            else if (v instanceof Iterable)
            {
                b.append('[');
                boolean first = true;
                for (Object o : (Iterable<?>) v)
                {
                    if (!first)
                    {
                        b.append(',');
                    }
                    first = false;
                    write(o, b);
                }
                b.append(']');
            }
            else if (v instanceof Number || v instanceof Boolean)
            {
                b.append(v);
            }
            else
            {
                quote(v.toString(), b);
            }
        }

        private static void quote(String str, StringBuilder b)
        {
            b.append('"');
            for (int k = 0; k < str.length(); k++)
            {
                char c = str.charAt(k);
                switch (c)
                {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20)
                        {
                            b.append(String.format("\\u%04x", (int) c));
                        }
                        else
                        {
                            b.append(c);
                        }
                }
            }
            b.append('"');
        }
    }
}

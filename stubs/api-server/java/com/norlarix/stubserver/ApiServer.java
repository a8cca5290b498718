// Stand-in for the app's API server: the HTTP server, routing (REST path templates and dotted actions), answer envelopes and images.
package com.norlarix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.norlarix.stubserver.Store.o;

/**
 * Serves both of the app's hosts (AppConfig.getApiHost() and getWebHost()) on 127.0.0.1:
 * <ul>
 * <li>REST paths "1.0/..." / "1.1/..." (UrlBuilder.buildVersionedApiUrl) are matched against path
 * templates with "%s" segments; answers are {"content": object} or, for lists,
 * {"content": {"items": [{"class": "list-item", "object": ...}], "next_token": "N" | null}}
 * (data/cache/ObjectRequest); errors are {"error": {"message": ...}}.</li>
 * <li>Dotted actions "/login.login", "/comment.list", ... (UrlBuilder.buildDefaultUrl) answer with
 * status {"": 1} as UrlBuilder.toVolleyError requires, lists as {"result": {"items": [...],
 * "more_pages": bool}} (data/cache/ItemsRequest); errors carry status {"": 0}, the
 * "message": [{"type": "error", "content": ...}] list toVolleyError reads and {"error": {"message": ...}};
 * a missing session answers status {"login_required": 1}.</li>
 * <li>Images img-set / img-thing / img-buddy take their parameters from the query or from the
 * path form "/img-thing/k/v/.../last.jpg" (UrlBuilder.buildActionUrl); beacon.gif.</li>
 * </ul>
 * Errors answer HTTP 200 because the app reads error messages only from 2xx bodies, except where
 * the app checks a status itself (409 "NOT_ADDED" in Collection2.addToCollection).
 */
public final class ApiServer {

    /** A failed request; rendered as the error envelope of the request's kind (REST or action). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int http;
        final boolean loginRequired;

        Fail(String message) {
            this(message, 200, false);
        }

        Fail(String message, int http, boolean loginRequired) {
            super(message);
            this.http = http;
            this.loginRequired = loginRequired;
        }
    }

    /** A binary answer (images). */
    record Bytes(byte[] data, String type) {
    }

    interface Handler {
        Object handle(Req r) throws IOException;
    }

    static volatile boolean log;

    final Store store;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Handler> actions = new HashMap<>();
    private final Map<String, Handler> rest = new HashMap<>();
    private final Map<String, byte[]> placeholders = new HashMap<>();

    private ApiServer(int port, Map<String, Object> data) throws IOException {
        System.setProperty("java.awt.headless", "true");
        store = new Store(data);
        Api.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) with the data file from {@link #loadData()}. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port, loadData());
    }

    /** Starts with the given data file. */
    public static ApiServer start(int port, Path dataFile) throws IOException {
        return new ApiServer(port, Store.map(Json.parse(Files.readString(dataFile))));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * The seed data: the file named by the system property "stubserver.data", else
     * stubs/api-server/data.json relative to the working directory, else /stubserver/data.json on the class path.
     */
    static Map<String, Object> loadData() throws IOException {
        Path file = Path.of(System.getProperty("stubserver.data", "stubs/api-server/data.json"));
        if (Files.exists(file)) return Store.map(Json.parse(Files.readString(file)));
        try (InputStream in = ApiServer.class.getResourceAsStream("/stubserver/data.json")) {
            if (in == null) throw new FileNotFoundException(file.toAbsolutePath() + " (nor /stubserver/data.json on the class path)");
            return Store.map(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        log = true;
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.port());
    }

    void action(String name, Handler h) {
        actions.put(name, h);
    }

    /** Registers a REST handler; method "*" accepts any method. */
    void rest(String method, String template, Handler h) {
        rest.put(method + " " + template, h);
    }

    private void handle(HttpExchange ex) {
        int code = 200;
        Object body;
        Req r = null;
        try {
            r = new Req(ex, store);
            synchronized (store) {
                body = dispatch(r);
            }
        } catch (Fail f) {
            code = f.http;
            body = r != null && r.rest ? o("error", o("message", f.getMessage(), "code", f.http)) : legacyError(f);
        } catch (RuntimeException | IOException e) {
            code = 500;
            body = o("error", o("message", "Server error: " + e));
            e.printStackTrace();
        }
        try (ex) {
            byte[] out;
            if (body instanceof Bytes b) {
                out = b.data();
                ex.getResponseHeaders().set("Content-Type", b.type());
            } else {
                out = Json.write(body).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.getResponseHeaders().set("Cache-Control", "no-store");
            }
            if (r != null) ex.getResponseHeaders().put("Set-Cookie", r.setCookies);
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            if (log) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, Object> legacyError(Fail f) {
        Map<String, Object> status = o("", 0, "ok", 0);
        if (f.loginRequired) status.put("login_required", 1);
        return o("status", status, "message", List.of(o("type", "error", "content", f.getMessage())),
                "error", o("message", f.getMessage()));
    }

    private Object dispatch(Req r) throws IOException {
        if (r.path.isEmpty()) throw new Fail("No action given", 404, false);
        if (r.rest) {
            Handler best = null;
            int bestScore = -1;
            for (Map.Entry<String, Handler> e : rest.entrySet()) {
                String[] mt = e.getKey().split(" ", 2);
                String[] tpl = mt[1].split("/");
                if (!(mt[0].equals(r.method) || mt[0].equals("*")) || tpl.length != r.path.size()) continue;
                List<String> args = new ArrayList<>();
                int score = 0;
                for (int i = 0; i < tpl.length && args != null; i++) {
                    if (tpl[i].equals("%s")) args.add(r.path.get(i));
                    else if (tpl[i].equals(r.path.get(i))) score++;
                    else args = null;
                }
                if (args != null && score > bestScore) {
                    best = e.getValue();
                    bestScore = score;
                    r.args = args;
                }
            }
            if (best == null) throw new Fail("No such endpoint: " + r.method + " " + String.join("/", r.path), 404, false);
            return best.handle(r);
        }
        Handler h = actions.get(r.path.get(0));
        if (h == null) throw new Fail("Unknown action: " + r.path.get(0), 404, false);
        if (r.path.size() > 1) pathParams(r);
        Object out = h.handle(r);
        if (out instanceof Map<?, ?> m) {
            Map<String, Object> body = Store.map(m);
            body.putIfAbsent("status", o("", 1, "ok", 1));
            // UrlBuilder.parseToken keeps the value under the nameless key and sends it back as .xsrf.
            String token = "x" + r.visitor();
            body.put("", token);
            body.put(".xsrf", token);
        }
        return out;
    }

    /** "/img-set/SPEC/cid/7/size/l.jpg": an odd first segment is the nameless parameter, then key/value pairs. */
    private static void pathParams(Req r) {
        List<String> segs = new ArrayList<>(r.path.subList(1, r.path.size()));
        String last = segs.get(segs.size() - 1);
        int dot = last.lastIndexOf('.');
        if (dot > 0) {
            r.p.put(".out", last.substring(dot + 1));
            segs.set(segs.size() - 1, last.substring(0, dot));
        }
        if (segs.size() % 2 == 1) r.p.put("", segs.remove(0));
        for (int i = 0; i + 1 < segs.size(); i += 2) r.p.put(segs.get(i), segs.get(i + 1));
    }

    /** An uploaded image if one is stored under the key, else a one-colour PNG of the requested size. */
    Bytes image(String key, String size, String hexColour) throws IOException {
        byte[] stored = store.images.get(key);
        if (stored != null) {
            boolean png = stored.length > 3 && stored[1] == 'P' && stored[2] == 'N' && stored[3] == 'G';
            return new Bytes(stored, png ? "image/png" : "image/jpeg");
        }
        int px = switch (size == null ? "" : size) {
            case "s" -> 100;
            case "m" -> 150;
            case "e" -> 400;
            case "x", "orig" -> 500;
            case "y" -> 600;
            default -> 300;
        };
        String cacheKey = key + "/" + px + "/" + hexColour;
        byte[] png = placeholders.get(cacheKey);
        if (png == null) {
            int rgb = hexColour != null && hexColour.matches("#?[0-9a-fA-F]{6}")
                    ? Integer.parseInt(hexColour.replace("#", ""), 16)
                    : Color.HSBtoRGB((key.hashCode() & 0xffff) / 65535f, 0.3f, 0.9f);
            png = encode(px, px, rgb, "png");
            placeholders.put(cacheKey, png);
        }
        return new Bytes(png, "image/png");
    }

    static byte[] encode(int w, int h, int rgb, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}

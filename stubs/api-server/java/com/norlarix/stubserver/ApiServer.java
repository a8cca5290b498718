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
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.norlarix.stubserver.Store.o;

/**
 * Serves both of the app's hosts (AppConfig.getApiHost() and getWebHost()) on 127.0.0.1.
 * REST paths "1.0/..." / "1.1/..." (UrlBuilder.buildVersionedApiUrl) match path templates whose "%s"
 * segments become {@link Req#args}; they answer {"content": ...} and fail with {"error": {"message"}}
 * (data/cache/ObjectRequest). Dotted actions ("/login.login", built by UrlBuilder.buildDefaultUrl) answer
 * with the status {"": 1} UrlBuilder.toVolleyError requires and fail with status {"": 0}, the
 * "message": [{"type": "error", "content"}] list it reads, and {"error": {"message"}}; a missing session
 * adds status.login_required = 1. Errors use HTTP 200, since the app reads messages only from 2xx
 * bodies, except where it checks the status itself (409 in Collection2.addToCollection).
 */
public final class ApiServer {

    /** A failed request, answered with the error envelope of its kind. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int http;
        final boolean loginRequired;

        Fail(String message) { this(message, 200, false); }

        Fail(String message, int http, boolean loginRequired) {
            super(message);
            this.http = http;
            this.loginRequired = loginRequired;
        }
    }

    /** A binary answer (images). */
    record Bytes(byte[] data, String type) { }

    interface Handler { Object handle(Req r) throws IOException; }

    static volatile boolean log;
    final Store store;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Handler> actions = new HashMap<>(), rest = new HashMap<>();
    private final Map<String, byte[]> placeholders = new HashMap<>();

    private ApiServer(int port, Map<String, Object> data) throws IOException {
        System.setProperty("java.awt.headless", "true");
        store = new Store(data);
        Api.register(this);
        ApiAuth.register(this);
        ApiFeeds.register(this);
        ApiShare.register(this);
        ApiCreate.register(this);
        ApiSearch.register(this);
        ApiProfile.register(this);
        ApiLinks.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts on 127.0.0.1 (port 0 = a free port) with the seed data from {@link #loadData()}. */
    public static ApiServer start(int port) throws IOException { return new ApiServer(port, loadData()); }


    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }

    /**
     * The seed data: the file named by the system property "stubserver.data", else the file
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

    /** Usage: ApiServer [port]; prints the port, logs requests to stderr, runs until killed. */
    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        log = true;
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.port());
    }

    void action(String name, Handler h) { actions.put(name, h); }

    /** A REST handler for one method and a path template with "%s" segments. */
    void rest(String method, String template, Handler h) { rest.put(method + " " + template, h); }

    private void handle(HttpExchange ex) throws IOException {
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
            Map<String, Object> status = o("", 0, "ok", 0, "login_required", f.loginRequired ? 1 : null);
            body = r != null && r.rest ? o("error", o("message", f.getMessage())) : o("status", status,
                    "message", List.of(o("type", "error", "content", f.getMessage())), "error", o("message", f.getMessage()));
        } catch (RuntimeException | IOException e) {
            code = 500;
            body = o("error", o("message", "Server error: " + e));
            e.printStackTrace();
        }
        byte[] out = body instanceof Bytes b ? b.data() : Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body instanceof Bytes b ? b.type() : "application/json; charset=utf-8");
        if (r != null && !r.setCookies.isEmpty()) ex.getResponseHeaders().put("Set-Cookie", r.setCookies);
        ex.sendResponseHeaders(code, out.length);
        try (ex) {
            ex.getResponseBody().write(out);
        }
        if (log) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
    }

    private Object dispatch(Req r) throws IOException {
        if (r.path.isEmpty()) throw new Fail("No action given", 404, false);
        if (r.rest) {
            Handler best = null;
            int bestScore = -1;
            for (Map.Entry<String, Handler> e : rest.entrySet()) {
                String[] mt = e.getKey().split(" ", 2), tpl = mt[1].split("/");
                if (!mt[0].equals(r.method) || tpl.length != r.path.size()) continue;
                List<String> args = new ArrayList<>();
                int score = 0;
                for (int i = 0; i < tpl.length && args != null; i++) {
                    if (tpl[i].equals("%s")) args.add(r.path.get(i));
                    else if (tpl[i].equals(r.path.get(i))) score++;
                    else args = null;
                }
                if (args != null && score > bestScore) { // the most literal template wins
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
            // UrlBuilder.parseToken keeps the nameless key's value and sends it back as .xsrf.
            body.put("", "x" + r.visitor());
            body.put(".xsrf", "x" + r.visitor());
        }
        return out;
    }

    /** "/img-set/SPEC/cid/7/size/l.jpg" (UrlBuilder.buildActionUrl): an odd first segment is the nameless parameter. */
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

    /** The image uploaded under the key, else a one-colour PNG of the requested ImageSpec size. */
    Bytes image(String key, String size, String hexColour) {
        byte[] stored = store.images.get(key);
        if (stored != null) return new Bytes(stored, stored.length > 3 && stored[1] == 'P' ? "image/png" : "image/jpeg");
        int px = switch (String.valueOf(size)) {
            case "s" -> 100;
            case "m" -> 150;
            case "e" -> 400;
            case "x", "orig" -> 500;
            case "y" -> 600;
            default -> 300;
        };
        int rgb = hexColour != null && hexColour.matches("#[0-9a-fA-F]{6}") ? Integer.parseInt(hexColour.substring(1), 16)
                : Color.HSBtoRGB((key.hashCode() & 0xffff) / 65535f, 0.3f, 0.9f);
        byte[] png = placeholders.computeIfAbsent(px + "/" + rgb, k -> encode(px, px, rgb, "png"));
        return new Bytes(png, "image/png");
    }

    static byte[] encode(int w, int h, int rgb, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}

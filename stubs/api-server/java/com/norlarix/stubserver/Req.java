// Stand-in for the app's API server: one incoming request (merged parameters, uploaded files, cookies, signed-in user).
package com.norlarix.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parameters merge the query string, a form / JSON / multipart body, and last the {@code request=<JSON>}
 * parameter BaseApiRequest.signParams wraps them in ({@code .in=json}). Signatures ({@code .sig}, the
 * nameless {@code =108:...} query parameter of signed REST URLs) and {@code .xsrf} are accepted unchecked.
 */
final class Req {
    final String method, base, query;
    final boolean rest;
    final List<String> path = new ArrayList<>();
    final Map<String, Object> p = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> cookies = new HashMap<>();
    final List<String> setCookies = new ArrayList<>();
    List<String> args = List.of();
    private final Store store;

    Req(HttpExchange ex, Store store) throws IOException {
        this.store = store;
        method = ex.getRequestMethod().toUpperCase();
        for (String seg : ex.getRequestURI().getRawPath().split("/")) {
            if (!seg.isEmpty()) path.add(URLDecoder.decode(seg.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        rest = !path.isEmpty() && path.get(0).matches("\\d+\\.\\d+");
        String host = ex.getRequestHeaders().getFirst("Host");
        base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        query = ex.getRequestURI().getRawQuery();
        form(query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.toLowerCase().startsWith("multipart/")) multipart(body, type);
        else if (!(type.contains("json") && Json.tryParse(new String(body, StandardCharsets.UTF_8)) instanceof Map<?, ?> m && putAll(m))) {
            form(new String(body, StandardCharsets.UTF_8));
        }
        if (Json.tryParse(str("request")) instanceof Map<?, ?> m) putAll(m);
        for (String k : new String[] {"request", ".in", ".sig", ".xsrf"}) p.remove(k);
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
            }
        }
    }

    private boolean putAll(Map<?, ?> m) {
        m.forEach((k, v) -> p.put(String.valueOf(k), v));
        return true;
    }

    private void form(String q) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts become parameters; parts with a filename are kept as uploaded files. */
    private void multipart(byte[] body, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!b.find()) return;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
            if (!name.find()) continue;
            String data = part.substring(headEnd + 4);
            byte[] bytes = data.substring(0, data.length() - (data.endsWith("\r\n") ? 2 : 0)).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, headEnd).contains("filename=")) files.put(name.group(1), bytes);
            else p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    String str(String k) {
        Object v = p.get(k);
        return v == null ? null : v.toString().trim();
    }

    /** A required, non-empty parameter; a missing one gets the error envelope. */
    String need(String k) {
        String v = str(k);
        if (v == null || v.isEmpty()) throw new ApiServer.Fail("Missing required field: " + k);
        return v;
    }

    int num(String k, int def) {
        try {
            return (int) Double.parseDouble(str(k));
        } catch (NullPointerException | NumberFormatException e) {
            return def;
        }
    }

    /** A parameter that may arrive as a JSON value or as JSON text (a form-encoded map or list). */
    Object json(String k) {
        Object v = p.get(k);
        Object parsed = v instanceof String s ? Json.tryParse(s) : null;
        return parsed != null ? parsed : v;
    }

    String arg(int n) { return args.get(n); }
    void cookie(String name, String value) { setCookies.add(name + "=" + value + "; Path=/"); }

    /** The signed-in user's id from the "l" cookie ("n&NAME&id&ID&t&TOKEN"), or null. */
    String uid() {
        String[] f = cookies.getOrDefault("l", "").split("&");
        Map<String, String> kv = new HashMap<>();
        for (int j = 0; j + 1 < f.length; j += 2) kv.put(f[j], f[j + 1]);
        String id = kv.get("id");
        return id != null && id.equals(store.sessions.get(kv.get("t"))) ? id : null;
    }

    /** Like uid(), but without a session the request answers with the app's login_required status. */
    String me() {
        String id = uid();
        if (id == null) throw new ApiServer.Fail("Please log in first.", 200, true);
        return id;
    }

    /** The visitor id kept in the "se" cookie ("v&ID"), issued when missing. */
    String visitor() {
        String[] f = cookies.getOrDefault("se", "").split("&");
        if (f.length >= 2 && f[0].equals("v")) return f[1];
        String v = UUID.randomUUID().toString().replace("-", "");
        cookies.put("se", "v&" + v);
        cookie("se", "v&" + v);
        return v;
    }
}

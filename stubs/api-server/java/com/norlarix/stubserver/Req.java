// Stand-in for the app's API server: one incoming request (merged parameters, uploaded files, cookies, signed-in user).
package com.norlarix.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters are merged from the query string, a form, JSON or multipart body, and finally the
 * {@code request=<JSON>} parameter the app's BaseApiRequest.signParams wraps them in ({@code .in=json}).
 * The signature parameters ({@code .sig}, the nameless {@code =108:...} query parameter of signed
 * REST URLs) and {@code .xsrf} are accepted and not checked.
 */
final class Req {
    final String method;
    final List<String> path = new ArrayList<>();
    final Map<String, Object> p = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> cookies = new HashMap<>();
    final List<String> setCookies = new ArrayList<>();
    final String base;
    final boolean rest;
    List<String> args = List.of();
    private final Store store;

    Req(HttpExchange ex, Store store) throws IOException {
        this.store = store;
        method = ex.getRequestMethod().toUpperCase();
        for (String seg : ex.getRequestURI().getRawPath().split("/")) {
            if (!seg.isEmpty()) path.add(dec(seg));
        }
        rest = !path.isEmpty() && path.get(0).matches("\\d+\\.\\d+");
        String host = ex.getRequestHeaders().getFirst("Host");
        base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (type.startsWith("multipart/")) {
            multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
        } else if (type.contains("json") && body.length > 0) {
            if (Json.tryParse(new String(body, StandardCharsets.UTF_8)) instanceof Map<?, ?> m) putAll(m);
        } else {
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

    private static String dec(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private void putAll(Map<?, ?> m) {
        m.forEach((k, v) -> p.put(String.valueOf(k), v));
    }

    private void form(String q) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts become parameters; parts with a filename are kept as uploaded files. */
    private void multipart(byte[] body, String contentType) {
        int b = contentType.toLowerCase().indexOf("boundary=");
        if (b < 0) return;
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            String data = part.substring(headEnd + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String name = attr(head, "name");
            if (name == null) continue;
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (attr(head, "filename") != null) files.put(name, bytes);
            else p.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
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
            String v = str(k);
            return v == null || v.isEmpty() ? def : (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A parameter that may arrive as a JSON value or as JSON text (form encoding of a map or list). */
    Object json(String k) {
        Object v = p.get(k);
        if (v instanceof String s) {
            Object parsed = Json.tryParse(s);
            return parsed != null ? parsed : s;
        }
        return v;
    }

    String arg(int n) {
        return args.get(n);
    }

    void cookie(String name, String value, boolean expire) {
        setCookies.add(name + "=" + value + "; Path=/" + (expire ? "; Max-Age=0" : ""));
    }

    /** The signed-in user's id from the "l" cookie ("n&name&id&ID&t&TOKEN"), or null. */
    String uid() {
        String[] f = cookies.getOrDefault("l", "").split("&");
        String id = null, token = null;
        for (int j = 0; j + 1 < f.length; j += 2) {
            if (f[j].equals("id")) id = f[j + 1];
            if (f[j].equals("t")) token = f[j + 1];
        }
        return id != null && id.equals(store.sessions.get(token)) ? id : null;
    }

    /** Like uid(), but a missing session answers with the app's login_required status. */
    String me() {
        String id = uid();
        if (id == null) throw new ApiServer.Fail("Please log in first.", 200, true);
        return id;
    }

    /** The visitor id kept in the "se" cookie ("v&ID"); a new one is issued when it is missing. */
    String visitor() {
        String[] f = cookies.getOrDefault("se", "").split("&");
        if (f.length >= 2 && f[0].equals("v")) return f[1];
        String v = java.util.UUID.randomUUID().toString().replace("-", "");
        cookies.put("se", "v&" + v);
        cookie("se", "v&" + v, false);
        return v;
    }
}

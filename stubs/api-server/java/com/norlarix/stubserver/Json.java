// Stand-in for the app's API server: the small JSON reader/writer it uses (maps, lists, strings, numbers, booleans, null).
package com.norlarix.stubserver;

import java.util.*;

/** Objects parse to LinkedHashMap, arrays to ArrayList, integral numbers to Long, others to Double. */
final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (p.i != text.length()) throw new IllegalArgumentException("Bad JSON: trailing text at " + p.i);
        return v;
    }

    /** Parses text that looks like a JSON object or array; anything else, or bad JSON, gives null. */
    static Object tryParse(String text) {
        String t = text == null ? "" : text.trim();
        try {
            return t.startsWith("{") || t.startsWith("[") ? parse(t) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v instanceof Map<?, ?> m) {
            b.append('{');
            m.forEach((k, x) -> {
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                quote(String.valueOf(k), b);
                write(x, b.append(':'));
            });
            b.append('}');
        } else if (v instanceof Collection<?> c) {
            b.append('[');
            for (Object x : c) write(x, b.charAt(b.length() - 1) == '[' ? b : b.append(','));
            b.append(']');
        } else if (v == null || v instanceof Double d && (d.isNaN() || d.isInfinite())) {
            b.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            quote(v.toString(), b);
        }
    }

    private static final String ESC = "\"\\\n\r\t\b\f", ESC_AS = "\"\\nrtbf";

    private static void quote(String str, StringBuilder b) {
        b.append('"');
        for (char c : str.toCharArray()) {
            int k = ESC.indexOf(c);
            b.append(k >= 0 ? "\\" + ESC_AS.charAt(k) : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        b.append('"');
    }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private boolean eat(char c) {
        ws();
        boolean hit = i < s.length() && s.charAt(i) == c;
        if (hit) i++;
        return hit;
    }

    private void expect(char c) {
        if (!eat(c)) throw new IllegalArgumentException("Bad JSON: expected " + c + " at " + i);
    }

    private Object value() {
        if (eat('{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (eat('}')) return m;
            do {
                ws();
                String k = string();
                expect(':');
                m.put(k, value());
            } while (eat(','));
            expect('}');
            return m;
        }
        if (eat('[')) {
            List<Object> l = new ArrayList<>();
            if (eat(']')) return l;
            do l.add(value()); while (eat(','));
            expect(']');
            return l;
        }
        if (i < s.length() && s.charAt(i) == '"') return string();
        for (Object lit : new Object[] {true, false, null}) {
            if (s.startsWith(String.valueOf(lit), i)) {
                i += String.valueOf(lit).length();
                return lit;
            }
        }
        // The number is read as the longest run of sign, digit, dot and exponent characters and
        // handed to Java's Long or Double parsing. So forms the JSON grammar rejects, such as +1
        // or 1., still parse here. A run like -?\d+ that is too big for a long ends in the bad
        // JSON error instead of becoming a Double.
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String num = s.substring(start, i);
        try {
            return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad JSON at " + start, e);
        }
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\' || i >= s.length()) {
                b.append(c);
                continue;
            }
            char e = s.charAt(i++);
            if (e == 'u' && i + 4 <= s.length()) b.append((char) Integer.parseInt(s.substring(i, i += 4), 16));
            else b.append(ESC_AS.indexOf(e) >= 0 ? ESC.charAt(ESC_AS.indexOf(e)) : e);
        }
        throw new IllegalArgumentException("Bad JSON: unterminated string");
    }
}

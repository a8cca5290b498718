/*
 * Holds a JSON object as an ordered map, and also reads, prints and parses JSON for JsonArray.
 * Readers go through toJson, asString, asNumber and asBoolean to convert stored values, and write
 * converted containers back so that later reads return the same instance. Printing walks maps,
 * collections and arrays recursively through write and quote. Parsing is a recursive-descent
 * Parser that fills a given object or array directly and rejects any trailing text.
 */
package com.norlarix.utils.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: an insertion-ordered map whose values are String, Number, Boolean, JsonObject,
 * JsonArray or null. Parsed JSON null is stored as Java null; {@link #NULL} is a marker that equals
 * null, prints as null and reads like null.
 * <p>
 * Reading: getString and the object/array getters return null for a missing or null value; the
 * object/array getters throw JsonException for a value of another type, the opt ones return null.
 * getInt/getLong/getDouble/getBoolean without a default throw JsonException for a missing, null or
 * unconvertible value; readers with a default (and opt*) return the default instead. Numbers and
 * booleans are also read from strings ("12", "true"), booleans from numbers (non-zero is true), and
 * getString returns any scalar as text and an object or array as JSON. A Map, Collection or array
 * that was put in is read back as a JsonObject/JsonArray, which then replaces it.
 */
public class JsonObject extends LinkedHashMap<String, Object> {

    /**
     * Equality with null goes through Null.equals, so test with NULL.equals(x) and not x == NULL.
     * A parsed null is stored as Java null and matches only through that test.
     */
    public static final Object NULL = new Null();

    public static final Object NULL_VALUE = NULL;

    public JsonObject() {
    }

    public JsonObject(String json) {
        // Throws JsonException unless the whole text is one JSON object, with surrounding
        // whitespace allowed.
        new Parser(json).parseInto(this);
    }

    public JsonObject(Reader reader) {
        // Reads the reader to its end before parsing, and turns an IOException into a
        // JsonException; the reader is not closed here.
        this(readAll(reader));
    }

    public JsonObject(Map<String, ?> map) {
        // Copies the entries as they are; nested maps or lists stay unconverted until a reader
        // converts them.
        super(map);
    }

    /**
     * JSON text of a Map, Collection, array or scalar; throws JsonException for NaN or infinity.
     */
    public static String toJsonString(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    @Override
    public String toString() {
        return toJsonString(this);
    }

    /* Readers */

    public Object opt(String key) {
        // Returns the raw stored value without conversion, so a Map that was put in stays a Map
        // here.
        return get(key);
    }

    public Object getValue(String key) {
        return get(key);
    }

    public boolean has(String key) {
        return containsKey(key);
    }

    /** True for a missing key as well as for a null value. */
    public boolean isNull(String key) {
        // Also true when NULL itself was stored.
        return NULL.equals(get(key));
    }

    public String getString(String key) {
        // Scalars come back through toString, so a stored Integer 12 gives "12" and a Double 12.0
        // gives "12.0".
        return asString(get(key));
    }

    public String getString(String key, String def) {
        String value = getString(key);
        // Only a missing or null value falls back to def.
        return value == null ? def : value;
    }

    public String getStringOrDefault(String key, String def) {
        return getString(key, def);
    }

    public String getAsString(String key) {
        return getString(key);
    }

    public String getStringValue(String key) {
        return getString(key);
    }

    public String getUrlString(String key) {
        return getString(key);
    }

    /** "" for a missing or null value. */
    public String optString(String key) {
        return getString(key, "");
    }

    public String optString(String key, String def) {
        return getString(key, def);
    }

    public int getInt(String key) {
        // Truncates toward zero, so a stored 3.9 or "3.9" gives 3.
        return number(key).intValue();
    }

    public int getInt(String key, int def) {
        // Text such as " 42 " is trimmed and parsed, giving 42, while "abc" gives def.
        Number n = asNumber(get(key));
        return n == null ? def : n.intValue();
    }

    public int optInt(String key) {
        return getInt(key, 0);
    }

    public int optInt(String key, int def) {
        return getInt(key, def);
    }

    public long getLong(String key) {
        // A numeric string goes through Long.valueOf first, so "9007199254740993" keeps full
        // precision.
        return number(key).longValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public double getDouble(String key, double def) {
        Number n = asNumber(get(key));
        return n == null ? def : n.doubleValue();
    }

    public double optDouble(String key, double def) {
        return getDouble(key, def);
    }

    public double getDoubleOrDefault(String key, double def) {
        return getDouble(key, def);
    }

    public boolean getBoolean(String key) {
        // Goes through asBoolean, so "0" reads as false and "2" as true, while "yes" throws.
        Boolean b = asBoolean(get(key));
        if (b == null) {
            throw typeError("JsonObject[\"" + key + "\"]", "a boolean", get(key));
        }
        return b;
    }

    public boolean getBoolean(String key, boolean def) {
        Boolean b = asBoolean(get(key));
        return b == null ? def : b;
    }

    public boolean optBoolean(String key, boolean def) {
        return getBoolean(key, def);
    }

    public boolean getBooleanOrDefault(String key, boolean def) {
        return getBoolean(key, def);
    }

    public JsonObject getJsonObject(String key) {
        return read(key, JsonObject.class, true);
    }

    public JsonObject optJsonObject(String key) {
        return read(key, JsonObject.class, false);
    }

    /** The value as the caller takes it: an object, an array (Experiment's "buckets") or a string. */
    @SuppressWarnings("unchecked")
    public <T> T getObject(String key) {
        // Object.class accepts any non-null value, so this never throws. Because the cast is
        // unchecked, a wrong expected type fails at the caller's assignment with
        // ClassCastException.
        return (T) read(key, Object.class, false);
    }

    public JsonObject getMap(String key) {
        return getJsonObject(key);
    }

    public JsonArray getJsonArray(String key) {
        return read(key, JsonArray.class, true);
    }

    public JsonArray optJsonArray(String key) {
        return read(key, JsonArray.class, false);
    }

    public JsonArray getArray(String key) {
        return getJsonArray(key);
    }

    public JsonArray optArray(String key) {
        return optJsonArray(key);
    }

    /* Writers: all return this. put stays a Map override, with a covariant return. */

    @Override
    public JsonObject put(String key, Object value) {
        // Stores the value as given, without conversion. Returning this lets calls chain, e.g. new
        // JsonObject().put("a", 1).put("b", 2).
        super.put(key, value);
        return this;
    }

    public JsonObject putValue(String key, Object value) {
        return put(key, value);
    }

    public JsonObject set(String key, Object value) {
        return put(key, value);
    }

    public JsonObject with(String key, Object value) {
        return put(key, value);
    }

    public JsonObject putString(String key, String value) {
        return put(key, value);
    }

    public JsonObject putNumber(String key, Number value) {
        return put(key, value);
    }

    public JsonObject putInt(String key, int value) {
        return put(key, value);
    }

    public JsonObject putDouble(String key, double value) {
        // Stored as a Double; NaN or infinity is accepted here, but it makes toString throw
        // JsonException.
        return put(key, value);
    }

    public JsonObject putBoolean(String key, boolean value) {
        return put(key, value);
    }

    public JsonObject putJson(String key, JsonObject value) {
        return put(key, value);
    }

    public JsonObject putJson(String key, JsonArray value) {
        return put(key, value);
    }

    public JsonObject putObject(String key, JsonObject value) {
        return put(key, value);
    }

    public JsonObject putJsonObject(String key, JsonObject value) {
        return put(key, value);
    }

    public JsonObject putArray(String key, JsonArray value) {
        return put(key, value);
    }

    public JsonObject removeKey(String key) {
        remove(key);
        return this;
    }

    /* Helpers shared with JsonArray */

    private Number number(String key) {
        Number n = asNumber(get(key));
        if (n == null) {
            throw typeError("JsonObject[\"" + key + "\"]", "a number", get(key));
        }
        return n;
    }

    private <T> T read(String key, Class<T> type, boolean strict) {
        Object value = get(key);
        // Converts a Map, Collection or array, so a raw container that was put in still reads as a
        // JsonObject or JsonArray.
        Object json = toJson(value);
        if (type.isInstance(json)) {
            if (json != value) {
                // Stores the converted container in place, so repeated reads return one instance
                // and edits to it show in this object's output.
                super.put(key, json);
            }
            return type.cast(json);
        }
        // NULL.equals(value) is true both for a missing key and for a stored null, so only a
        // present value of the wrong type throws. For example, a string read as JsonArray throws.
        if (strict && !NULL.equals(value)) {
            throw typeError("JsonObject[\"" + key + "\"]", "a " + type.getSimpleName(), value);
        }
        return null;
    }

    static JsonException typeError(String where, String type, Object value) {
        // String values are quoted in the message so that their bounds and escapes are visible;
        // other values print through toString.
        return new JsonException(where + " is not " + type + ": "
                + (value instanceof String ? toJsonString(value) : value));
    }

    /** A Map, Collection or array as JsonObject/JsonArray; any other value unchanged. */
    @SuppressWarnings("unchecked")
    static Object toJson(Object value) {
        if (value instanceof JsonObject || value instanceof JsonArray) {
            return value;
        } else if (value instanceof Map) {
            return new JsonObject((Map<String, ?>) value);
        } else if (value instanceof Collection) {
            return new JsonArray((Collection<?>) value);
        } else if (value instanceof Object[]) {
            return new JsonArray((Object[]) value);
        } else if (value != null && value.getClass().isArray()) {
            Object[] items = new Object[Array.getLength(value)];
            for (int i = 0; i < items.length; i++) {
                items[i] = Array.get(value, i);
            }
            return new JsonArray(items);
        }
        return value;
    }

    static String asString(Object value) {
        // Also catches Java null, since NULL.equals(null) is true; the value.getClass() call below
        // relies on this.
        if (NULL.equals(value)) {
            return null;
        } else if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
            return toJsonString(value);
        }
        // A Double prints as Java text, so 1.0 stays "1.0" and 1e21 becomes "1.0E21".
        return value.toString();
    }

    static Number asNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        } else if (value instanceof String) {
            // Trimmed first, and Long is tried before Double so integer text keeps exact long
            // precision. "12" gives Long 12 and "12.5" gives Double 12.5.
            String s = ((String) value).trim();
            try {
                return Long.valueOf(s);
            } catch (NumberFormatException e) {
                try {
                    Double d = Double.valueOf(s);
                    // Double.valueOf accepts "NaN" and "Infinity", and these are refused so that a
                    // string never yields a number that write would reject.
                    return d.isNaN() || d.isInfinite() ? null : d;
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
        }
        return null;
    }

    static Boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String && ("true".equalsIgnoreCase(((String) value).trim())
                || "false".equalsIgnoreCase(((String) value).trim()))) {
            return Boolean.valueOf(((String) value).trim());
        }
        // Falls back to numbers, so 0, 0.0 or "0" is false and any other finite number is true.
        // Maps and other text give null.
        Number n = asNumber(value);
        return n == null ? null : n.doubleValue() != 0;
    }

    private static String readAll(Reader reader) {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        try {
            // Loops until read returns -1, because a single read may return fewer characters than
            // the buffer holds.
            for (int n; (n = reader.read(buffer)) != -1; ) {
                sb.append(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new JsonException("Cannot read JSON text", e);
        }
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        // Handles Java null and NULL alike, before the later branches that call methods on the
        // value.
        if (NULL.equals(value)) {
            sb.append("null");
        } else if (value instanceof String) {
            quote(sb, (String) value);
        } else if (value instanceof Number) {
            // Only Double and Float can hold NaN or infinity; Integer, Long or BigDecimal print
            // unchecked through toString.
            if ((value instanceof Double || value instanceof Float)
                    && !Double.isFinite(((Number) value).doubleValue())) {
                throw new JsonException("JSON has no number " + value);
            }
            sb.append(value);
        } else if (value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            String separator = "";
            // Order follows the map's own iteration, so a JsonObject prints its keys in insertion
            // order. Non-string keys print through String.valueOf.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append(separator);
                quote(sb, String.valueOf(entry.getKey()));
                sb.append(':');
                write(sb, entry.getValue());
                separator = ",";
            }
            sb.append('}');
        } else if (value instanceof Collection || value.getClass().isArray()) {
            // A Collection is snapshotted with toArray, while a primitive or object array is read
            // element by element through reflection.
            Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : null;
            int length = items != null ? items.length : Array.getLength(value);
            sb.append('[');
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                write(sb, items != null ? items[i] : Array.get(value, i));
            }
            sb.append(']');
        } else {
            // Any other object, such as a Character, prints as a quoted string of its toString.
            quote(sb, value.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /** The JSON null marker: equals null, prints as null, and stays a singleton when serialized. */
    private static final class Null implements Serializable {
        @Override
        public boolean equals(Object o) {
            // Equal to null and to itself, which makes NULL.equals(x) the single test for a JSON
            // null.
            return o == null || o == this;
        }

        @Override
        public int hashCode() {
            // Constant, as equals requires, since every Null equals every other.
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }

        private Object readResolve() {
            return NULL;
        }
    }

    /**
     * Strict JSON parser: integers become Integer or Long (Double when too large), other numbers
     * Double, null becomes Java null.
     */
    static final class Parser {
        /**
         * Caps the nesting of objects and arrays combined, so deep input fails with JsonException
         * instead of exhausting the stack through recursion.
         */
        private static final int MAX_DEPTH = 512;
        private final String s;
        /**
         * Index of the next unread character; every helper advances it.
         */
        private int pos;
        /**
         * Count of open objects and arrays. nest raises it, and object and array lower it after
         * their closing bracket.
         */
        private int depth;

        Parser(String s) {
            if (s == null) {
                throw new JsonException("JSON text is null");
            }
            this.s = s;
        }

        void parseInto(JsonObject target) {
            // The opening bracket is consumed here, because object and array expect to start just
            // after it.
            expect('{');
            object(target);
            // end rejects anything but whitespace after the closing bracket, so "{} x" fails.
            end();
        }

        void parseInto(JsonArray target) {
            expect('[');
            array(target);
            end();
        }

        private Object value() {
            // peek skips whitespace and throws at the end of the text, so every value starts on a
            // real character.
            char c = peek();
            if (c == '{') {
                pos++;
                return object(new JsonObject());
            } else if (c == '[') {
                pos++;
                return array(new JsonArray());
            } else if (c == '"') {
                pos++;
                return string();
            } else if (c == '-' || (c >= '0' && c <= '9')) {
                return number();
            } else if (s.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            } else if (s.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            } else if (s.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            throw error("Unexpected character '" + c + "'");
        }

        private JsonObject object(JsonObject target) {
            nest();
            // For an empty object, the brace is consumed and the member loop is skipped. So "{}"
            // parses, while "{,}" fails at expect('"').
            if (peek() == '}') {
                pos++;
            } else {
                do {
                    expect('"');
                    String key = string();
                    expect(':');
                    // A duplicate key keeps its last value, since put replaces it, and the key
                    // keeps the position where it first appeared.
                    target.put(key, value());
                } while (next('}'));
            }
            depth--;
            return target;
        }

        private JsonArray array(JsonArray target) {
            nest();
            if (peek() == ']') {
                pos++;
            } else {
                do {
                    target.add(value());
                } while (next(']'));
            }
            depth--;
            return target;
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            while (true) {
                // Entered with pos just past the opening quote, and returns with pos just past the
                // closing one.
                if (pos >= s.length()) {
                    throw error("Unterminated string");
                }
                char c = s.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                } else if (c < 0x20) {
                    throw error("Control character in string");
                } else if (c != '\\') {
                    sb.append(c);
                } else if (pos >= s.length()) {
                    throw error("Unterminated string");
                } else {
                    c = s.charAt(pos++);
                    switch (c) {
                        case '"': case '\\': case '/': sb.append(c); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'u': sb.append(hex4()); break;
                        default: throw error("Bad escape '\\" + c + "'");
                    }
                }
            }
        }

        private char hex4() {
            int code = 0;
            // Reads exactly four hex digits in either case; "0041" gives 65.
            for (int end = pos + 4; pos < end; pos++) {
                int digit = pos < s.length() ? Character.digit(s.charAt(pos), 16) : -1;
                if (digit < 0) {
                    throw error("Bad \\u escape");
                }
                code = code * 16 + digit;
            }
            return (char) code;
        }

        private Number number() {
            int start = pos;
            boolean integral = true;
            if (at('-')) {
                pos++;
            }
            // A leading 0 takes no more digits, so "01" stops after the 0 and then fails at the
            // next separator check.
            if (at('0')) {
                pos++;
            } else {
                digits();
            }
            if (at('.')) {
                pos++;
                // A fraction or exponent needs at least one digit, so digits throws for "1." or
                // "1e".
                digits();
                integral = false;
            }
            if (at('e') || at('E')) {
                pos++;
                if (at('+') || at('-')) {
                    pos++;
                }
                digits();
                integral = false;
            }
            String text = s.substring(start, pos);
            if (integral) {
                try {
                    long l = Long.parseLong(text);
                    // Narrowed to Integer when it fits, otherwise kept as Long. For example, 5 is
                    // an Integer and 3000000000 a Long, while 10000000000000000000 overflows long
                    // and becomes a Double.
                    if (l == (int) l) {
                        return (int) l;
                    }
                    return l;
                } catch (NumberFormatException tooLarge) {
                    // falls through to double
                }
            }
            // Non-integral text such as "1.5e3" gives Double 1500.0; a huge exponent gives
            // infinity, which write later refuses.
            return Double.valueOf(text);
        }

        private void digits() {
            int start = pos;
            while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
                pos++;
            }
            if (pos == start) {
                throw error("Expected a digit");
            }
        }

        /** Consumes ',' (true: more members follow) or the closing bracket (false). */
        private boolean next(char close) {
            char c = peek();
            if (c != ',' && c != close) {
                throw error("Expected ',' or '" + close + "'");
            }
            pos++;
            return c == ',';
        }

        private void nest() {
            if (++depth > MAX_DEPTH) {
                throw error("JSON nested too deep");
            }
        }

        private void expect(char c) {
            if (peek() != c) {
                throw error("Expected '" + c + "'");
            }
            pos++;
        }

        private boolean at(char c) {
            return pos < s.length() && s.charAt(pos) == c;
        }

        private char peek() {
            skipWhitespace();
            if (pos >= s.length()) {
                throw error("Unexpected end of JSON text");
            }
            return s.charAt(pos);
        }

        private void end() {
            skipWhitespace();
            if (pos < s.length()) {
                throw error("Unexpected text after JSON");
            }
        }

        private void skipWhitespace() {
            // Only the four JSON whitespace characters are skipped, so other spaces such as U+00A0
            // are errors.
            while (pos < s.length() && " \t\r\n".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
        }

        private JsonException error(String message) {
            // pos is the index where parsing stopped, as in "Expected ':' at position 5".
            return new JsonException(message + " at position " + pos);
        }
    }
}

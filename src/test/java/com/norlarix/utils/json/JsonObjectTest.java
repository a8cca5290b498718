package com.norlarix.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonObjectTest {

    private static final String RESPONSE = "{\"content\": {\"next_token\": null, \"items\": ["
            + "{\"class\": \"list-item\", \"object\": {\"id\": 12, \"user_id\": \"42\", \"big\": 12345678901,"
            + " \"ratio\": 1.5, \"exp\": 2e3, \"title\": \"A \\\"q\\\" \\\\ \\/ \\u00e9\\n\\t\", \"verified\": 1,"
            + " \"on_sale\": \"true\", \"tags\": [\"a\", null]}}, \"text\", 3]}}";

    @Test
    public void parsesNestedResponseIntoTypedValues() {
        JsonObject json = new JsonObject(RESPONSE);
        JsonObject content = json.optJsonObject("content");
        JsonArray items = content.optJsonArray("items");
        assertEquals(3, items.length());
        assertTrue(items.get(0) instanceof JsonObject);
        assertEquals("text", items.getString(1));
        assertEquals(3, items.get(2));
        // "content" is an object, so the array reader misses it, and the other way round.
        assertNull(json.optJsonArray("content"));
        assertNull(content.optJsonObject("items"));
        assertNull(items.optJsonObject(1));

        JsonObject object = items.getJsonObject(0).getJsonObject("object");
        assertEquals(Integer.valueOf(12), object.get("id"));
        assertEquals(Long.valueOf(12345678901L), object.get("big"));
        assertEquals(Double.valueOf(1.5), object.get("ratio"));
        assertEquals(Double.valueOf(2000), object.get("exp"));
        assertEquals("A \"q\" \\ / \u00e9\n\t", object.getString("title"));
        // Coercions: numbers as strings and strings as numbers, 1 and "true" as booleans.
        assertEquals("12", object.getString("id"));
        assertEquals(42, object.getInt("user_id"));
        assertEquals(12345678901L, object.getLong("big"));
        assertEquals(1, object.getInt("ratio"));
        assertEquals(1.5, object.getDouble("ratio"), 0);
        assertTrue(object.getBoolean("verified"));
        assertTrue(object.optBoolean("on_sale", false));
        assertEquals("[\"a\",null]", object.getString("tags"));
        assertNull(object.getJsonArray("tags").getString(1));

        // JSON null is Java null: present, null, and equal to the NULL marker.
        assertTrue(content.containsKey("next_token"));
        assertNull(content.opt("next_token"));
        assertTrue(content.isNull("next_token"));
        assertTrue(JsonObject.NULL.equals(content.opt("next_token")));
        assertNull(content.getString("next_token"));
        assertEquals("none", content.optString("next_token", "none"));

        JsonObject fromReader = new JsonObject(new StringReader(RESPONSE));
        assertEquals(json, fromReader);
    }

    @Test
    public void missingAndMistypedValues() {
        JsonObject json = new JsonObject("{\"name\": \"x\", \"count\": \"many\", \"flag\": \"maybe\"}");
        assertNull(json.getString("missing"));
        assertEquals("", json.optString("missing"));
        assertEquals("d", json.getString("missing", "d"));
        assertEquals("x", json.getStringOrDefault("name", "d"));
        assertEquals(-1, json.optInt("missing", -1));
        assertEquals(0, json.optInt("count"));
        assertEquals(7, json.getInt("count", 7));
        assertEquals(0.5, json.optDouble("name", 0.5), 0);
        assertTrue(json.getBoolean("flag", true));
        assertFalse(json.has("missing"));
        assertTrue(json.isNull("missing"));
        assertNull(json.getJsonObject("missing"));
        assertNull(json.getArray("missing"));
        assertNull(json.optJsonObject("name"));

        JsonArray array = new JsonArray("[\"x\", \"2.5\"]");
        assertNull(array.optJsonObject(5));
        assertEquals(2.5, array.getDouble(1, 0), 0);
        assertEquals(9, array.getDouble(0, 9), 0);
        assertEquals(9, array.getDouble(5, 9), 0);

        for (Runnable read : Arrays.<Runnable>asList(
                () -> json.getInt("missing"),
                () -> json.getInt("count"),
                () -> json.getDouble("name"),
                () -> json.getBoolean("flag"),
                () -> json.getJsonObject("name"),
                () -> json.getJsonArray("name"),
                () -> array.getJsonObject(0))) {
            try {
                read.run();
                fail("read should throw");
            } catch (JsonException expected) {
                // expected
            }
        }
    }

    @Test
    public void writersChainAndPrintJsonThatParsesBack() {
        JsonObject json = new JsonObject()
                .put("id", "s1")
                .putString("title", "Tab\t\"quoted\" back\\slash\n\u0001 \u00e9")
                .putNumber("count", 3)
                .putDouble("ratio", 0.25)
                .putBoolean("live", true)
                .putValue("none", null)
                .putJson("ids", new JsonArray(new Object[] {1, "b", null}))
                .putJson("set", new JsonObject().with("cls", "set"))
                .set("gone", 1)
                .removeKey("gone");
        String text = json.toString();
        assertEquals("{\"id\":\"s1\",\"title\":\"Tab\\t\\\"quoted\\\" back\\\\slash\\n\\u0001 \u00e9\","
                + "\"count\":3,\"ratio\":0.25,\"live\":true,\"none\":null,\"ids\":[1,\"b\",null],"
                + "\"set\":{\"cls\":\"set\"}}", text);
        JsonObject parsed = new JsonObject(text);
        assertEquals(json, parsed);
        assertEquals(text, parsed.toString());
        assertEquals(text, JsonObject.toJsonString(json));

        JsonObject copy = new JsonObject(parsed);
        copy.remove("set");
        assertTrue(parsed.containsKey("set"));
        assertEquals("[\"s1\",3]", new JsonArray(Arrays.asList("s1", 3)).toString());
    }

    @Test
    public void mapsAndListsPutInAreReadBackAsJson() {
        Map<String, Object> filter = new HashMap<>();
        filter.put("color", "red");
        List<Object> tags = new ArrayList<>(Arrays.asList("a", "b", "c"));
        JsonObject json = new JsonObject().putValue("filter", filter).putValue("tags", tags)
                .putValue("sizes", new String[] {"s", "m"});

        assertEquals("{\"filter\":{\"color\":\"red\"},\"tags\":[\"a\",\"b\",\"c\"],\"sizes\":[\"s\",\"m\"]}",
                json.toString());
        assertEquals("[\"s\",\"m\"]", json.getString("sizes"));
        JsonObject read = json.getJsonObject("filter");
        assertEquals("red", read.getString("color"));
        read.putString("size", "m");
        // The converted object replaced the map, so later reads and the printout see the change.
        assertSame(read, json.getJsonObject("filter"));
        assertTrue(json.toString().contains("\"size\":\"m\""));
        assertEquals(Arrays.asList("a", "b"), json.getJsonArray("tags").subList(0, 2));
        assertEquals("m", json.getJsonArray("sizes").getString(1));

        JsonArray array = new JsonArray();
        array.add(filter);
        array.addAll(new JsonArray("[{\"id\": 1}]"));
        assertEquals("red", array.optObject(0).getString("color"));
        assertSame(array.get(0), array.getObject(0));
        assertEquals(1, array.getJsonObject(1).getInt("id"));
    }

    @Test
    public void nullMarkerReadsAndPrintsAsNull() {
        JsonObject json = new JsonObject().putValue("a", JsonObject.NULL).putValue("b", "x");
        assertSame(JsonObject.NULL, JsonObject.NULL_VALUE);
        assertTrue(JsonObject.NULL.equals(null));
        assertFalse(JsonObject.NULL.equals("null"));
        assertTrue(json.isNull("a"));
        assertFalse(json.isNull("b"));
        assertNull(json.getString("a"));
        assertNull(json.getJsonObject("a"));
        assertEquals(4, json.optInt("a", 4));
        assertEquals("{\"a\":null,\"b\":\"x\"}", json.toString());
    }

    @Test
    public void badInputThrowsJsonException() {
        String[] bad = {"", "  ", "{", "[1]", "\"text\"", "{\"a\":}", "{\"a\":1,}", "{a:1}", "{\"a\" 1}",
                "{\"a\":tru}", "{\"a\":01}", "{\"a\":1.}", "{\"a\":-}", "{\"a\":\"x}", "{\"a\":\"\\x\"}",
                "{\"a\":\"\\u12G4\"}", "{\"a\":\"tab\there\"}", "{\"a\":[1 2]}", "{} {}", "{\"a\":NaN}"};
        for (String text : bad) {
            try {
                new JsonObject(text);
                fail("parsed bad JSON: " + text);
            } catch (JsonException expected) {
                // expected
            }
        }
        try {
            // Nesting beyond the parser's depth limit fails cleanly instead of overflowing the stack.
            String deep = new String(new char[1000]);
            new JsonObject("{\"a\":" + deep.replace('\0', '[') + deep.replace('\0', ']') + "}");
            fail("parsed 1000 nested arrays");
        } catch (JsonException expected) {
            // expected
        }
        try {
            new JsonArray("{}");
            fail("parsed an object as an array");
        } catch (JsonException expected) {
            // expected
        }
        try {
            new JsonObject((String) null);
            fail("parsed null");
        } catch (JsonException expected) {
            // expected
        }
        try {
            new JsonObject(new Reader() {
                @Override
                public int read(char[] buffer, int offset, int length) throws IOException {
                    throw new IOException("broken");
                }

                @Override
                public void close() {
                }
            });
            fail("read from a broken reader");
        } catch (JsonException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
        try {
            JsonObject.toJsonString(new JsonObject().putDouble("x", Double.NaN));
            fail("printed NaN");
        } catch (JsonException expected) {
            // expected
        }
    }
}

/*
 * Holds a list of JSON values with the same typed read rules as JsonObject, and hands parsing,
 * conversion and printing to JsonObject's package-level helpers and its Parser.
 */
package com.norlarix.utils.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A JSON array. Elements are read like JsonObject values (see there); the opt readers also
 * return null or the default for an index out of range.
 */
public class JsonArray extends ArrayList<Object> {

    public JsonArray() {
    }

    public JsonArray(Object[] values) {
        super(Arrays.asList(values));
    }

    public JsonArray(String json) {
        // Parses into this empty list, and throws JsonException unless the whole text is a single
        // JSON array.
        new JsonObject.Parser(json).parseInto(this);
    }

    public JsonArray(Collection<?> values) {
        super(values);
    }

    public int length() {
        return size();
    }

    public String getString(int index) {
        return JsonObject.asString(get(index));
    }

    public double getDouble(int index, double def) {
        // An index out of range yields def instead of throwing, as do null and non-numeric text.
        Number n = index >= 0 && index < size() ? JsonObject.asNumber(get(index)) : null;
        return n == null ? def : n.doubleValue();
    }

    public JsonObject getJsonObject(int index) {
        // get throws IndexOutOfBoundsException for a bad index before any type check is made,
        // while a stored null returns null instead of throwing.
        Object value = get(index);
        JsonObject object = optJsonObject(index);
        if (object == null && !JsonObject.NULL.equals(value)) {
            throw JsonObject.typeError("JsonArray[" + index + "]", "a JsonObject", value);
        }
        return object;
    }

    public JsonObject optJsonObject(int index) {
        Object value = index >= 0 && index < size() ? get(index) : null;
        Object json = JsonObject.toJson(value);
        if (!(json instanceof JsonObject)) {
            return null;
        }
        // A Map, Collection or array is replaced by its converted JsonObject, so later reads and
        // edits reach that same instance.
        if (json != value) {
            set(index, json);
        }
        return (JsonObject) json;
    }

    public JsonObject getObject(int index) {
        return getJsonObject(index);
    }

    public JsonObject optObject(int index) {
        return optJsonObject(index);
    }

    @Override
    public String toString() {
        return JsonObject.toJsonString(this);
    }
}

/*
 * Unchecked, so callers of the JSON readers and constructors need no throws clause; the cause
 * carries an underlying read failure.
 */
package com.norlarix.utils.json;

/**
 * Thrown for JSON text that does not parse, and for a value that is missing or has the wrong type
 * where a reader has no default to fall back on.
 */
public class JsonException extends RuntimeException {

    public JsonException(String message) {
        super(message);
    }

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}

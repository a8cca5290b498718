/*
 * Checked, so callers of addToken and removeToken must handle or declare it.
 */
package com.selrotia.androidsdk;

/**
 * A token event that did not reach the Selrotia server.
 */
public class SelrotiaTokenException extends Exception {

    public SelrotiaTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}

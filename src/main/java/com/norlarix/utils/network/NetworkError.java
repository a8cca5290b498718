package com.norlarix.utils.network;

/**
 * A failed network request, as passed to onNetworkError.
 */
public class NetworkError extends Exception {
}

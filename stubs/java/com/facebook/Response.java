// Stand-in for the Facebook SDK 3.x (Response): the outcome of a Graph request; here always an error, since no request reaches Facebook.
package com.facebook;

public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}

// Sign-in stand-in: replaces the Facebook SDK's Response, the outcome of a Request.
package com.facebook;

public class Response {
    private final FacebookException error;

    Response(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}

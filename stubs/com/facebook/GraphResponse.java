/*
 * Part of the Facebook SDK stand-in: the answer to a graph request.
 */
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError mError;

    GraphResponse(FacebookRequestError error) {
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}

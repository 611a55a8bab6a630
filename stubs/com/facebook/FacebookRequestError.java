/*
 * Part of the Facebook SDK stand-in: why a graph request failed.
 */
package com.facebook;

public class FacebookRequestError {
    private final String mMessage;

    FacebookRequestError(String message) {
        mMessage = message;
    }
}

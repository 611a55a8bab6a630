/*
 * Part of the Facebook SDK stand-in: a failed login or request.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

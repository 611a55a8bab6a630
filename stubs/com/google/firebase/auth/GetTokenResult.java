/*
 * Part of the Firebase Authentication stand-in: an id token of the signed-in user.
 */
package com.google.firebase.auth;

public class GetTokenResult {

    private final String mToken;

    GetTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}

/*
 * Part of the Facebook SDK stand-in: lets the login manager make the current access token.
 */
package com.facebook;

public class FacebookSdkAccess {
    public static AccessToken signIn(AccessToken.Account account) {
        return AccessToken.signedIn(account);
    }
}

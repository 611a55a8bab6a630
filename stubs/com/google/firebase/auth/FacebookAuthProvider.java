/*
 * Part of the Firebase Authentication stand-in: a credential for the account that the Facebook
 * sign-in stand-in gave this access token to.
 */
package com.google.firebase.auth;

import com.facebook.AccessToken;

public class FacebookAuthProvider {

    public static AuthCredential getCredential(String token) {
        AccessToken.Account account = AccessToken.accountForToken(token);
        return account == null
                ? new AuthCredential("facebook.com", null, null, null, null)
                : new AuthCredential("facebook.com", account.id, account.name, account.email, account.photoUrl);
    }
}

/*
 * Part of the Firebase Authentication stand-in: a credential for the account that the Google
 * sign-in stand-in gave this id token to.
 */
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        GoogleSignInAccount account = GoogleSignInAccount.forIdToken(idToken);
        return account == null
                ? new AuthCredential("google.com", null, null, null, null)
                : new AuthCredential("google.com", account.getId(), account.getDisplayName(),
                        account.getEmail(), account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString());
    }
}

/*
 * Part of the Firebase Authentication stand-in: names the provider account to sign in with.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String mProviderId;
    final String mAccountId;
    final String mName;
    final String mEmail;
    final String mPhotoUrl;

    AuthCredential(String providerId, String accountId, String name, String email, String photoUrl) {
        mProviderId = providerId;
        mAccountId = accountId;
        mName = name;
        mEmail = email;
        mPhotoUrl = photoUrl;
    }
}

/*
 * Part of the Google Sign-In stand-in: an account the host signed in. Accounts are kept by id
 * token, so that the Firebase Auth stand-in gives the signed-in user this account's profile.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class GoogleSignInAccount {

    private static final Map<String, GoogleSignInAccount> ACCOUNTS = new HashMap<>();

    private final String mId;
    private final String mName;
    private final String mEmail;
    private final String mPhotoUrl;
    private final String mIdToken;

    private GoogleSignInAccount(String id, String name, String email, String photoUrl) {
        mId = id;
        mName = name;
        mEmail = email;
        mPhotoUrl = photoUrl;
        mIdToken = "google-id-token-" + id;
    }

    static synchronized GoogleSignInAccount signedIn(String id, String name, String email, String photoUrl) {
        GoogleSignInAccount account = new GoogleSignInAccount(id, name, email, photoUrl);
        ACCOUNTS.put(account.mIdToken, account);
        return account;
    }

    public static synchronized GoogleSignInAccount forIdToken(String idToken) {
        return ACCOUNTS.get(idToken);
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getDisplayName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl == null ? null : Uri.parse(mPhotoUrl);
    }
}

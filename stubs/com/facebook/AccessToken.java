/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service). A token is given for the
 * account that the host's login screen returned; tokens and their accounts are kept here, so that
 * the Firebase Auth stand-in and the friends request can find them.
 */
package com.facebook;

import android.app.ActivityThread;
import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class AccessToken {

    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static AccessToken sCurrent;
    private static Application sCurrentApplication;

    private final String mToken;
    private final String mUserId;

    AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        // The current token belongs to this app process only.
        return sCurrentApplication == ActivityThread.currentApplication() ? sCurrent : null;
    }

    static synchronized AccessToken signedIn(Account account) {
        AccessToken token = new AccessToken("facebook-token-" + account.id, account.id);
        ACCOUNTS.put(token.mToken, account);
        sCurrent = token;
        sCurrentApplication = ActivityThread.currentApplication();
        return token;
    }

    public static synchronized Account accountForToken(String token) {
        return ACCOUNTS.get(token);
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * A Facebook account as the host's login screen describes it, with the friends it holds as a
     * JSON array of {"id", "name"}.
     */
    public static class Account {
        public final String id;
        public final String name;
        public final String email;
        public final String photoUrl;
        public final String friendsJson;

        public Account(String id, String name, String email, String photoUrl, String friendsJson) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.photoUrl = photoUrl;
            this.friendsJson = friendsJson;
        }
    }
}

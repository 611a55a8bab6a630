/*
 * Part of the Firebase Authentication stand-in: one provider's view of a user.
 */
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();

    String getUid();
}

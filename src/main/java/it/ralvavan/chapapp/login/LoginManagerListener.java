/*
 * Callback receiving a login outcome and, on success, its Firebase credential.
 */
package it.ralvavan.chapapp.login;

import com.google.firebase.auth.AuthCredential;

public interface LoginManagerListener {
    void onLoginResult(boolean success, AuthCredential credential);
}

/*
 * Starts Google Sign-In from the held activity and, when the matching result returns, turns the
 * account's ID token into a Firebase credential for the listener. The calls must come in order:
 * login, then the activity forwards its onActivityResult here. Only after a successful result does
 * getUserId have an account to read. The account field is the only state shared between the result
 * handler and getUserId.
 */
package it.ralvavan.chapapp.login;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.GoogleAuthProvider;

import java.lang.ref.WeakReference;

/**
 * Bridges the Google Sign-In flow to a Firebase credential, reporting each outcome through one
 * listener call.
 */
public class GoogleLoginManager implements LoginManager {

    /**
     * Marks results that belong to this flow; onActivityResult ignores any other request code.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Held weakly so this manager does not keep the activity alive, which means the activity must
     * still be reachable when login runs.
     */
    private WeakReference<Activity> mActivity;
    private LoginManagerListener mLoginManagerListener;
    private GoogleSignInAccount mAccount;

    public GoogleLoginManager(Activity activity, LoginManagerListener loginManagerListener) {
        mActivity = new WeakReference<>(activity);
        mLoginManagerListener = loginManagerListener;
    }

    @Override
    public void login() {
        Activity activity = mActivity.get();
        Intent signInIntent = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests are left untouched for whatever else the activity handles.
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        try {
            mAccount = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            // The second argument is the access token; only the ID token is passed.
            AuthCredential credential = GoogleAuthProvider.getCredential(mAccount.getIdToken(), null);
            mLoginManagerListener.onLoginResult(true, credential);
        } catch (ApiException e) {
            // Cancelled or failed sign-in
            mLoginManagerListener.onLoginResult(false, null);
        }
    }

    @Override
    public String getUserId() {
        // Only valid after a successful login.
        return mAccount.getId();
    }
}

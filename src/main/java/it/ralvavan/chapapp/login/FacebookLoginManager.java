/*
 * Runs a Facebook sign-in and turns its outcome into a Firebase credential for a listener. The
 * constructor registers this object with the Facebook SDK's shared login manager through a new
 * callback manager. login() opens the SDK flow, and the host activity must pass its results into
 * onActivityResult so the callback manager can dispatch them. onSuccess, onCancel or onError then
 * report to the listener: success carries a credential built from the Facebook access token, while
 * the other two report false with a null credential.
 */
package it.ralvavan.chapapp.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class FacebookLoginManager implements FacebookCallback<LoginResult>, LoginManager {
    /**
     * Held weakly so this manager does not keep the activity alive; login() passes whatever get()
     * returns at that moment.
     */
    private WeakReference<Activity> mActivity;

    private CallbackManager mCallbackManager;
    private LoginManagerListener mLoginManagerListener;

    public FacebookLoginManager(Activity activity, LoginManagerListener loginManagerListener) {
        mActivity = new WeakReference<>(activity);
        mLoginManagerListener = loginManagerListener;
        mCallbackManager = CallbackManager.Factory.create();
        // Fully qualified because this class implements the app's own LoginManager interface,
        // which has the same simple name.
        com.facebook.login.LoginManager.getInstance().registerCallback(mCallbackManager, this);
    }

    @Override
    public void login() {
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(mActivity.get(), Arrays.asList("public_profile", "user_friends", "email"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding the SDK never delivers a result, so none of the three callbacks
        // below would run.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getUserId() {
        // Reads the id from the access token the Facebook SDK currently holds, not from any state
        // of this class.
        return AccessToken.getCurrentAccessToken().getUserId();
    }


    /**
     * Exchanges the Facebook token string for a Firebase AuthCredential and reports it with
     * success true.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        // Logged in
        AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
        if (mLoginManagerListener != null) {
            mLoginManagerListener.onLoginResult(true, credential);
        }
    }

    @Override
    public void onCancel() {
        mLoginManagerListener.onLoginResult(false, null);
    }

    @Override
    public void onError(FacebookException error) {
        error.printStackTrace();
        mLoginManagerListener.onLoginResult(false, null );
    }

}

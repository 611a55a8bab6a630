/*
 * Part of the Facebook SDK stand-in (a sign-in service): login starts the host's login screen for
 * a result. The result intent names the account in the extras below: RESULT_OK with an account is
 * a success, RESULT_CANCELED a cancel, anything else an error.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdkAccess;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Unlike Facebook's SDK, which signs in through its own app or web page and servers, this stub
 * builds the token from whatever account the answering screen returns.
 */
public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PHOTO_URL = "photoUrl";
    public static final String EXTRA_FRIENDS = "friends";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((LoginCallbackManager) callbackManager).mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static class LoginCallbackManager implements CallbackManager {
        FacebookCallback<LoginResult> mCallback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE || mCallback == null) {
                return false;
            }
            if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_ID) != null) {
                AccessToken token = FacebookSdkAccess.signIn(new AccessToken.Account(data.getStringExtra(EXTRA_ID),
                        data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL),
                        data.getStringExtra(EXTRA_PHOTO_URL), data.getStringExtra(EXTRA_FRIENDS)));
                mCallback.onSuccess(new LoginResult(token));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mCallback.onCancel();
            } else {
                mCallback.onError(new FacebookException("The login screen returned no account"));
            }
            return true;
        }
    }
}

/*
 * Stand-in for Firebase Authentication (a sign-in service). Signs in the account that the Facebook
 * or Google sign-in stand-in returned for a credential; one signed-in user per app process.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    private static FirebaseAuth sInstance;

    private Application mApplication;
    private FirebaseUser mCurrentUser;
    private final List<AuthStateListener> mListeners = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseAuth getInstance() {
        Application application = ActivityThread.currentApplication();
        // A new process starts signed out here; the real service keeps the user across restarts.
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new FirebaseAuth();
            sInstance.mApplication = application;
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Nothing is checked with a server: the task is already done, and a credential without an
        // account fails with IllegalArgumentException rather than the real invalid-credentials
        // exception.
        if (credential == null || credential.mAccountId == null) {
            return Tasks.forException(new IllegalArgumentException("The credential names no account"));
        }
        mCurrentUser = new FirebaseUser(credential);
        notifyListeners();
        FirebaseUser user = mCurrentUser;
        return Tasks.forResult(() -> user);
    }

    public void signOut() {
        mCurrentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        mMainHandler.post(() -> {
            if (mListeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(mListeners)) {
            mMainHandler.post(() -> {
                if (mListeners.contains(listener)) {
                    listener.onAuthStateChanged(this);
                }
            });
        }
    }

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }
}

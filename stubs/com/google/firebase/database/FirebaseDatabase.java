/*
 * Stand-in for the Firebase Realtime Database client (the real database is a server that can't be
 * had here). One in-memory tree per app process, shared by every getInstance().
 */
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;

public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    final Store mStore = new Store();
    private Application mApplication;

    public static synchronized FirebaseDatabase getInstance() {
        // A new application object means a new process, which starts with an empty tree.
        Application application = ActivityThread.currentApplication();
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new FirebaseDatabase();
            sInstance.mApplication = application;
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(mStore, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(mStore, Store.normalize(path));
    }
}

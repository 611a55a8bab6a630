/*
 * Stand-in for Firebase Storage (a server): keeps uploaded bytes as files in the app's cache
 * folder and hands out file URLs that load those same bytes.
 */
package com.google.firebase.storage;

import android.app.ActivityThread;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(ActivityThread.currentApplication().getCacheDir(), "firebase-storage"), "");
    }
}

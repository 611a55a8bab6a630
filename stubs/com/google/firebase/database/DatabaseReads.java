/*
 * Part of the Firebase Realtime Database stand-in: a direct read for the backend stand-in, which
 * runs beside the database (as the real cloud functions do) rather than through listeners.
 */
package com.google.firebase.database;

public class DatabaseReads {
    public static Object read(DatabaseReference ref) {
        return ref.mStore.get(ref.mPath);
    }
}

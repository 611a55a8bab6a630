/*
 * Part of the Firebase Realtime Database stand-in: a path in the tree that can be read, written
 * and listened to. Writes apply at once and return a Task completed after the write.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    private static long sLastPushTime;
    private static int sPushCounter;

    DatabaseReference(Store store, String path) {
        super(store, path, null, null, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mStore, Store.join(mPath, path));
    }

    public String getKey() {
        int slash = mPath.lastIndexOf('/');
        return mPath.isEmpty() ? null : mPath.substring(slash + 1);
    }

    /**
     * A new child with a unique key; keys sort in the order they were made.
     */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        synchronized (DatabaseReference.class) {
            sPushCounter = now == sLastPushTime ? sPushCounter + 1 : 0;
            sLastPushTime = now;
            // Keys here are digits after a dash, not the real 20-character ids with a random part.
            return child(String.format("-%013d%05d", now, sPushCounter));
        }
    }

    public Task<Void> setValue(Object value) {
        mStore.set(mPath, value);
        return Tasks.forResult(null);
    }

    public Task<Void> setValue(Object value, Object priority) {
        // The priority is ignored here; the real client stores it and can order by it.
        return setValue(value);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        complete(listener);
    }

    public void setValue(Object value, Object priority, CompletionListener listener) {
        setValue(value, listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> paths = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            paths.put(Store.join(mPath, entry.getKey()), entry.getValue());
        }
        mStore.update(paths);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    private void complete(CompletionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
        }
    }

    @Override
    public String toString() {
        return "stand-in://database/" + mPath;
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}

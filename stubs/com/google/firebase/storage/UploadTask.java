/*
 * Part of the Firebase Storage stand-in: an upload, already stored when it is made, that reports
 * its progress and completes on the main looper.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    private final TaskSnapshot mSnapshot;
    private final Task<TaskSnapshot> mTask;

    UploadTask(TaskSnapshot snapshot, Exception failure) {
        mSnapshot = snapshot;
        mTask = failure == null ? Tasks.forResult(snapshot) : Tasks.forException(failure);
    }

    /**
     * Progress is told once, with every byte already counted, and not at all when the upload
     * failed; the real task reports as bytes go out.
     */
    public UploadTask addOnProgressListener(OnProgressListener<TaskSnapshot> listener) {
        if (mSnapshot != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onProgress(mSnapshot));
        }
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnCompleteListener(OnCompleteListener<TaskSnapshot> listener) {
        mTask.addOnCompleteListener(listener);
        return this;
    }

    /**
     * These always report a finished, uncancelled task, since store completed it before it was
     * made.
     */
    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isSuccessful() {
        return mTask.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public TaskSnapshot getResult() {
        return mTask.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X {
        return mTask.getResult(type);
    }

    @Override
    public Exception getException() {
        return mTask.getException();
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        mTask.addOnFailureListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor executor, OnFailureListener listener) {
        mTask.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity activity, OnFailureListener listener) {
        mTask.addOnFailureListener(activity, listener);
        return this;
    }

    public static class TaskSnapshot {
        private final Uri mDownloadUrl;
        private final long mBytes;

        TaskSnapshot(Uri downloadUrl, long bytes) {
            mDownloadUrl = downloadUrl;
            mBytes = bytes;
        }

        public Uri getDownloadUrl() {
            return mDownloadUrl;
        }

        public long getBytesTransferred() {
            return mBytes;
        }

        public long getTotalByteCount() {
            return mBytes;
        }
    }
}

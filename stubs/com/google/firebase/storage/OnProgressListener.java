/*
 * Part of the Firebase Storage stand-in: told how far an upload has come.
 */
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}

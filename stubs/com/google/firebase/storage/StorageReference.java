/*
 * Part of the Firebase Storage stand-in: a path in the bucket that bytes or a file can be put to.
 */
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final File mRoot;
    private final String mPath;

    StorageReference(File root, String path) {
        mRoot = root;
        mPath = path;
    }

    public StorageReference child(String path) {
        String joined = (mPath + "/" + path).replaceAll("/+", "/");
        return new StorageReference(mRoot, joined.startsWith("/") ? joined.substring(1) : joined);
    }

    public UploadTask putBytes(byte[] bytes) {
        return store(bytes, null);
    }

    public UploadTask putFile(Uri uri) {
        try (InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return store(out.toByteArray(), null);
        } catch (IOException | RuntimeException e) {
            return store(null, e);
        }
    }

    /**
     * The bytes are written at once on the calling thread, and the task returned is already
     * complete, whereas the real upload runs in the background.
     */
    private UploadTask store(byte[] bytes, Exception failure) {
        if (failure == null) {
            File file = new File(mRoot, mPath);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            } catch (IOException e) {
                failure = e;
            }
            if (failure == null) {
                return new UploadTask(new UploadTask.TaskSnapshot(Uri.fromFile(file), bytes.length), null);
            }
        }
        return new UploadTask(null, failure);
    }
}

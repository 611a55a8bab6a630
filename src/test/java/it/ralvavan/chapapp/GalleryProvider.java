/*
 * A ContentProvider registered under the MediaStore authority that serves a fixed list of picture
 * files. install() sets it up through Robolectric and appends the given files. Queries list every
 * file with its absolute path and a 1-based id, and openFile opens the file whose id is the URI's
 * last path segment. insert, delete and update store nothing.
 */
package it.ralvavan.chapapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store as the host holds it: the pictures given to it.
 */
public class GalleryProvider extends ContentProvider {

    /**
     * List position i is served as id i + 1, so the order of the files given to install sets their
     * ids.
     */
    private final List<File> mPictures = new ArrayList<>();

    public static GalleryProvider install(File... pictures) {
        GalleryProvider provider = Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
        for (File picture : pictures) {
            provider.mPictures.add(picture);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection, selection and sort order are ignored, so every query returns all
        // pictures in list order.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
        for (int i = 0; i < mPictures.size(); i++) {
            cursor.addRow(new Object[]{mPictures.get(i).getAbsolutePath(), i + 1});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Id 1 maps to index 0. A non-numeric segment makes parseInt throw, and an id outside 1 to
        // size throws from the list.
        int id = Integer.parseInt(uri.getLastPathSegment());
        // Opened read-only whatever mode is asked for.
        return ParcelFileDescriptor.open(mPictures.get(id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as PNG.
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

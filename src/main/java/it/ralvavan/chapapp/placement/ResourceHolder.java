package it.ralvavan.chapapp.placement;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Holds the captured picture or video between TakePhotoActivity and the screens that place it.
 */
public class ResourceHolder {

    private static Bitmap sImage;
    private static File sVideo;

    public static void setImage(Bitmap image) {
        sImage = image;
    }

    public static Bitmap getImage() {
        return sImage;
    }

    public static void setVideo(File video) {
        sVideo = video;
    }

    public static File getFile() {
        return sVideo;
    }
}

package it.ralvavan.chapapp.utils;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

/**
 * Builds the media source the video views play a uri from.
 */
public class MediaHelper {
    public static MediaSource getVideoSource(Uri uri, Context context) {
        return new ExtractorMediaSource(uri);
    }
}

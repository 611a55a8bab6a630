/*
 * Part of the ExoPlayer stand-in (a renderer): media read from a regular file or stream.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public class ExtractorMediaSource implements MediaSource {

    private final Uri mUri;

    public ExtractorMediaSource(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}

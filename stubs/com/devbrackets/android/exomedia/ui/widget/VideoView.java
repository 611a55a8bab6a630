/*
 * Stand-in for ExoMedia's VideoView (a video renderer, not served): it renders nothing; it takes
 * the video's uri and source, reports it prepared and keeps whether it plays.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.google.android.exoplayer2.source.MediaSource;

/**
 * This stub plays nothing: setVideoURI reports prepared on the next main-loop turn without loading
 * media, unlike ExoMedia, which loads and plays.
 */
public class VideoView extends FrameLayout {

    private Uri mVideoUri;
    private boolean mPrepared;
    private boolean mPlaying;
    private OnPreparedListener mOnPreparedListener;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoURI(Uri uri, MediaSource mediaSource) {
        mVideoUri = uri;
        mPrepared = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            mPrepared = true;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared();
            }
        });
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void start() {
        mPlaying = mPrepared;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public Uri getVideoUri() {
        return mVideoUri;
    }
}

/*
 * Stand-in for CameraKit's CameraView (a camera device, not served): a plain view whose camera
 * sees a plain frame. A capture hands over a JPEG of that frame; a recording writes a file that
 * onVideoTaken hands over.
 */
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraView extends FrameLayout {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CameraListener mCameraListener = new CameraListener() { };
    private boolean mStarted;
    private int mFacing = CameraKit.Constants.FACING_BACK;
    private File mRecording;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setCameraListener(CameraListener listener) {
        mCameraListener = listener;
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            mHandler.post(() -> mCameraListener.onCameraOpened());
        }
    }

    public void stop() {
        if (mStarted) {
            mStarted = false;
            mHandler.post(() -> mCameraListener.onCameraClosed());
        }
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void setFacing(int facing) {
        mFacing = facing;
    }

    public int getFacing() {
        return mFacing;
    }

    /**
     * Each frame is a plain 640 by 480 JPEG whose color depends only on facing, and captureImage
     * hands one over whether or not start was called, unlike a real camera.
     */
    private byte[] frame() {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(mFacing == CameraKit.Constants.FACING_BACK ? Color.rgb(90, 120, 160) : Color.rgb(200, 160, 120));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public void captureImage() {
        byte[] jpeg = frame();
        mHandler.post(() -> mCameraListener.onPictureTaken(jpeg));
    }

    public void startRecordingVideo() {
        mRecording = new File(getContext().getExternalCacheDir() != null ? getContext().getExternalCacheDir()
                : getContext().getCacheDir(), "video-" + System.currentTimeMillis() + ".mp4");
    }

    public void stopRecordingVideo() {
        File video = mRecording;
        mRecording = null;
        if (video == null) {
            return;
        }
        // The file holds a single JPEG frame rather than video, and it is written only here when
        // recording stops.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(frame());
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the recording", e);
        }
        mHandler.post(() -> mCameraListener.onVideoTaken(video));
    }
}

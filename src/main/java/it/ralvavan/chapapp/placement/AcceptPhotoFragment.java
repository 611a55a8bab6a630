/*
 * Previews a captured photo or video and reports whether the user accepts or discards it. The host
 * must call setBitmap or setVideo, and setOnAcceptPhotoListener, before onActivityCreated, which
 * reads them once to choose the preview. A non-null video always takes precedence over the bitmap.
 * Clicks on accept and discard use the same test to pick the photo or the video callback, and the
 * video plays in a loop while the fragment is resumed.
 */
package it.ralvavan.chapapp.placement;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import it.ralvavan.chapapp.R;

import java.io.File;

public class AcceptPhotoFragment extends Fragment {
    private Bitmap mBitmap;
    private ImageButton mAcceptButton, mDiscardButton;
    private VideoView mVideoPreview;
    private ImageView mImagePreview;

    private OnAcceptPhotoListener mOnAcceptPhotoListener;
    private File mVideo;

    /**
     * Only the video pair of callbacks is called when a video is set; otherwise only the photo
     * pair is.
     */
    public interface OnAcceptPhotoListener {
        void photoAccepted(Bitmap bitmap);

        void photoDeclined();

        void videoAccepted(File video);

        void videoDeclined();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accept_image, container, false);


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mVideoPreview = getView().findViewById(R.id.video_preview);
        mImagePreview = getView().findViewById(R.id.image_preview);
        mAcceptButton = getView().findViewById(R.id.accept_button);
        mDiscardButton = getView().findViewById(R.id.discard_button);

        if (mVideo != null) {

            mImagePreview.setVisibility(View.GONE);
            mVideoPreview.setVisibility(View.VISIBLE);
            mVideoPreview.setVideoPath(mVideo.getAbsolutePath());
            // Restarting on completion makes the preview loop.
            mVideoPreview.setOnCompletionListener(mp ->
            {
                mVideoPreview.start();
            });
        } else {
            mVideoPreview.setVisibility(View.GONE);
            mImagePreview.setVisibility(View.VISIBLE);
            mImagePreview.setImageBitmap(mBitmap);

        }

        mAcceptButton.setOnClickListener(v -> {
            // With no listener set, both buttons do nothing.
            if (mOnAcceptPhotoListener != null) {
                if (mVideo != null) {

                    mOnAcceptPhotoListener.videoAccepted(mVideo);
                } else {

                    mOnAcceptPhotoListener.photoAccepted(mBitmap);
                }
            }

        });

        mDiscardButton.setOnClickListener(v -> {
            if (mOnAcceptPhotoListener != null) {
                if (mVideo != null) {
                    mOnAcceptPhotoListener.videoDeclined();
                } else {

                    mOnAcceptPhotoListener.photoDeclined();
                }

            }

        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // The buttons fade in from opposite sides each time the fragment resumes.
        YoYo.with(Techniques.FadeInLeft).playOn(mAcceptButton);
        YoYo.with(Techniques.FadeInRight).playOn(mDiscardButton);
        // Null until onActivityCreated has bound the views; playback starts on each resume and is
        // paused again in onPause.
        if (mVideoPreview != null)
            mVideoPreview.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoPreview != null)
            mVideoPreview.pause();
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setVideo(File video) {
        mVideo = video;
    }

    public void setOnAcceptPhotoListener(OnAcceptPhotoListener onAcceptPhotoListener) {
        this.mOnAcceptPhotoListener = onAcceptPhotoListener;
    }


}

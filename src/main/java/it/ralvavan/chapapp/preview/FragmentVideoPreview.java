/*
 * Plays one video URL inside a dialog that has no title bar and closes when touched outside.
 * newInstance stores the URL in the arguments; onCreateView sets up the dialog window and inflates
 * the layout, and onActivityCreated then finds the views, plays the proxied URL and wires the
 * close button. A progress bar stays visible until the player is prepared.
 */
package it.ralvavan.chapapp.preview;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import it.ralvavan.chapapp.ChapApplication;
import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.utils.MediaHelper;

/**
 * a {@link DialogFragment} to preview a video
 */
public class FragmentVideoPreview extends DialogFragment {

    private static final String VIDEO_URL_KEY = "VIDEO_URL_KEY";

    private VideoView mVideoView;
    private ProgressBar mProgressBar;

    public static FragmentVideoPreview newInstance(String videoUrl) {
        Bundle args = new Bundle();
        args.putString(VIDEO_URL_KEY, videoUrl);

        FragmentVideoPreview fragment = new FragmentVideoPreview();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView because getView() returns the
        // inflated layout only after onCreateView has returned.
        mProgressBar = getView().findViewById(R.id.progress_bar);
        mVideoView = getView().findViewById(R.id.video_preview);
        String videoUrl = getArguments().getString(VIDEO_URL_KEY);
        String playingVideo = ChapApplication.getProxy(getContext()).getProxyUrl(videoUrl);
        Uri videoUri = Uri.parse(playingVideo);
        // The spinner covers the loading time and is hidden by the prepared listener just before
        // playback starts.
        mProgressBar.setVisibility(View.VISIBLE);
        mVideoView.setVideoURI(videoUri, MediaHelper.getVideoSource(videoUri, getContext()));
        mVideoView.setOnPreparedListener(() -> {
            mProgressBar.setVisibility(View.GONE);
            mVideoView.start();
        });

        ImageButton previewCloseButton = getView().findViewById(R.id.button_close);
        // The close button is optional in the layout; without it the dialog can still be closed by
        // touching outside it.
        if (previewCloseButton != null) {
            previewCloseButton.setOnClickListener(v -> {
                dismiss();
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature must be requested before the content view is set, which is why this
        // comes before inflating the layout.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        return inflater.inflate(R.layout.fragment_video_preview, container, false);
    }
}

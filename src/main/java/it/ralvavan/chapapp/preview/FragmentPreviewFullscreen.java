/*
 * Shows one chap full screen with a fade in and fade out. The chap id comes from the fragment
 * arguments; once the activity exists the chap is read once from /chaps-list/<id>, and its title
 * and message fill the text views. The image URL is shown if it is non-empty; otherwise the video
 * URL is played through the application's proxy and starts as soon as it is prepared. Views are
 * bound in onCreateView and unbound in onDestroyView, which sets them back to null.
 */
package it.ralvavan.chapapp.preview;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import durdinapps.rxfirebase2.RxFirebaseDatabase;

import it.ralvavan.chapapp.ChapApplication;
import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.utils.MediaHelper;

public class FragmentPreviewFullscreen extends Fragment {

    @BindView(R.id.preview_video)
    VideoView mVideoPlayerView;
    @BindView(R.id.preview_image)
    ImageView mImagePreview;
    @BindView(R.id.preview_title)
    TextView mTitleView;
    @BindView(R.id.preview_description)
    TextView mDescriptionView;

    private String mChapId;
    private Unbinder mUnbinder;


    /**
     * Argument key under which newInstance stores the chap id that onActivityCreated reads back.
     */
    public static final String CHAP_ID_KEY = "CHAP_ID_KEY";

    public static FragmentPreviewFullscreen newInstance(String chapId) {
        Bundle args = new Bundle();
        args.putString(CHAP_ID_KEY, chapId);
        FragmentPreviewFullscreen fragment = new FragmentPreviewFullscreen();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Ignores transit and nextAnim: entering always fades in and leaving always fades out.
        return enter ? AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in)
                : AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chap_fullscreen, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unbinding sets every bound view field back to null, which is why the load callback
        // checks each view before using it.
        mUnbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the fragment was built with newInstance; without arguments getArguments()
        // returns null and this line fails.
        mChapId = getArguments().getString(CHAP_ID_KEY);
        // A single read, not a listener: later edits to the chap do not update the screen.
        RxFirebaseDatabase.observeSingleValueEvent(FirebaseDatabase.getInstance().getReference("/chaps-list/").child(mChapId))
                .filter(DataSnapshot::exists)
                .map(dataSnapshot -> dataSnapshot.getValue(Chap.class))
                .subscribe(chap -> {
                    // The read can finish after onDestroyView has nulled the bound views, so each
                    // view is checked before it is used.
                    if (mTitleView != null)
                        mTitleView.setText(chap.getTitle());
                    if (mDescriptionView != null)
                        mDescriptionView.setText(chap.getMessage());

                    // The image wins when both URLs are set; the video path is taken only when the
                    // image URL is null or empty.
                    if (!TextUtils.isEmpty(chap.getImageURL()) && mImagePreview != null) {
                        mImagePreview.setVisibility(View.VISIBLE);
                        Glide.with(getContext()).load(chap.getImageURL()).centerCrop().into(mImagePreview);
                    } else if (mVideoPlayerView != null) {
                        // The video URL is rewritten through the application's proxy, and
                        // MediaHelper picks the media source for the resulting URI.
                        Uri videoUri = Uri.parse(ChapApplication.getProxy(getContext()).getProxyUrl(chap.getVideoURL()));
                        mVideoPlayerView.setVisibility(View.VISIBLE);
                        mVideoPlayerView.setVideoURI(videoUri, MediaHelper.getVideoSource(videoUri, getContext()));
                        // Playback starts only once the player reports it is prepared, so nothing
                        // plays while the source is still loading.
                        mVideoPlayerView.setOnPreparedListener(() -> {
                            mVideoPlayerView.start();
                        });
                    }
                }, Throwable::printStackTrace);
    }
}

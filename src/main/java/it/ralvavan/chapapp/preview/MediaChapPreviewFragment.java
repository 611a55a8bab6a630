/*
 * Shows a single chap: its picture or video thumbnail, its author with avatar and chap count, live
 * like, share and comment counts, and whether the current user has liked it. The MediaPlayer for
 * the like sound lives from onCreate to onDestroy. The bound views and the CompositeDisposable
 * live from onCreateView to onDestroyView. onActivityCreated sets up the database references and
 * the reporting menu and then loads the data, and onResume records the preview through
 * ChapRepository. User actions go to an OnChapInfoClickListener, passing the loaded chap, which is
 * null until the first read completes.
 */
package it.ralvavan.chapapp.preview;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import durdinapps.rxfirebase2.RxFirebaseDatabase;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import it.ralvavan.chapapp.ChapReportingMenu;
import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.firebase.ChapRepository;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.firebase.model.ChapMetadata;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.profile.ProfileActivity;
import it.ralvavan.chapapp.utils.CircleTransform;

/**
 * a {@link Fragment} to preview a Chap
 */
public class MediaChapPreviewFragment extends Fragment {

    private static final String CHAP_ID_KEY = "CHAP_ID_KEY";

    /**
     * Plays the like sound; created in onCreate and released in onDestroy, so it outlives each
     * view.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Holds the Firebase subscriptions started by loadChap; it is created again in each
     * onCreateView because a disposed CompositeDisposable would dispose anything added to it
     * afterwards.
     */
    private CompositeDisposable mDisposable;

    @BindView(R.id.preview_image)
    ImageView mImagePreview;

    @BindView(R.id.preview_title)
    TextView mTitleView;

    @BindView(R.id.preview_description)
    TextView mDescriptionView;

    @BindView(R.id.preview_avatar)
    ImageView mAvatarImage;

    @BindView(R.id.title_username)
    TextView mUsername;

    @BindView(R.id.title_number_of_chaps)
    TextView mNumberOfChaps;

    @BindView(R.id.likes_label)
    TextView mLikesLabel;

    @BindView(R.id.share_label)
    TextView mShareLabel;

    @BindView(R.id.button_preview_more)
    ImageButton mButtonPreviewMore;

    @BindView(R.id.comments_label)
    TextView mCommentsLabel;

    @BindView(R.id.likes_button)
    ImageButton mLikesButton;

    @BindView(R.id.play_button)
    View mPlayButton;

    @BindView(R.id.progress_bar)
    ProgressBar mProgresBar;

    @BindView(R.id.chap_preview_container)
    View mPreviewContainer;

    private Unbinder mUnbinder;
    private DatabaseReference mUsersDatabase;
    private DatabaseReference mChapDatabase;
    private DatabaseReference mChapLikesDatabase;
    private DatabaseReference mChapMetadataDatabase;
    private FirebaseUser mFirebaseUser;

    private DatabaseReference mChapClicksDatabase;

    private OnChapInfoClickListener mOnChapInfoClickListener;
    private ChapReportingMenu mReportingMenu;
    private Chap mChap;

    public static MediaChapPreviewFragment newInstance(String chapId) {
        Bundle args = new Bundle();
        args.putString(CHAP_ID_KEY, chapId);
        MediaChapPreviewFragment fragment = new MediaChapPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @OnClick(R.id.preview_image)
    public void showFullscreen() {
        if (mChap != null) {
            // Adds the fullscreen fragment on top of the preview container and puts it on the back
            // stack, so Back removes it and shows this preview again.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.chap_preview_fragment, FragmentPreviewFullscreen.newInstance(mChap.getId()))
                    .addToBackStack(null)
                    .commit();
        }
    }

    @OnClick(R.id.preview_avatar)
    public void avatarClicked() {
        if (mChap != null) {
            Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
            profileIntent.putExtra(ProfileActivity.USER_ID_KEY, mChap.getUser());
            startActivity(profileIntent);
        }
    }


    @OnClick(R.id.likes_button)
    public void likesButtonClicked() {
        // Plays the like sound on every tap, whether or not a listener is set.
        mMediaPlayer.start();
        if (mOnChapInfoClickListener != null) {
            mOnChapInfoClickListener.onLikeButtonClicked(mChap);
        }
    }

    @OnClick(R.id.button_comment)
    public void commentButtonClicked() {
        if (mOnChapInfoClickListener != null) {
            mOnChapInfoClickListener.onCommentButtonClicked(mChap);
        }
    }

    @OnClick(R.id.button_preview_skip)
    public void closePreviewClicked() {
        if (mOnChapInfoClickListener != null) {
            mOnChapInfoClickListener.onCloseButtonClicked(mChap);
        }
    }

    @OnClick(R.id.button_share)
    public void shareButtonClicked() {
        if (mOnChapInfoClickListener != null) {
            mOnChapInfoClickListener.onShareButtonClicked(mChap);
        }
    }

    @OnClick(R.id.button_preview_more)
    public void moreButtonClicked() {
        if (mChap != null) {
            // The menu needs the author and chap ids, so it is opened only after the chap has
            // loaded; it is anchored to the more button.
            mReportingMenu.show(mChap.getUser(), mChap.getId(), mButtonPreviewMore);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.media_chap_preview, container, false);
        mUnbinder = ButterKnife.bind(this, v);
        // A fresh container for each created view; onDestroyView disposes it together with every
        // subscription added by loadChap.
        mDisposable = new CompositeDisposable();
        return v;
    }

    @Override
    public void onDestroyView() {
        // Stops the Firebase listeners before unbinding, so their callbacks cannot write to views
        // that unbind has set to null.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        mUnbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is created in onCreate, so it is stopped and released here rather than in
        // onDestroyView, outliving any recreated views.
        mMediaPlayer.stop();
        mMediaPlayer.release();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the raw like sound up front so that a tap on the like button only has to call
        // start().
        mMediaPlayer = MediaPlayer.create(this.getContext(), R.raw.like);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        mUsersDatabase = FirebaseDatabase.getInstance().getReference("/users/");
        mChapDatabase = FirebaseDatabase.getInstance().getReference("/chaps-list/");
        mChapLikesDatabase = FirebaseDatabase.getInstance().getReference("/chap-user-likes/");
        mChapMetadataDatabase = FirebaseDatabase.getInstance().getReference("/chaps-metadata/");
        mChapClicksDatabase = FirebaseDatabase.getInstance().getReference("/chap-user-clicks/");
        mReportingMenu = new ChapReportingMenu(getActivity());
        // A report on the user changes nothing here; blocking the user, removing the chap or
        // reporting it all tell the listener that the chap is gone.
        mReportingMenu.setMenuListener(new ChapReportingMenu.OnChapReportingMenuListener() {
            @Override
            public void userReported(boolean success) {
            }

            @Override
            public void userBlocked(boolean success) {
                if (mOnChapInfoClickListener != null) {
                    mOnChapInfoClickListener.onChapRemoved(mChap);
                }
            }

            @Override
            public void chapRemoved(boolean success) {
                if (mOnChapInfoClickListener != null) {
                    mOnChapInfoClickListener.onChapRemoved(mChap);
                }
            }

            @Override
            public void chapReported(boolean success) {
                if (mOnChapInfoClickListener != null) {
                    mOnChapInfoClickListener.onChapRemoved(mChap);
                }
            }
        });
        // Runs after the references and the current user above are set, since loadChap uses all of
        // them.
        loadChap();
    }

    @Override
    public void onResume() {
        super.onResume();
        String chapId = getArguments().getString(CHAP_ID_KEY);
        // Marks the current user as having opened this chap; the first visit counts a click.
        new ChapRepository().processPreview(chapId);
    }

    /**
     * load the chap, its author, its metadata and whether the current user likes it
     */
    void loadChap() {
        String chapId = getArguments().getString(CHAP_ID_KEY);
        if (chapId != null) {
            // The chap is read once; doOnSuccess fills the title, description and preview before
            // the author lookup starts, and the author lookup uses the chap's user field as its
            // key.
            Disposable chapDisposable = RxFirebaseDatabase.observeSingleValueEvent(mChapDatabase.child(chapId))
                    .filter(DataSnapshot::exists)
                    .map(dataSnapshot -> dataSnapshot.getValue(Chap.class))
                    .doOnSuccess(this::setChap)
                    .flatMap(chap -> RxFirebaseDatabase.observeSingleValueEvent(mUsersDatabase.child(chap.getUser())))
                    .filter(DataSnapshot::exists)
                    .map(dataSnapshot -> dataSnapshot.getValue(ChapUser.class))
                    .subscribe(chapUser -> {
                        int number = chapUser.getChapsPlaced();
                        mUsername.setText(chapUser.getUsername());
                        // Singular only for exactly one: 1 gives "1 Chap", while 0 gives "0 Chaps"
                        // and 5 gives "5 Chaps".
                        mNumberOfChaps.setText(number == 1 ? number + " Chap" : number + " Chaps");
                        Glide.with(getContext()).load(chapUser.getPhotoURL()).centerCrop()
                                .transform(new CircleTransform(getContext()))
                                .into(mAvatarImage);
                    }, Throwable::printStackTrace);

            // A continuing listener: each change to /chaps-metadata/<chapId> updates the three
            // counters until the view is destroyed.
            Disposable metadataDisposable = RxFirebaseDatabase.observeValueEvent(mChapMetadataDatabase.child(chapId))
                    .filter(DataSnapshot::exists)
                    .map(dataSnapshot -> dataSnapshot.getValue(ChapMetadata.class))
                    .subscribe(metadata -> {
                        mLikesLabel.setText(String.valueOf(metadata.getNumberOfLikes()));
                        mShareLabel.setText(String.valueOf(metadata.getNumberOfShares()));
                        mCommentsLabel.setText(String.valueOf(metadata.getNumberOfComments()));
                    }, Throwable::printStackTrace);

            // The like state is whether /chap-user-likes/<chapId>/<uid> exists: present shows the
            // filled heart, absent shows the empty one, and this updates live.
            Disposable likesDisposable = RxFirebaseDatabase.observeValueEvent(mChapLikesDatabase.child(chapId).child(mFirebaseUser.getUid()))
                    .subscribe(dataSnapshot -> {
                        if (dataSnapshot.exists()) {
                            mLikesButton.setImageResource(R.drawable.ic_favorite_fill);
                        } else {
                            mLikesButton.setImageResource(R.drawable.ic_favorite);
                        }
                    }, Throwable::printStackTrace);
            // All three subscriptions are tracked together so that onDestroyView cancels them at
            // once.
            mDisposable.add(chapDisposable);
            mDisposable.add(metadataDisposable);
            mDisposable.add(likesDisposable);
        }
    }

    void setChap(Chap chap) {
        mChap = chap;
        mTitleView.setText(mChap.getTitle());
        mDescriptionView.setText(chap.getMessage());
        // The preview view is made visible in every case, including the one where only a
        // background color is set.
        mImagePreview.setVisibility(View.VISIBLE);
        // An image URL takes priority; the play button and video thumbnail appear only when there
        // is no image URL but a video URL is set.
        if (!TextUtils.isEmpty(mChap.getImageURL())) {
            mImagePreview.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(mChap.getImageURL()).centerCrop()
                    .into(mImagePreview);
        } else if (!TextUtils.isEmpty(mChap.getVideoURL())) {
            mPlayButton.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(mChap.getVideoPreviewURL()).centerCrop()
                    .into(mImagePreview);
        } else {
            // With neither an image nor a video URL, the container is filled with the accent color
            // instead of a picture.
            mPreviewContainer.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
        }
    }

    public void setOnChapInfoClickListener(OnChapInfoClickListener onChapInfoClickListener) {
        mOnChapInfoClickListener = onChapInfoClickListener;
    }

    public interface OnChapInfoClickListener {
        void onLikeButtonClicked(Chap chap);

        void onCommentButtonClicked(Chap chap);

        void onShareButtonClicked(Chap chap);

        void onCloseButtonClicked(Chap chap);

        void onChapRemoved(Chap chap);
    }

}

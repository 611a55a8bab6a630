/*
 * Shows one chap as a card in a list. It inflates its layout into itself, and `setup` then wires
 * the views and click handlers. `setChap` binds a chap: it keeps a live listener on the chap's
 * metadata for the counters, and it shows either a type icon or a distance with a lock colour. It
 * also loads the image or video preview and the likes user list. Tapping the card expands it when
 * `canOpen` allows, showing tabs that fill a horizontal avatar list from one of four user tables.
 * The close button collapses an expanded card and shares a collapsed one. `setup` must run before
 * `setChap`, because the bind writes to the view fields `setup` finds.
 */
package it.ralvavan.chapapp.preview.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import it.ralvavan.chapapp.ChapReportingMenu;
import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.comments.ChapCommentsActivity;
import it.ralvavan.chapapp.facebook.FacebookShare;
import it.ralvavan.chapapp.firebase.ChapRepository;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.firebase.model.ChapMetadata;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.profile.ProfileActivity;
import it.ralvavan.chapapp.utils.CircleTransform;
import it.ralvavan.chapapp.utils.ResizeAnimation;
import it.ralvavan.chapapp.utils.Size;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Several callbacks here share state: `mChap` is the bound chap, `mIsExpanded` is the card's mode,
 * and `canOpen` decides whether a tap may expand it.
 */
public class ChapListRow extends CardView {

    private View mChapRowButtonMore;
    private View mExpandedInfo;
    private View mCollapsedInfo;
    private ImageView mChapImage;
    private ImageButton mPlayButton;
    private ImageView mChapTypeImage;
    private TextView mChapTitle;
    private TextView mChapDescription;
    private RecyclerView mRecycleView;
    private RadioGroup mRadioGroup;
    private TextView mCommentsLabelCollapsed;
    private TextView mLikesLabelCollapsed;
    private TextView mClicksLabelCollapsed;
    private RadioButton mLikesRadio;
    private RadioButton mCommentsRadio;
    private RadioButton mClicksRadio;
    private RadioButton mSharesRadio;
    private ChapReportingMenu mReportingMenu;
    private View mButtonCommentsCollapsed;
    private Chap mChap;
    private ImageButton mCloseButton;
    /**
     * Root reference for user records. `UsersAdapter` reads each avatar's photo URL from it, keyed
     * by user id.
     */
    private DatabaseReference mUsersDatabase;
    private DatabaseReference mChapsClicksDatabase;
    private ChapRepository mChapRepository;
    private DatabaseReference mChapMetadataDatabase;
    /**
     * The reference and listener of the current metadata subscription, kept together so the next
     * `setChap` can detach the old listener before attaching a new one.
     */
    private DatabaseReference mMetadataReference;
    private ValueEventListener mMetadataListener;
    /**
     * Becomes true before the expand animation starts. After an animated collapse it becomes false
     * only when the final flip-in ends, so during that collapse the close button still acts as
     * "collapse".
     */
    private boolean mIsExpanded;
    private TextView distanceText;
    private ImageView distanceIcon;
    /**
     * False until a bind proves the current user may open this chap. The card's click listener
     * reads it to allow or refuse expansion.
     */
    private boolean canOpen;

    public ChapListRow(Context context) {
        super(context);
        init(context);
    }

    public ChapListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChapListRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * Every constructor calls this. The Activity cast means the row must be created with an
     * Activity context, and the share handler further needs an AppCompatActivity. With `this` as
     * root, the inflated layout becomes the card's own children.
     */
    void init(Context context) {
        mIsExpanded = false;
        mChapRepository = new ChapRepository();
        mReportingMenu = new ChapReportingMenu(((Activity) getContext()));
        mUsersDatabase = FirebaseDatabase.getInstance().getReference("/users/");
        mChapsClicksDatabase = FirebaseDatabase.getInstance().getReference("/chap-user-clicks/");
        mChapMetadataDatabase = FirebaseDatabase.getInstance().getReference("/chaps-metadata/");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflation is skipped when no inflater service is returned, in which case `setup` would
        // find no views.
        if (inflater != null) {
            inflater.inflate(R.layout.row_chap_list, this);
        }
    }

    /**
     * `setup` can run from both this hook and `onFinishInflate`. A second run finds the same views
     * and replaces the listeners (each view keeps only one click listener) rather than adding
     * more.
     */
    @Override
    protected void onAttachedToWindow() {
        setup();
        super.onAttachedToWindow();
    }

    @Override
    protected void onFinishInflate() {
        setup();
        super.onFinishInflate();
    }

    /**
     * Looks up every child view and installs the handlers. The counter labels are searched inside
     * the collapsed container and the radio buttons inside the expanded container, so those IDs
     * only need to be unique within each container.
     */
    void setup() {
        //Views
        mRadioGroup = findViewById(R.id.radio_group);
        mPlayButton = findViewById(R.id.play_button);
        mRecycleView = findViewById(R.id.user_recycle_view);
        mChapTitle = findViewById(R.id.text_chap_title);
        mChapDescription = findViewById(R.id.chap_description);
        mChapImage = findViewById(R.id.chap_image_preview);
        mExpandedInfo = findViewById(R.id.chap_info_expanded);
        mCollapsedInfo = findViewById(R.id.chap_info_collapsed);
        mChapTypeImage = findViewById(R.id.icon_chap_type);
        mButtonCommentsCollapsed = findViewById(R.id.comments_button);
        distanceIcon = findViewById(R.id.distanceIcon);
        distanceText = findViewById(R.id.distanceText);
        //Chap buttons
        mChapRowButtonMore = findViewById(R.id.chap_button_more);
        //Expand/Collapse Labels
        mLikesLabelCollapsed = mCollapsedInfo.findViewById(R.id.favorites_label);
        mCommentsLabelCollapsed = mCollapsedInfo.findViewById(R.id.comments_label);
        mClicksLabelCollapsed = mCollapsedInfo.findViewById(R.id.clicks_label);

        mLikesRadio = mExpandedInfo.findViewById(R.id.radio_likes);
        mCommentsRadio = mExpandedInfo.findViewById(R.id.radio_comments);
        mClicksRadio = mExpandedInfo.findViewById(R.id.radio_clicks);
        mSharesRadio = mExpandedInfo.findViewById(R.id.radio_shares);

        mCloseButton = findViewById(R.id.close_share_button);
        // Two jobs by mode. Expanded, it animates a collapse. Collapsed, it opens the Facebook
        // share for `mChap` and records the share through the repository. Here `mChap` is read
        // without a null check, so it depends on a prior bind.
        mCloseButton.setOnClickListener(v -> {
            if (mIsExpanded) {
                collapse(true);
            } else {
                //share the chap (collapsed)
                FacebookShare.shareChap(mChap, ((AppCompatActivity) getContext()));
                mChapRepository.processShare(mChap.getId());
            }
        });

        // Expanding requires canOpen, which is true for the author's own chaps or after the clicks
        // lookup in setChap finds the current user. Until that lookup returns, canOpen is false.
        setOnClickListener(v -> {
            if (canOpen && !mIsExpanded) {
                mIsExpanded = true;
                expand();
            }
        });
        // Opens the reporting menu for the chap's author and chap id, anchored to the "more"
        // button. It does nothing before a chap is bound.
        mChapRowButtonMore.setOnClickListener(v -> {
            if (mChap != null) {
                mReportingMenu.show(mChap.getUser(), mChap.getId(), mChapRowButtonMore);
            }
        });

        // Starts the comments screen, passing the bound chap's id as the only extra.
        mButtonCommentsCollapsed.setOnClickListener(view -> {
            if (mChap != null) {
                Intent intent = new Intent(getContext(), ChapCommentsActivity.class);
                intent.putExtra(ChapCommentsActivity.CHAP_ID, mChap.getId());
                getContext().startActivity(intent);
            }
        });

        // Avatars scroll horizontally, in normal (not reversed) order.
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecycleView.setLayoutManager(layoutManager);

        // Maps the checked tab to the database path whose children list user ids for this chap.
        // Clearing the group reports id -1, and the guard ignores that. `RadioGroup.check` also
        // fires this listener whenever it changes the selection, including the check made in
        // `setChap`.
        mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton rb = group.findViewById(checkedId);
            if (null != rb && checkedId > -1) {
                switch (checkedId) {
                    case R.id.radio_likes:
                        setUsersAdapter("/chap-user-likes/");
                        break;
                    case R.id.radio_comments:
                        setUsersAdapter("/chap-user-comments/");
                        break;
                    case R.id.radio_clicks:
                        setUsersAdapter("/chap-user-clicks/");
                        break;
                    case R.id.radio_shares:
                        setUsersAdapter("/chap-user-shares/");
                        break;
                }
            }
        });


    }

    /**
     * Needs a signed-in Firebase user, because `getCurrentUser()` is dereferenced directly. The
     * author is compared to the user's uid ignoring case. If the chap id is empty, only `mChap` is
     * replaced and every view keeps what it showed before.
     */
    public void setChap(Chap chap, LatLng currentPosition, OnClickListener onVideoClickListener) {
        String currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        boolean isCurrentUser = chap.getUser().equalsIgnoreCase(currentUserId);
        mChap = chap;
        if (!TextUtils.isEmpty(mChap.getId())) {
            mChapTitle.setText(chap.getTitle());
            // The counters follow the bound chap: rebinding the row to another chap removes the
            // previous chap's listener.
            if (mMetadataListener != null) {
                mMetadataReference.removeEventListener(mMetadataListener);
            }
            mMetadataReference = mChapMetadataDatabase.child(mChap.getId());
            // A value listener fires once with the current data and again on every change, so the
            // counters stay live while this chap is bound. When the node is missing, a default
            // `ChapMetadata` supplies the numbers.
            mMetadataListener = mMetadataReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ChapMetadata value;
                    if (dataSnapshot.exists())
                        value = dataSnapshot.getValue(ChapMetadata.class);
                    else
                        value = new ChapMetadata();

                    mLikesLabelCollapsed.setText(String.valueOf(value.getNumberOfLikes()));
                    mCommentsLabelCollapsed.setText(String.valueOf(value.getNumberOfComments()));
                    mClicksLabelCollapsed.setText(String.valueOf(value.getNumberOfClicks()));
                    mLikesRadio.setText(String.valueOf(value.getNumberOfLikes()));
                    mCommentsRadio.setText(String.valueOf(value.getNumberOfComments()));
                    mClicksRadio.setText(String.valueOf(value.getNumberOfClicks()));
                    mSharesRadio.setText(String.valueOf(value.getNumberOfShares()));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            mChapDescription.setText(chap.getMessage());


            // The author's own chap is openable at once and shows the type icon. Anyone else sees
            // a distance label instead, and whether they can open it waits on the clicks lookup
            // below.
            if (isCurrentUser) {
                canOpen = true;
                mChapTypeImage.setVisibility(View.VISIBLE);
                distanceIcon.setVisibility(View.GONE);
                distanceText.setVisibility(View.GONE);
            } else {
                canOpen = false;
                mChapTypeImage.setVisibility(View.GONE);
                distanceIcon.setVisibility(View.VISIBLE);
                distanceText.setVisibility(View.VISIBLE);

                if (currentPosition != null) {
                    // `distanceBetween` writes the distance in metres into element 0. Dividing by
                    // 1000 gives kilometres, and the default locale formats it with at most one
                    // decimal. For example, 2345.6 m gives 2.3456, shown as "2.3 km" (or "2,3 km"
                    // in a comma locale).
                    float[] distanceResult = new float[1];
                    Location.distanceBetween(currentPosition.latitude, currentPosition.longitude,
                            chap.getLat(), chap.getLon(), distanceResult);

                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMaximumFractionDigits(1);
                    String distanceString = nf.format(distanceResult[0] / 1000.0);
                    distanceText.setText(distanceString + " km");
                } else {
                    distanceText.setText("Distance unavailable");
                }

                // A single read of the current user's entry under this chap's clicks. If the entry
                // exists, the chap unlocks: `canOpen` becomes true with a green lock. Otherwise it
                // stays locked with a red lock. Only the distance icon and text change colour; the
                // distance value stays.
                FirebaseDatabase.getInstance().getReference("/chap-user-clicks/")
                        .child(chap.getId()).child(currentUserId)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    canOpen = true;
                                    distanceIcon.setImageResource(R.drawable.ic_lock_green);
                                    distanceText.setTextColor(getResources().getColor(R.color.lockGreen));
                                } else {
                                    canOpen = false;
                                    distanceIcon.setImageResource(R.drawable.ic_lock_red);
                                    distanceText.setTextColor(getResources().getColor(R.color.lockRed));
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }

            // The image URL takes priority over the video preview. If neither is set, the image and
            // the play button are cleared.
            if (!TextUtils.isEmpty(chap.getImageURL())) {
                mPlayButton.setVisibility(View.GONE);
                mChapTypeImage.setImageResource(R.drawable.ic_filter_image);
                Glide.with(getContext()).load(chap.getImageURL()).centerCrop().into(mChapImage);
            } else if (!TextUtils.isEmpty(chap.getVideoPreviewURL())) {
                mPlayButton.setVisibility(View.VISIBLE);
                mChapTypeImage.setImageResource(R.drawable.ic_filter_video);
                Glide.with(getContext()).load(chap.getVideoPreviewURL()).centerCrop().into(mChapImage);
            } else {
                mPlayButton.setVisibility(View.GONE);
                // Clearing the Glide target cancels any load still in progress from an earlier
                // bind of this recycled row, so an old picture cannot arrive later. Setting a null
                // drawable then empties the view.
                Glide.clear(mChapImage);
                mChapImage.setImageDrawable(null);
            }

            // The caller's listener is attached even when the play button is hidden.
            if (!TextUtils.isEmpty(mChap.getId())) {
                mPlayButton.setOnClickListener(onVideoClickListener);
                // The likes list is loaded on every bind, and the likes tab is selected with it.
                mRadioGroup.check(R.id.radio_likes);
                setUsersAdapter("/chap-user-likes/");
            }
        }
    }


    /**
     * Reads the node `table` + chap id once and turns its child keys into user ids, in snapshot
     * order. For example, children "u1" and "u2" give two avatars. A missing node installs an
     * empty adapter, so the list from the previous tab is cleared. `mChap` must already be bound.
     */
    public void setUsersAdapter(String table) {
        if (!TextUtils.isEmpty(mChap.getId())) {
            FirebaseDatabase.getInstance().getReference(table).child(mChap.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.exists()) {
                        mRecycleView.setAdapter(new UsersAdapter(new ArrayList<>()));
                    } else {
                        List<String> users = new ArrayList<>();
                        for (DataSnapshot snapShot : dataSnapshot.getChildren()) {
                            users.add(snapShot.getKey());
                        }
                        mRecycleView.setAdapter(new UsersAdapter(users));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Animated: the expanded panel flips out over 300 ms, the panels swap, and the collapsed panel
     * flips in over 500 ms. At the same time, the card is resized over 800 ms with sizes 110 and
     * 330 passed through `Size.getPx`. Not animated: the mode, panels and layout height change at
     * once. This path needs layout params, so the row must already have a parent.
     */
    public void collapse(boolean animated) {
        // Restores the share icon, matching the close button's collapsed behaviour.
        mCloseButton.setImageResource(R.drawable.ic_share_black);

        if (animated) {
            YoYo.with(Techniques.FlipOutX)
                    .onEnd(animator -> {
                        mCollapsedInfo.setVisibility(View.VISIBLE);
                        mExpandedInfo.setVisibility(View.GONE);
                        YoYo.with(Techniques.FlipInX)
                                .duration(500)
                                .onEnd(animator1 -> mIsExpanded = false)
                                .playOn(mCollapsedInfo);
                    }).duration(300)
                    .playOn(mExpandedInfo);

            ResizeAnimation resizeAnimation = new ResizeAnimation(
                    this,
                    Size.getPx(getContext(), 110),
                    Size.getPx(getContext(), 330));
            resizeAnimation.setDuration(800);
            this.startAnimation(resizeAnimation);
        } else {
            mIsExpanded = false;
            mCollapsedInfo.setVisibility(View.VISIBLE);
            mExpandedInfo.setVisibility(View.GONE);
            // Changing the height in the existing params does not relayout by itself, so
            // `requestLayout` is needed for the new height to apply.
            this.getLayoutParams().height = Size.getPx(getContext(), 110);
            requestLayout();
        }
    }

    /**
     * The caller sets `mIsExpanded` first. The resize here receives 330 then 110, the reverse of
     * `collapse`. The collapsed panel flips out over 200 ms, then the expanded panel flips in over
     * 600 ms, while the resize runs for 800 ms.
     */
    private void expand() {
        // The close icon signals that the button now collapses instead of sharing.
        mCloseButton.setImageResource(R.drawable.ic_close_black);

        ResizeAnimation resizeAnimation = new ResizeAnimation(
                this,
                Size.getPx(getContext(), 330),
                Size.getPx(getContext(), 110));
        resizeAnimation.setDuration(800);
        this.startAnimation(resizeAnimation);
        YoYo.with(Techniques.FlipOutX)
                .onEnd(animator -> {
                    mCollapsedInfo.setVisibility(View.GONE);
                    mExpandedInfo.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FlipInX)
                            .duration(600)
                            .playOn(mExpandedInfo);
                }).duration(200)
                .playOn(mCollapsedInfo);

    }

    /**
     * Shows one circular avatar for each user id in the list. Tapping an avatar opens that user's
     * profile, and each photo URL is fetched from the user's record when the item is bound.
     */
    class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UsersViewHolder> {
        private List<String> mUsers;

        UsersAdapter(List<String> users) {
            mUsers = users;
        }

        @Override
        public UsersAdapter.UsersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.row_user_list, parent, false);
            return new UsersAdapter.UsersViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(UsersAdapter.UsersViewHolder holder, int position) {
            // The id is copied into a local so the click lambda and the database callback capture
            // this position's user rather than reading the list later.
            String chapUserId = mUsers.get(position);
            holder.imageView.setOnClickListener(v -> {
                Activity activity = ((Activity) getContext());
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra(ProfileActivity.USER_ID_KEY, chapUserId);
                activity.startActivity(intent);
            });
            // The read is asynchronous; a result that arrives after the holder was bound to
            // another position, or for a missing user node, is skipped.
            mUsersDatabase.child(chapUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ChapUser chapUser = dataSnapshot.getValue(ChapUser.class);
                    if (chapUser == null || holder.getLayoutPosition() != position) {
                        return;
                    }
                    Glide.with(getContext()).load(chapUser.getPhotoURL()).centerCrop()
                            .transform(new CircleTransform(getContext())).into(holder.imageView);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty. `setUsersAdapter` always passes a list, even an empty
            // one.
            return mUsers == null ? 0 : mUsers.size();
        }


        /**
         * Holds only the avatar image. Both the click handler and the Glide load target this one
         * view.
         */
        class UsersViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            UsersViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.user_avatar);
            }
        }
    }
}

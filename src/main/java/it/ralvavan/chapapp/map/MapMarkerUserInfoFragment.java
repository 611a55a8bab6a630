/*
 * Fills a marker's info window with a user's name, placed-chap count and round avatar. newInstance
 * stores the user id in the fragment arguments. onCreateView inflates the layout, then
 * onActivityCreated reads the id, shows the progress bar and makes one read of the user's node,
 * hiding the bar whether the read succeeds or is cancelled.
 */
package it.ralvavan.chapapp.map;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.utils.CircleTransform;

public class MapMarkerUserInfoFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the user id for onActivityCreated.
     */
    public final static String USER_UID_KEY = "USER_UID_KEY";
    private String mUserId;
    private TextView mUsername, mNumberOfChaps;
    private ImageView mAvatar;
    private ProgressBar mProgressBar;
    private DatabaseReference mUserReference;


    /**
     * Passing the id through arguments lets it survive the fragment being recreated by the system,
     * which a constructor parameter would not.
     */
    public static MapMarkerUserInfoFragment newInstance(String userId) {
        MapMarkerUserInfoFragment f = new MapMarkerUserInfoFragment();
        Bundle args = new Bundle();
        args.putString(USER_UID_KEY, userId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires arguments set by newInstance; a fragment built any other way has none to read
        // here.
        mUserId = getArguments().getString(USER_UID_KEY);
        mAvatar = getView().findViewById(R.id.avatar);
        mUsername = getView().findViewById(R.id.username);
        mNumberOfChaps = getView().findViewById(R.id.chaps_placed);
        mProgressBar = getView().findViewById(R.id.progress_bar);

        mUserReference = FirebaseDatabase.getInstance().getReference("/users/")
                .child(mUserId);

        mProgressBar.setVisibility(View.VISIBLE);
        // A single-value read fetches the user once and does not follow later changes while the
        // window is open.
        mUserReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mProgressBar.setVisibility(View.GONE);
                // A missing user node, or a window closed meanwhile, leaves the fields empty.
                ChapUser user = dataSnapshot.getValue(ChapUser.class);
                if (user == null || getActivity() == null) {
                    return;
                }
                mUsername.setText(user.getUsername());
                // Appends a fixed English suffix to the count, e.g. 4 gives "4 Chaps placed".
                mNumberOfChaps.setText(user.getChapsPlaced() + " Chaps placed");
                // Loads the photo URL with a centre crop and a circular transform, using the
                // activity checked just above.
                Glide.with(getActivity())
                        .load(user.getPhotoURL())
                        .centerCrop()
                        .transform(new CircleTransform(getActivity()))
                        .into(mAvatar);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On cancellation only the progress bar is hidden, so the window keeps its empty
                // fields.
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_marker_info_window, container, false);
    }
}

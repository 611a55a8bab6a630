/*
 * Tests the chap history list, ChapListActivity, which shows the chaps whose ids sit under
 * /user-chaps/<Ann's uid>. setUp registers Ben with a picture as his avatar and then Ann as the
 * viewer, fixes the location and starts the location manager before the list opens. The tests add
 * and remove ids under mUserChaps and check the live rows: title, counters, distance and lock
 * icon, the expanding panel of liker or commenter avatars, sharing, comments, video playback, and
 * that rebound rows and holders follow only their new data.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import chapbackend.ChapBackendServer;

import it.ralvavan.chapapp.comments.ChapCommentsActivity;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.preview.FragmentVideoPreview;
import it.ralvavan.chapapp.preview.MediaChapPreviewFragment;
import it.ralvavan.chapapp.preview.list.ChapListActivity;
import it.ralvavan.chapapp.preview.list.ChapListRow;
import it.ralvavan.chapapp.profile.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private FirebaseUser mUser;
    private String mBen;
    private DatabaseReference mUserChaps;
    private ChapListActivity mActivity;
    private RecyclerView mList;

    @Before
    public void setUp() throws Exception {
        TestHost.boot();
        mBen = TestHost.register("fb2", "Ben").getUid();
        // Gives Ben an avatar image, so the avatar rows that show him have a picture to load.
        FirebaseDatabase.getInstance().getReference("/users/").child(mBen).child("photoURL").setValue(NearbyTest.picture("ben.png"));
        mUser = TestHost.register("fb1", "Ann");
        TestHost.locate(MapTest.LAT, MapTest.LON);
        // The main screen has started the location updates before the history opens.
        it.ralvavan.chapapp.firebase.geofire.ChapLocationManager.getInstance();
        TestHost.idle();
        // Adding an id with value true here adds a row, and removing the id removes it.
        mUserChaps = FirebaseDatabase.getInstance().getReference("/user-chaps/").child(mUser.getUid());
        mActivity = Robolectric.buildActivity(ChapListActivity.class).setup().get();
        TestHost.idle();
        mList = mActivity.findViewById(R.id.chap_list);
    }

    /**
     * The row's item view, which aReboundRowFollowsOnlyItsNewChapAndItsLock casts to ChapListRow.
     */
    private View row(int position) {
        return mList.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOwnChapsLiveWithTheirCounters() {
        Chap chap = TestHost.placeChap("c1", mUser.getUid(), 45, 9, false, false);
        FirebaseDatabase.getInstance().getReference("/chaps-metadata/c1/numberOfLikes").setValue(3);
        mUserChaps.child("c1").setValue(true);
        TestHost.idle();
        assertEquals(1, mList.getAdapter().getItemCount());
        assertEquals(chap.getTitle(), text(row(0), R.id.text_chap_title));
        assertEquals(chap.getMessage(), text(row(0), R.id.chap_description));
        // The favourites label shows numberOfLikes from /chaps-metadata.
        assertEquals("3", text(row(0), R.id.favorites_label));
        mUserChaps.child("c1").removeValue();
        TestHost.idle();
        assertEquals(0, mList.getAdapter().getItemCount());
    }

    @Test
    public void anotherUsersChapShowsDistanceAndALockUntilClicked() {
        // Ben's chap lies 2500 units of MapTest.M north of the user, which the row must show as
        // "2.5 km".
        TestHost.placeChap("c2", mBen, MapTest.LAT + 2500 * MapTest.M, MapTest.LON, false, false);
        mUserChaps.child("c2").setValue(true);
        TestHost.idle();
        assertEquals("2.5 km", text(row(0), R.id.distanceText));
        // Another user's chap that Ann has not clicked shows the red lock.
        assertEquals(R.drawable.ic_lock_red, shadowOf(((ImageView) row(0).findViewById(R.id.distanceIcon)).getDrawable()).getCreatedFromResId());

        // Records Ann's click, then removes and re-adds the id so the row is built again, after
        // which it must show the green lock.
        FirebaseDatabase.getInstance().getReference("/chap-user-clicks/c2").child(mUser.getUid()).setValue(true);
        mUserChaps.child("c2").removeValue();
        TestHost.idle();
        mUserChaps.child("c2").setValue(true);
        TestHost.idle();
        assertEquals(R.drawable.ic_lock_green, shadowOf(((ImageView) row(0).findViewById(R.id.distanceIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRowExpandsWithAvatarsAndActs() throws Exception {
        TestHost.placeChap("c1", mUser.getUid(), 45, 9, false, false);
        FirebaseDatabase.getInstance().getReference("/chaps-list/c1/imageURL").setValue(NearbyTest.picture("c1.png"));
        // Ben likes c1, so the likers panel holds exactly one avatar.
        FirebaseDatabase.getInstance().getReference("/chap-user-likes/c1").child(mBen).setValue(true);
        mUserChaps.child("c1").setValue(true);
        TestHost.idle();
        row(0).performClick();
        TestHost.idle();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.chap_info_expanded).getVisibility());
        RecyclerView avatars = row(0).findViewById(R.id.user_recycle_view);
        assertEquals(1, avatars.getAdapter().getItemCount());
        ((RadioButton) row(0).findViewById(R.id.radio_comments)).setChecked(true);
        TestHost.idle();
        // Switching the panel to comments lists commenters, and c1 has none.
        assertEquals(0, avatars.getAdapter().getItemCount());

        // On the expanded row the first press of close_share collapses it. The second press, made
        // while the row is collapsed, shares, which must open the Facebook share dialog and raise
        // numberOfShares to 1.
        row(0).findViewById(R.id.close_share_button).performClick();
        TestHost.idle();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.chap_info_collapsed).getVisibility());
        row(0).findViewById(R.id.close_share_button).performClick();
        TestHost.idleUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        assertEquals(ShareDialog.ACTION_SHARE, shadowOf(mActivity).getNextStartedActivity().getAction());
        assertEquals(1L, TestHost.read("/chaps-metadata/c1/numberOfShares"));

        // The comments button opens the comments screen for this chap's id.
        row(0).findViewById(R.id.comments_button).performClick();
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ChapCommentsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("c1", next.getStringExtra(ChapCommentsActivity.CHAP_ID));
    }

    /**
     * Signs in as the given account, opens the comments screen for c1 and sends one comment. After
     * it returns, that account is the one signed in.
     */
    private void comment(String facebookId, String name, String text) {
        TestHost.signIn(facebookId, name);
        ChapCommentsActivity screen = Robolectric.buildActivity(ChapCommentsActivity.class,
                new Intent().putExtra(ChapCommentsActivity.CHAP_ID, "c1")).setup().get();
        TestHost.idle();
        ((EditText) screen.findViewById(R.id.comment_text_input)).setText(text);
        screen.findViewById(R.id.send_button).performClick();
        TestHost.idle();
    }

    @Test
    public void commentsOfTwoUsersCountInTheRowAndThePreview() throws Exception {
        // Starts the backend server on the port named in api_base_url before any comment is sent.
        ChapBackendServer.start(Uri.parse(TestHost.app().getString(R.string.api_base_url)).getPort());
        TestHost.placeChap("c1", mUser.getUid(), 45, 9, false, false);
        comment("fb2", "Ben", "Great view");
        // Ann comments last, so she is signed in again when her list is checked.
        comment("fb1", "Ann", "Thanks");
        mUserChaps.child("c1").setValue(true);
        TestHost.idle();
        assertEquals("2", text(row(0), R.id.comments_label));
        row(0).performClick();
        ((RadioButton) row(0).findViewById(R.id.radio_comments)).setChecked(true);
        TestHost.idle();
        // Two different users commented, so the commenters panel holds two avatars.
        assertEquals(2, ((RecyclerView) row(0).findViewById(R.id.user_recycle_view)).getAdapter().getItemCount());

        MainScreenTest.settings(true);
        MainScreenTest.addArSensors();
        // The same chap opened as a preview from the main screen must show the same count.
        MediaChapPreviewFragment preview = PreviewTest.open(MainScreenTest.start(), "c1");
        assertEquals("2", ((TextView) preview.getView().findViewById(R.id.comments_label)).getText().toString());
    }

    @Test
    public void playOpensTheVideoThroughTheProxy() {
        // The fifth argument true makes this a video chap with a video URL.
        Chap chap = TestHost.placeChap("v1", mUser.getUid(), 45, 9, true, false);
        mUserChaps.child("v1").setValue(true);
        TestHost.idle();
        row(0).findViewById(R.id.play_button).performClick();
        TestHost.idle();
        // Play shows a FragmentVideoPreview tagged "dialog", which must play the proxy's URL for
        // the video, not the raw URL.
        FragmentVideoPreview preview = (FragmentVideoPreview) mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        VideoView video = preview.getView().findViewById(R.id.video_preview);
        assertEquals(ChapApplication.getProxy(mActivity).getProxyUrl(chap.getVideoURL()), video.getVideoUri().toString());
        assertTrue(video.isPlaying());
    }

    @Test
    public void aReboundRowFollowsOnlyItsNewChapAndItsLock() {
        TestHost.placeChap("c1", mUser.getUid(), 45, 9, false, false);
        Chap bens = TestHost.placeChap("c2", mBen, 45, 9, false, false);
        mUserChaps.child("c1").setValue(true);
        TestHost.idle();
        ChapListRow row = (ChapListRow) row(0);
        // Rebinds the row that showed Ann's c1 to Ben's c2. The click must leave the panel hidden
        // under c2's lock, and a later likes change on c1 must not reach the row.
        row.setChap(bens, null, null);
        row.performClick();
        FirebaseDatabase.getInstance().getReference("/chaps-metadata/c1/numberOfLikes").setValue(5);
        TestHost.idle();
        assertEquals(View.GONE, row.findViewById(R.id.chap_info_expanded).getVisibility());
        assertEquals("0", text(row, R.id.favorites_label));
    }

    @Test
    public void avatarsOfMissingUsersAndReboundHoldersOpenTheirOwnProfile() {
        TestHost.placeChap("c1", mUser.getUid(), 45, 9, false, false);
        FirebaseDatabase.getInstance().getReference("/chap-user-likes/c1").child(mBen).setValue(true);
        // "gone" has no /users entry, so this liker's avatar has no profile data behind it.
        FirebaseDatabase.getInstance().getReference("/chap-user-likes/c1").child("gone").setValue(true);
        mUserChaps.child("c1").setValue(true);
        TestHost.idle();
        row(0).performClick();
        TestHost.idle();
        RecyclerView avatars = row(0).findViewById(R.id.user_recycle_view);
        RecyclerView.ViewHolder holder = avatars.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter) avatars.getAdapter()).bindViewHolder(holder, 1);
        holder.itemView.findViewById(R.id.user_avatar).performClick();
        assertEquals("gone", shadowOf(mActivity).getNextStartedActivity().getStringExtra(ProfileActivity.USER_ID_KEY));
    }
}

/*
 * Robolectric tests for the chap preview opened by MainActivity's AR bundle tap: its content,
 * author info, live counters, like toggling, sharing, comments, closing and fullscreen video.
 * setUp registers Ben with two placed chaps, then Ann, who is the viewer, adds the AR sensors and
 * starts MainActivity. open mimics the tap and returns the MediaChapPreviewFragment among the
 * SwipableItemsFragment's pages; counters are then read back from /chaps-metadata.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ImageButton;
import android.widget.TextView;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import it.ralvavan.chapapp.ar.SwipableItemsFragment;
import it.ralvavan.chapapp.comments.ChapCommentsActivity;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.preview.FragmentPreviewFullscreen;
import it.ralvavan.chapapp.preview.MediaChapPreviewFragment;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    private FirebaseUser mUser;
    private String mBen;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        TestHost.boot();
        mBen = TestHost.register("fb2", "Ben").getUid();
        // chapsPlaced 2 is what the preview's "2 Chaps" label later shows.
        FirebaseDatabase.getInstance().getReference("/users/").child(mBen).child("chapsPlaced").setValue(2);
        mUser = TestHost.register("fb1", "Ann");
        MainScreenTest.settings(true);
        // The previews open from the AR page, which needs these sensors.
        MainScreenTest.addArSensors();
        mActivity = MainScreenTest.start();
    }

    /**
     * Opens the previews of the chaps as a tap on the AR bundle does.
     */
    static MediaChapPreviewFragment open(MainActivity activity, String chapId) {
        // A single-id list opens one preview page; the idle lets the swipable fragment and its
        // pages attach.
        activity.ARBundleClicked(Collections.singletonList(chapId));
        TestHost.idle();
        SwipableItemsFragment items = (SwipableItemsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.chap_preview_fragment);
        // Scans the child fragments for the first preview page and throws AssertionError if none
        // was created.
        for (Fragment page : items.getChildFragmentManager().getFragments()) {
            if (page instanceof MediaChapPreviewFragment) {
                return (MediaChapPreviewFragment) page;
            }
        }
        throw new AssertionError("No preview");
    }

    private String text(MediaChapPreviewFragment preview, int id) {
        return ((TextView) preview.getView().findViewById(id)).getText().toString();
    }

    private Object metadata(String chapId, String key) {
        return TestHost.read("/chaps-metadata/" + chapId + "/" + key);
    }

    @Test
    public void showsTheChapItsAuthorAndLiveCounts() throws Exception {
        Chap chap = TestHost.placeChap("c1", mBen, 45, 9, false, false);
        // Points the chap at a generated picture so the preview has an image to load.
        FirebaseDatabase.getInstance().getReference("/chaps-list/c1/imageURL").setValue(NearbyTest.picture("c1.png"));
        MediaChapPreviewFragment preview = open(mActivity, "c1");
        assertEquals(chap.getTitle(), text(preview, R.id.preview_title));
        assertEquals(chap.getMessage(), text(preview, R.id.preview_description));
        assertEquals("Ben", text(preview, R.id.title_username));
        assertEquals("2 Chaps", text(preview, R.id.title_number_of_chaps));
        // Opening the preview records Ann's click under /chap-user-clicks.
        assertEquals(true, TestHost.read("/chap-user-clicks/c1/" + mUser.getUid()));

        // Changing the count in the database updates the label after idle, so the preview listens
        // for changes rather than reading once.
        FirebaseDatabase.getInstance().getReference("/chaps-metadata/c1/numberOfComments").setValue(4);
        TestHost.idle();
        assertEquals("4", text(preview, R.id.comments_label));

        ImageButton like = preview.getView().findViewById(R.id.likes_button);
        // First click likes: the count goes 0 to 1, the label shows 1 and the filled heart
        // appears; the second click unlikes, bringing the count back to 0, removing the per-user
        // entry and restoring the outline heart.
        like.performClick();
        TestHost.idle();
        assertEquals(1L, metadata("c1", "numberOfLikes"));
        assertEquals("1", text(preview, R.id.likes_label));
        assertEquals(R.drawable.ic_favorite_fill, shadowOf(like.getDrawable()).getCreatedFromResId());
        TestHost.idle();
        like.performClick();
        TestHost.idle();
        assertEquals(0L, metadata("c1", "numberOfLikes"));
        assertNull(TestHost.read("/chap-user-likes/c1/" + mUser.getUid()));
        assertEquals(R.drawable.ic_favorite, shadowOf(like.getDrawable()).getCreatedFromResId());

        preview.getView().findViewById(R.id.share_button).performClick();
        // The share counter is written first; the start of the share dialog's activity is awaited
        // separately.
        TestHost.idleUntil(() -> metadata("c1", "numberOfShares") != null);
        assertEquals(1L, metadata("c1", "numberOfShares"));
        TestHost.idleUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        assertEquals(ShareDialog.ACTION_SHARE, shadowOf(mActivity).getNextStartedActivity().getAction());

        preview.getView().findViewById(R.id.comments_button).performClick();
        TestHost.idle();
        Intent comments = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ChapCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("c1", comments.getStringExtra(ChapCommentsActivity.CHAP_ID));

        // Close removes the preview from its container.
        preview.getView().findViewById(R.id.button_preview_close).performClick();
        TestHost.idle();
        assertNull(mActivity.getSupportFragmentManager().findFragmentById(R.id.chap_preview_fragment));
    }

    @Test
    public void eachUsersFirstVisitCountsOneClick() {
        TestHost.placeChap("c1", mBen, 45, 9, false, false);
        // Two visits by Ann count once; Ben, the author, then adds his own first visit, for a
        // total of 2.
        open(mActivity, "c1");
        open(mActivity, "c1");
        TestHost.signIn("fb2", "Ben");
        open(mActivity, "c1");
        assertEquals(2L, metadata("c1", "numberOfClicks"));
        assertEquals(true, TestHost.read("/chap-user-clicks/c1/" + mBen));
    }

    @Test
    public void likesNeverGoBelowZero() {
        TestHost.placeChap("c1", mBen, 45, 9, false, false);
        // Ann starts out liking c1 with no numberOfLikes stored, so unliking would take the count
        // from 0 to -1; it must stay at 0.
        FirebaseDatabase.getInstance().getReference("/chap-user-likes/c1").child(mUser.getUid()).setValue(true);
        MediaChapPreviewFragment preview = open(mActivity, "c1");
        preview.getView().findViewById(R.id.likes_button).performClick();
        TestHost.idle();
        assertEquals(0L, metadata("c1", "numberOfLikes"));
    }

    @Test
    public void fullscreenPlaysAVideoThroughTheProxy() {
        // v1 is placed with the flag true where the other tests pass false, and its videoURL is
        // what the fullscreen view plays.
        Chap chap = TestHost.placeChap("v1", mBen, 45, 9, true, false);
        MediaChapPreviewFragment preview = open(mActivity, "v1");
        // Tapping the preview area swaps the container's fragment for FragmentPreviewFullscreen.
        preview.getView().findViewById(R.id.preview_container).performClick();
        TestHost.idle();
        FragmentPreviewFullscreen fullscreen = (FragmentPreviewFullscreen) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.chap_preview_fragment);
        VideoView video = fullscreen.getView().findViewById(R.id.preview_video);
        // The VideoView must use the proxy URL from the shared ChapApplication proxy rather than
        // the raw videoURL, and be playing already.
        assertEquals(ChapApplication.getProxy(mActivity).getProxyUrl(chap.getVideoURL()), video.getVideoUri().toString());
        assertTrue(video.isPlaying());
    }
}

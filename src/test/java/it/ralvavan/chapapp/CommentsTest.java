/*
 * Tests the comments screen for one chap against the database node /chap-comments/c1. setUp seeds
 * one comment by Ben, then opens ChapCommentsActivity for "c1" with Ann registered last, and Ann
 * is the user the tests expect new comments to carry. The tests read rows through the
 * RecyclerView's view holders and read stored data back through TestHost.read to check listing,
 * posting, empty input and avatar clicks.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import it.ralvavan.chapapp.comments.ChapCommentsActivity;
import it.ralvavan.chapapp.profile.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private FirebaseUser mUser;
    /**
     * The uid of the seeded comment's author, and so of the profile its avatar must open.
     */
    private String mBen;
    private DatabaseReference mComments;
    private ChapCommentsActivity mActivity;
    private RecyclerView mList;

    @Before
    public void setUp() {
        TestHost.boot();
        mBen = TestHost.register("fb2", "Ben").getUid();
        mUser = TestHost.register("fb1", "Ann");
        // The child key "c1" must match the CHAP_ID extra passed when the activity is built, or
        // the screen would list a different chap's comments.
        mComments = FirebaseDatabase.getInstance().getReference("/chap-comments/").child("c1");
        Map<String, Object> first = new HashMap<>();
        first.put("user", mBen);
        // A time of 1000 counts from the epoch, so the row's date text must contain "1970", which
        // the first test checks.
        first.put("creationTime", 1000L);
        first.put("text", "First!");
        // The comment is written before the activity exists, so it is already there when the
        // screen first loads.
        mComments.push().setValue(first);
        mActivity = Robolectric.buildActivity(ChapCommentsActivity.class,
                new Intent().putExtra(ChapCommentsActivity.CHAP_ID, "c1")).setup().get();
        // Runs pending work after setup so the initial load has reached the adapter before the
        // list is read.
        TestHost.idle();
        mList = mActivity.findViewById(R.id.comments_list);
    }

    /**
     * findViewHolderForAdapterPosition returns holders only for laid-out rows, so this helper is
     * used just for the first few positions.
     */
    private String body(int position) {
        return ((TextView) mList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.comment_body)).getText().toString();
    }

    @Test
    public void showsCommentsAndPostsNewOnes() {
        assertEquals(1, mList.getAdapter().getItemCount());
        assertEquals("First!", body(0));
        assertTrue(((TextView) mList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.created_at)).getText().toString().contains("1970"));

        EditText input = mActivity.findViewById(R.id.comment_text_input);
        input.setText("Nice view");
        mActivity.findViewById(R.id.send_button).performClick();
        TestHost.idle();
        assertEquals(2, mList.getAdapter().getItemCount());
        // The new comment is expected after the seeded one, at position 1.
        assertEquals("Nice view", body(1));
        // A successful send also clears the input box.
        assertEquals("", input.getText().toString());
        Map<String, Object> comments = (Map<String, Object>) TestHost.read("/chap-comments/c1");
        // Takes the second stored value as the comment just sent, matching its place in the list.
        Map<String, Object> sent = (Map<String, Object>) comments.values().toArray()[1];
        assertEquals(mUser.getUid(), sent.get("user"));
        // The stored time must come back as a Long number.
        assertTrue(sent.get("creationTime") instanceof Long);
    }

    @Test
    public void emptyInputSendsNothing() {
        // No text was typed, so the click must write nothing and the node keeps only the seeded
        // comment.
        mActivity.findViewById(R.id.send_button).performClick();
        TestHost.idle();
        assertEquals(1, ((Map<?, ?>) TestHost.read("/chap-comments/c1")).size());
    }

    @Test
    public void avatarOpensTheAuthorsProfile() {
        // Row 0 is Ben's seeded comment, so its avatar must open Ben's profile.
        mList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_avatar).performClick();
        Intent profile = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(mBen, profile.getStringExtra(ProfileActivity.USER_ID_KEY));
    }

    @Test
    public void aReboundRowOpensItsOwnAuthor() {
        // Adds Ann's own comment with a later time, so it lands at position 1.
        mComments.push().setValue(Map.of("user", mUser.getUid(), "creationTime", 2000L, "text", "Second"));
        TestHost.idle();
        RecyclerView.ViewHolder holder = mList.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter) mList.getAdapter()).bindViewHolder(holder, 1);
        holder.itemView.findViewById(R.id.user_avatar).performClick();
        assertEquals(mUser.getUid(), shadowOf(mActivity).getNextStartedActivity().getStringExtra(ProfileActivity.USER_ID_KEY));
    }
}

/*
 * Shows the comments of one chap in a live list and lets the signed-in user post new ones. The
 * chap id from the launching intent selects a node under chap-comments. The activity listens to
 * that node's children: each added child is parsed into a ChapComment, appended to the inner
 * adapter and scrolled into view. Posting writes a new child to the same node, so a sent comment
 * reaches the list through that same listener rather than being added directly. Each row looks up
 * its author's photo separately, and a camera view runs between resume and pause.
 */
package it.ralvavan.chapapp.comments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.wonderkiln.camerakit.CameraView;

import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.firebase.model.ChapComment;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.profile.ProfileActivity;
import it.ralvavan.chapapp.utils.CircleTransform;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChapCommentsActivity extends AppCompatActivity implements ChildEventListener {

    /**
     * Intent extra key under which the caller puts the chap id; onCreate reads it to build the
     * database path.
     */
    public static final String CHAP_ID = "CHAP_ID";
    private String mChapId;
    /**
     * Points at chap-comments/<chap id> and is used both for reading through the child listener
     * and for writing new comments.
     */
    private DatabaseReference mChapCommentsReference;
    private CommentsAdapter mCommentsAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private Toolbar mToolbar;

    private CameraView mCameraView;


    // UI
    private RecyclerView mRecyclerView;
    private EditText mCommentTextInput;
    private ImageButton mSendButton;
    private ProgressBar mProgressBar;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comments);

        // UI
        mToolbar = findViewById(R.id.toolbar);
        mRecyclerView = findViewById(R.id.comments_list);
        mCommentTextInput = findViewById(R.id.comment_text_input);
        mSendButton = findViewById(R.id.send_button);
        mProgressBar = findViewById(R.id.progress_bar);
        mCameraView = findViewById(R.id.camera_view);


        mChapId = getIntent().getStringExtra(CHAP_ID);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setAutoMeasureEnabled(true);

        // Stacks rows from the bottom, so a short list sits next to the input and the newest
        // comment is lowest.
        mLinearLayoutManager.setStackFromEnd(true);

        mCommentsAdapter = new CommentsAdapter();

        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setAdapter(mCommentsAdapter);

        // Attaching the listener replays every existing comment through onChildAdded, then keeps
        // delivering new ones until onDestroy removes it.
        mChapCommentsReference = FirebaseDatabase.getInstance().getReference("/chap-comments/").child(mChapId);
        mChapCommentsReference.addChildEventListener(this);


        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.peiple_list_devider));

        mRecyclerView.addItemDecoration(decoration);

        mSendButton.setOnClickListener(view -> {
            // Empty input is ignored; any non-empty text is sent, even text made only of spaces.
            if (mCommentTextInput.getText().length() > 0) {
                createComment();
            }
        });

    }


    /**
     * Writes one comment under a freshly pushed key and shows the progress bar in place of the
     * send button until the write completes. It needs a signed-in user, because that user's uid is
     * stored as the author.
     */
    void createComment() {

        mSendButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // push() makes a new unique key on the client without a round trip, so the child path is
        // known before the write.
        String commentId = mChapCommentsReference.push().getKey();

        Map<String, Object> commentValues = new HashMap<>();

        // Keys are relative paths such as <id>/<field>, so updateChildren writes all three fields
        // of the new child in one atomic update instead of three separate writes.
        commentValues.put(commentId + "/" + ChapComment.USER_KEY, user.getUid());
        // The server replaces this placeholder with its own time in milliseconds, which getDate
        // later formats.
        commentValues.put(commentId + "/" + ChapComment.CREATION_TIME_KEY, ServerValue.TIMESTAMP);
        commentValues.put(commentId + "/" + ChapComment.TEXT_KEY, mCommentTextInput.getText().toString());

        mChapCommentsReference.updateChildren(commentValues).addOnCompleteListener(task -> {

            if (task.isSuccessful()) {
                // Only a successful write clears the input; on failure the text is kept so the
                // user can send it again.
                mCommentTextInput.setText("");
            } else {
                //Handle error
                Toast.makeText(ChapCommentsActivity.this, getString(R.string.error_adding_comment), Toast.LENGTH_LONG).show();
            }

            // Runs on both outcomes, so the send button always comes back.
            mSendButton.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // A failure to start the camera is only logged, so the comments screen still opens.
        try {
            mCameraView.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        // The camera is stopped before the superclass pause, mirroring the start in onResume.
        mCameraView.stop();

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Returns true for every item, so no selection is passed on to default handling.
        return true;
    }


    @Override
    protected void onDestroy() {

        // Detaches the child listener so that no comment reaches the adapter after the activity is
        // gone.
        mChapCommentsReference.removeEventListener(this);

        super.onDestroy();
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        // Called once for each existing comment on attach and again for each new one, including
        // those this activity sends; this is the only path that fills the list.
        final ChapComment comment = dataSnapshot.getValue(ChapComment.class);
        mCommentsAdapter.addComment(comment);

        // Scrolls to the last row, which is the comment just appended.
        mRecyclerView.scrollToPosition(mCommentsAdapter.getItemCount() - 1);
    }

    /**
     * Edits, removals and moves are not reflected, so the list only grows.
     */
    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {

    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    /**
     * Holds comments in arrival order; rows are bound from this list by position.
     */
    class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentsViewHolder> {


        List<ChapComment> mComments = new ArrayList<>();

        void addComment(ChapComment comment) {
            mComments.add(comment);
            // Notifies only the inserted position so existing rows are not rebound.
            notifyItemInserted(mComments.indexOf(comment));
        }


        @Override
        public CommentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final View rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_chap_comments, parent, false);

            return new CommentsViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(CommentsViewHolder holder, int position) {

            final ChapComment comment = mComments.get(position);

            holder.message.setText(comment.getText());
            holder.timestamp.setText(getDate(comment.getCreationTime()));

            // Tapping the avatar opens ProfileActivity for the comment's author.
            holder.avatar.setOnClickListener(view -> {
                Intent intent = new Intent(ChapCommentsActivity.this, ProfileActivity.class);
                intent.putExtra(ProfileActivity.USER_ID_KEY, comment.getUser());
                ChapCommentsActivity.this.startActivity(intent);
            });

            // Each bind starts its own one-time read of the author's photo URL under users; the
            // avatar is set only when the answer arrives, and only if the row still shows this
            // comment, so a row can show its text before its photo.
            FirebaseDatabase.getInstance().getReference("/users/")
                    .child(comment.getUser())
                    .child(ChapUser.PHOTO_ULR_KEY)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (holder.getLayoutPosition() != position) {
                                return;
                            }
                            Glide.with(getBaseContext())
                                    .load((String) dataSnapshot.getValue())
                                    .centerCrop()
                                    .transform(new CircleTransform(getBaseContext()))
                                    .into(holder.avatar);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

        }


        /**
         * Formats a millisecond timestamp as the day, short month name and four-digit year, then
         * the hour and minute without zero padding, in the default locale and time zone. Returns
         * "error" if formatting throws.
         */
        private String getDate(long timeStamp){

            String result = "error";
            try{
                DateFormat sdf = new SimpleDateFormat("d. MMM yyyy - H:m");
                result = sdf.format(new Date(timeStamp));
            }
            catch(Exception ignored){}
            return result;
        }

        @Override
        public int getItemCount() {
            // mComments is set at declaration, so the count is its size, which is zero when no
            // comment has arrived yet.
            return mComments != null ? mComments.size() : 0;
        }

        /**
         * Holds the avatar, text and time views of one row so that binding avoids repeated
         * lookups.
         */
        class CommentsViewHolder extends RecyclerView.ViewHolder {

            ImageView avatar;
            TextView message;
            TextView timestamp;

            CommentsViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.user_avatar);
                message = itemView.findViewById(R.id.comment_body);
                timestamp = itemView.findViewById(R.id.created_at);
            }
        }
    }
}

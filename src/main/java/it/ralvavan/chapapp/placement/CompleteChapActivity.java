/*
 * Final step in creating a chap: collects the title, the description and a public or private
 * choice. A photo or video is taken from ResourceHolder according to the TYPE extra. Completing
 * with a title either posts a PlaceChapTask on the EventBus and returns to MainActivity (public)
 * or opens InvitePeopleActivity with the type, title and description (private). The private option
 * is enabled only after a single read finds a non-empty Facebook id for the signed-in user.
 */
package it.ralvavan.chapapp.placement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import durdinapps.rxfirebase2.RxFirebaseDatabase;

import it.ralvavan.chapapp.MainActivity;
import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.firebase.model.ChapUser;

import java.io.File;

import mehdi.sakout.fancybuttons.FancyButton;

import org.greenrobot.eventbus.EventBus;

public class CompleteChapActivity extends AppCompatActivity {
    /**
     * Values for the TYPE extra; they decide which media, if any, is read from ResourceHolder.
     */
    public static final int TYPE_TEXT = 22;
    public static final int TYPE_PHOTO = 23;
    public static final int TYPE_VIDEO = 24;
    public static final String TYPE = "TYPE";
    public static final String BITMAP = "BITMAP";
    private Toolbar mToolbar;
    private EditText mTitleInput, mDescriptionInput;
    private int mType;
    private Bitmap mBitmap;
    private File mVideo;
    private FancyButton mCompleteChapButton;
    private ProgressBar mProgressBar;
    private RadioButton mPublicRadioButton, mPrivateRadioButton;
    /**
     * Set only by the radio click listeners and starts true in onCreate, so the chap is public
     * unless the private button is tapped.
     */
    private boolean mIsPublic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_chap);
        mIsPublic = true;
        mToolbar = findViewById(R.id.toolbar);
        mTitleInput = findViewById(R.id.input_title);
        mDescriptionInput = findViewById(R.id.input_description);
        mCompleteChapButton = findViewById(R.id.button_complete_chap);
        mProgressBar = findViewById(R.id.progress_bar);
        mPublicRadioButton = findViewById(R.id.radio_public);
        mPrivateRadioButton = findViewById(R.id.radio_private);
        // A missing extra means a text chap with no media.
        mType = getIntent().getIntExtra(TYPE, TYPE_TEXT);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Media is read once at creation; a text chap leaves both mBitmap and mVideo null.
        if (mType == TYPE_PHOTO)
            mBitmap = ResourceHolder.getImage();
        else if (mType == TYPE_VIDEO) {
            mVideo = ResourceHolder.getFile();
        }
        mPrivateRadioButton.setOnClickListener(v -> mIsPublic = false);
        mPublicRadioButton.setOnClickListener(v -> mIsPublic = true);

        mCompleteChapButton.setOnClickListener(v -> {
            // The title is the only required field; the description may be empty.
            if (TextUtils.isEmpty(mTitleInput.getText())) {
                mTitleInput.setError(getString(R.string.error_no_title));
                return;
            }
            placeChap();
        });

        // Needs a signed-in user, because getCurrentUser returns null when nobody is signed in.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference fbIdRef = FirebaseDatabase.getInstance()
                .getReference("/users/")
                .child(uid)
                .child(ChapUser.FACEBOOK_ID_KEY);

        // Private chaps are only available to users with a linked Facebook id
        RxFirebaseDatabase
                .observeSingleValueEvent(fbIdRef)
                .filter(dataSnapshot -> dataSnapshot.exists())
                .filter(dataSnapshot -> !TextUtils.isEmpty(dataSnapshot.getValue().toString()))
                .subscribe(dataSnapshot -> {
                    // The id is read only once, so an id linked later does not enable the button
                    // on this screen.
                    mPrivateRadioButton.setEnabled(true);

                }, Throwable::printStackTrace);


    }

    void placeChap() {
        mProgressBar.setVisibility(View.GONE);
        // The public path hands the work to whatever receives PlaceChapTask on the EventBus and
        // does not wait for it to finish.
        if (mIsPublic) {
            PlaceChapService.PlaceChapTask task = new PlaceChapService.PlaceChapTask(mType,
                                                                                     mTitleInput.getText().toString(),
                                                                                     mDescriptionInput.getText().toString(),
                                                                                     mBitmap, mVideo, null);

            EventBus.getDefault().post(task);
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings back the MainActivity already in the task and finishes the
            // activities above it, including this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // Only the type, title and description are passed.
            Intent intent = new Intent(this, InvitePeopleActivity.class);
            intent.putExtra(InvitePeopleActivity.CHAP_TYPE_KEY, mType);
            intent.putExtra(InvitePeopleActivity.CHAP_TITLE_KEY, mTitleInput.getText().toString());
            intent.putExtra(InvitePeopleActivity.CHAP_DESCRIPTION_KEY, mDescriptionInput.getText().toString());
            startActivity(intent);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete_chap, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_close:
                // Closing abandons the chap and goes back to MainActivity the same way a public
                // completion does.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case android.R.id.home:
                onBackPressed();

        }
        // Returns true for every item, so unhandled items are consumed as well.
        return true;
    }

}

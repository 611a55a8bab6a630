/*
 * Robolectric tests for ProfileActivity: another user's profile opens read-only, while one's own
 * profile allows validated edits, push settings, invitations and logout. setUp gives Ben an age
 * and gender, then registers Ann, who is the signed-in user. open passes USER_ID_KEY only for a
 * non-null id, so null opens Ann's own profile, and it idles so the database reads land before the
 * assertions.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fr.ganfra.materialspinner.MaterialSpinner;
import it.ralvavan.chapapp.profile.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private FirebaseUser mUser;
    private String mBen;

    @Before
    public void setUp() {
        TestHost.boot();
        mBen = TestHost.register("fb2", "Ben").getUid();
        FirebaseDatabase.getInstance().getReference("/users/").child(mBen).child("age").setValue(31);
        FirebaseDatabase.getInstance().getReference("/users/").child(mBen).child("gender").setValue("Male");
        mUser = TestHost.register("fb1", "Ann");
    }

    private static ProfileActivity open(String userId) {
        Intent intent = new Intent();
        // Without the extra the activity shows the signed-in user's profile.
        if (userId != null) {
            intent.putExtra(ProfileActivity.USER_ID_KEY, userId);
        }
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        TestHost.idle();
        return activity;
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Object mine(String key) {
        return TestHost.read("/users/" + mUser.getUid() + "/" + key);
    }

    @Test
    public void anotherUsersProfileIsReadOnly() {
        ProfileActivity activity = open(mBen);
        assertEquals("Ben", text(activity, R.id.info_username));
        assertEquals("ben@example.com", text(activity, R.id.info_email));
        // Age and gender are shown as their label, a space, then the value.
        assertEquals(activity.getString(R.string.profile_edit_age) + " 31", text(activity, R.id.info_age));
        assertEquals(activity.getString(R.string.profile_edit_gender) + " Male", text(activity, R.id.info_gender));
        // Edit and push settings are hidden on another user's profile.
        assertEquals(View.GONE, activity.findViewById(R.id.button_edit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.push_settings_container).getVisibility());
    }

    @Test
    public void ownProfileEditsAreSavedOnlyWhenValid() {
        ProfileActivity activity = open(null);
        // Opening edit mode fills the fields from the current profile.
        activity.findViewById(R.id.button_edit).performClick();
        TestHost.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_profile_view).getVisibility());
        EditText name = activity.findViewById(R.id.input_username);
        EditText email = activity.findViewById(R.id.input_email);
        assertEquals("Ann", name.getText().toString());
        assertEquals("ann@example.com", email.getText().toString());

        name.setText("");
        // IME_ACTION_DONE submits a field; an empty name gets error_name, and a malformed email
        // such as bad@ gets error_email.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.error_name), name.getError().toString());
        name.setText("Annie");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        email.setText("bad@");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.error_email), email.getError().toString());
        email.setText("annie@example.com");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((MaterialSpinner) activity.findViewById(R.id.input_gender)).setSelection(2);
        ((MaterialSpinner) activity.findViewById(R.id.input_age)).setSelection(19);
        // After idle the stored values are the corrected ones, and the spinner choices map
        // position 2 to Female and position 19 to age 30.
        TestHost.idle();
        assertEquals("Annie", mine("username"));
        assertEquals("annie@example.com", mine("email"));
        assertEquals("Female", mine("gender"));
        assertEquals(30L, mine("age"));
    }

    @Test
    public void pushSettingsShowAndWrite() {
        // pushImages is preset to false and pushVideos left absent; the checkboxes show false and
        // true, so an absent setting is displayed as on.
        FirebaseDatabase.getInstance().getReference("/user-settings/").child(mUser.getUid()).child("pushImages").setValue(false);
        ProfileActivity activity = open(null);
        CheckBox images = activity.findViewById(R.id.checkbox_push_images);
        CheckBox videos = activity.findViewById(R.id.checkbox_push_videos);
        assertEquals(false, images.isChecked());
        assertEquals(true, videos.isChecked());
        // Unchecking videos writes false to /user-settings.
        videos.performClick();
        TestHost.idle();
        assertEquals(false, TestHost.read("/user-settings/" + mUser.getUid() + "/pushVideos"));
    }

    @Test
    public void logoutSignsOutAndInviteOpensTheCode() {
        ProfileActivity activity = open(null);
        activity.findViewById(R.id.button_invite).performClick();
        // Invite opens ActivityGenerateCode.
        assertEquals(ActivityGenerateCode.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logout first shows a MaterialDialog; pressing its positive button signs out, starts
        // LoginActivity and finishes the profile.
        activity.findViewById(R.id.button_logout).performClick();
        TestHost.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingBeforeTheProfileArrivesIsSafe() {
        // The activity is destroyed without ever resuming, and the idle afterwards delivers any
        // pending callbacks to it; the test passes if nothing throws.
        Robolectric.buildActivity(ProfileActivity.class).create().start().destroy();
        TestHost.idle();
    }
}

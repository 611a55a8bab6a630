/*
 * Tests the profile-completion form that a first sign-in leads to. open() signs in on the login
 * screen through the Facebook or Google button and builds CompleteProfileActivity from the intent
 * the login screen returned, so the form starts filled from that account. The tests then fill the
 * form and submit it. They read /users/<uid> and the provider id map (/facebook-user or
 * /google-user) to check what was saved, and check which screen opens next.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import fr.ganfra.materialspinner.MaterialSpinner;

@RunWith(RobolectricTestRunner.class)
public class CompleteProfileTest {

    /**
     * Set only by open(), so each test must call open before it uses profile().
     */
    private FirebaseUser mUser;
    private CompleteProfileActivity mActivity;

    @Before
    public void setUp() {
        TestHost.boot();
    }

    /**
     * A first sign-in on the login screen, which opens the form.
     */
    private void open(int button, String id) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestHost.idle();
        // "Cy" is the account name, which the form is expected to prefill, along with the matching
        // email.
        Intent form = TestHost.signInOnLoginScreen(login, button, id, "Cy");
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        // Building the form from the returned intent hands it the extras the login screen put
        // there.
        mActivity = Robolectric.buildActivity(CompleteProfileActivity.class, form).setup().get();
        TestHost.idle();
    }

    private Map<String, Object> profile() {
        // The saved profile node. The tests treat a missing "gender" key as proof that nothing was
        // saved yet.
        return (Map<String, Object>) TestHost.read("/users/" + mUser.getUid());
    }

    @Test
    public void prefillsTheAccountAndRejectsABadForm() {
        open(R.id.facebookLoginButton, "fb5");
        EditText name = mActivity.findViewById(R.id.input_name);
        EditText email = mActivity.findViewById(R.id.input_email);
        assertEquals("Cy", name.getText().toString());
        assertEquals("cy@example.com", email.getText().toString());

        // A blank name and a malformed email must each raise their own field error.
        name.setText("");
        email.setText("not-an-email");
        mActivity.findViewById(R.id.button_register).performClick();
        TestHost.idle();
        assertEquals(mActivity.getString(R.string.error_name), name.getError().toString());
        assertEquals(mActivity.getString(R.string.error_email), email.getError().toString());
        // No gender was stored, so the rejected form wrote no profile.
        assertNull(profile().get("gender"));
    }

    @Test
    public void registersWithAPickedAvatarAgeAndGender() throws Exception {
        open(R.id.facebookLoginButton, "fb5");
        File picture = new File(mActivity.getCacheDir(), "picked.png");
        // A 400 by 400 red PNG written to the cache dir gives the picked file real bytes to
        // upload.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mActivity.findViewById(R.id.changePictureButton).performClick();
        // The change-picture button starts a chooser for a result, and the test answers it as if
        // the user had picked the file.
        ShadowActivity.IntentForResult chooser = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(mActivity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestHost.idle();
        // The avatar loads asynchronously, so the test waits until the ImageView has a drawable.
        TestHost.idleUntil(() -> ((ImageView) mActivity.findViewById(R.id.avatar)).getDrawable() != null);

        ((MaterialSpinner) mActivity.findViewById(R.id.input_age)).setSelection(14);
        ((MaterialSpinner) mActivity.findViewById(R.id.input_gender)).setSelection(2);
        mActivity.findViewById(R.id.button_register).performClick();
        // Saving finishes asynchronously, and the gender field appearing marks the end of it.
        TestHost.idleUntil(() -> profile().get("gender") != null);

        Map<String, Object> profile = profile();
        assertEquals(25L, profile.get("age"));
        assertEquals("Female", profile.get("gender"));
        // A Facebook sign-in is expected to store login type 0, while the Google test expects 1.
        assertEquals(0L, profile.get("loginType"));
        // The provider's account id is mapped to the app's uid.
        assertEquals(mUser.getUid(), TestHost.read("/facebook-user/fb5"));
        String photo = (String) profile.get("photoURL");
        // The photo URL must name this user's avatar_normal image, and the file it points to must
        // hold the uploaded picture.
        assertTrue(photo, photo.contains("images/" + mUser.getUid() + "/avatar_normal"));
        assertTrue(new File(Uri.parse(photo).getPath()).length() > 0);
        TestHost.idle();
        // After a successful save the next started screen is MainActivity.
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void googleUserWithUnchosenAgeAndGenderSavesThemAsUnknown() {
        open(R.id.googleLoginButton, "g5");
        // The spinners are left untouched, so age is expected as -1 and gender as "unknown".
        mActivity.findViewById(R.id.button_register).performClick();
        TestHost.idleUntil(() -> profile().get("gender") != null);
        assertEquals(-1L, profile().get("age"));
        assertEquals("unknown", profile().get("gender"));
        assertEquals(1L, profile().get("loginType"));
        assertEquals(mUser.getUid(), TestHost.read("/google-user/g5"));
    }

    @Test
    public void aDeniedPermissionLeavesRegisterOpenForAnotherTry() {
        open(R.id.googleLoginButton, "g5");
        // With CAMERA denied, pressing register must re-enable the button instead of finishing the
        // screen.
        shadowOf(TestHost.app()).denyPermissions(android.Manifest.permission.CAMERA);
        mActivity.findViewById(R.id.button_register).performClick();
        TestHost.idleUntil(() -> mActivity.findViewById(R.id.button_register).isEnabled());
        assertFalse(mActivity.isFinishing());
        // Once the permission is granted, the same button completes the flow, finishes the form
        // and starts MainActivity.
        shadowOf(TestHost.app()).grantPermissions(android.Manifest.permission.CAMERA);
        mActivity.findViewById(R.id.button_register).performClick();
        TestHost.idleUntil(() -> mActivity.isFinishing());
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
    }
}

/*
 * Drives LoginActivity through Facebook and Google sign-in under Robolectric and checks what is
 * written to the Firebase database and which screen opens next. setUp boots the host and builds a
 * fresh login screen for each test. Most tests use TestHost.signInOnLoginScreen, which returns the
 * intent of the screen started after sign-in. The failure cases instead click a button and answer
 * the started request directly through answer. A first sign-in leads to CompleteProfileActivity, a
 * returning account to MainActivity, and a cancelled one to an error toast with no signed-in user.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Rebuilt in setUp for every test, so no activity state carries from one test to the next.
     */
    private LoginActivity mActivity;

    @Before
    public void setUp() {
        TestHost.boot();
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestHost.idle();
    }

    /**
     * The host's login screen was started for a result with this action; answer it.
     */
    private void answer(String action, int resultCode, Intent data) {
        // getNextStartedActivityForResult removes the pending request it returns, so two calls to
        // answer reply to two separate requests. If nothing was started it returns null, and the
        // next line then throws NullPointerException.
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // The result is delivered against the matching started intent, so the activity sees it as
        // the reply to its own request.
        shadowOf(mActivity).receiveResult(request.intent, resultCode, data);
        // Idling here lets the work queued by the result run before the caller asserts.
        TestHost.idle();
    }

    @Test
    public void firstFacebookSignInWritesTheUserAndOpensTheProfileForm() {
        Intent form = TestHost.signInOnLoginScreen(mActivity, R.id.facebookLoginButton, "fb42", "Ann");

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Map<String, Object> profile = (Map<String, Object>) TestHost.read("/users/" + user.getUid());
        assertEquals("Ann", profile.get("username"));
        assertEquals("ann@example.com", profile.get("email"));
        assertEquals("file:///photos/fb42.png", profile.get("photoURL"));
        assertEquals("fb42", profile.get("facebookId"));
        // The Firebase database reads whole numbers back as Long, so the counters are compared
        // with 0L rather than 0.
        assertEquals(0L, profile.get("chapsPlaced"));
        assertEquals(0L, profile.get("loginType"));
        // The expected token is built from the uid, which ties it to the account that just signed
        // in.
        assertEquals("id-token-" + user.getUid(), profile.get("currentToken"));
        assertTrue(profile.get("lastLoginTime") instanceof Long);
        assertTrue(profile.get("registrationTime") instanceof Long);
        // A separate record under /facebook-user maps the Facebook id back to the Firebase uid.
        assertEquals(user.getUid(), TestHost.read("/facebook-user/fb42"));
        assertEquals(CompleteProfileActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("fb42", form.getStringExtra(CompleteProfileActivity.FACEBOOK_ID_KEY));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void returningUserKeepsTheProfileAndOpensMain() {
        FirebaseUser user = TestHost.register("fb42", "Ann Lee");
        FirebaseDatabase.getInstance().getReference("/users/" + user.getUid())
                .updateChildren(Map.of("chapsPlaced", 4, "age", 30, "gender", "Male"));
        // Signing out makes the next click a fresh sign-in with the same Facebook id rather than a
        // continued session.
        FirebaseAuth.getInstance().signOut();
        TestHost.idle();

        Intent next = TestHost.signInOnLoginScreen(mActivity, R.id.facebookLoginButton, "fb42", "Ann Lee");
        Map<String, Object> profile = (Map<String, Object>) TestHost.read("/users/" + user.getUid());
        assertEquals(4L, profile.get("chapsPlaced"));
        assertEquals(30L, profile.get("age"));
        assertEquals("Male", profile.get("gender"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void aPermissionGrantedAfterADenialLetsTheNextSignInThrough() {
        // With CAMERA denied, the sign-in does not move on and the activity stays open.
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.CAMERA);
        TestHost.signInOnLoginScreen(mActivity, R.id.facebookLoginButton, "fb42", "Ann");
        assertFalse(mActivity.isFinishing());
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.CAMERA);
        // The second attempt opens MainActivity, not the profile form, so the first attempt had
        // already stored the account despite the denial.
        Intent next = TestHost.signInOnLoginScreen(mActivity, R.id.facebookLoginButton, "fb42", "Ann");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void cancelledFacebookSignInShowsTheError() {
        mActivity.findViewById(R.id.facebookLoginButton).performClick();
        // A cancelled Facebook result carries no data, hence null.
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
        assertEquals(mActivity.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void firstGoogleSignInOpensTheProfileFormWithTheGoogleId() {
        Intent form = TestHost.signInOnLoginScreen(mActivity, R.id.googleLoginButton, "g7", "Bo");

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The first provider entry shows that the credential came from Google.
        assertEquals("google.com", user.getProviderData().get(0).getProviderId());
        Map<String, Object> profile = (Map<String, Object>) TestHost.read("/users/" + user.getUid());
        assertEquals("Bo", profile.get("username"));
        assertEquals("bo@example.com", profile.get("email"));
        // A Google account writes no facebookId, which the database reads back as null.
        assertNull(profile.get("facebookId"));
        assertEquals(CompleteProfileActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("g7", form.getStringExtra(CompleteProfileActivity.GOOGLE_ID_KEY));
        // Only the extra for the provider that was used is set.
        assertFalse(form.hasExtra(CompleteProfileActivity.FACEBOOK_ID_KEY));
    }

    @Test
    public void accountWithoutAPhotoIsSaved() {
        mActivity.findViewById(R.id.googleLoginButton).performClick();
        // The result holds only an id and a name, with no photo extra, and photoURL is then
        // expected to be absent.
        answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g8").putExtra(GoogleSignIn.EXTRA_NAME, "Cy"));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("Cy", TestHost.read("/users/" + user.getUid() + "/username"));
        assertNull(TestHost.read("/users/" + user.getUid() + "/photoURL"));
    }

    @Test
    public void failedGoogleSignInShowsTheError() {
        mActivity.findViewById(R.id.googleLoginButton).performClick();
        answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertEquals(mActivity.getString(R.string.error_google_login), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}

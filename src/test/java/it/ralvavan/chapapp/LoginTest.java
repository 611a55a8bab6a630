package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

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
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(mActivity).receiveResult(request.intent, resultCode, data);
        TestHost.idle();
    }

    @Test
    public void facebookSignInWritesTheUserAndOpensMain() {
        mActivity.findViewById(R.id.facebookLoginButton).performClick();
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ID, "fb42").putExtra(LoginManager.EXTRA_NAME, "Ann Lee")
                .putExtra(LoginManager.EXTRA_EMAIL, "ann@example.com")
                .putExtra(LoginManager.EXTRA_PHOTO_URL, "file:///photos/ann.png"));

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Map<String, Object> profile = (Map<String, Object>) TestHost.read("/users/" + user.getUid());
        assertEquals("Ann Lee", profile.get("username"));
        assertEquals("ann@example.com", profile.get("email"));
        assertEquals("file:///photos/ann.png", profile.get("photoURL"));
        assertEquals("fb42", profile.get("facebookId"));
        assertEquals(0L, profile.get("chapsPlaced"));
        assertEquals(0L, profile.get("loginType"));
        assertTrue(profile.get("lastLoginTime") instanceof Long);
        assertTrue(profile.get("registrationTime") instanceof Long);
        assertEquals(user.getUid(), TestHost.read("/facebook-user/fb42"));
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void cancelledFacebookSignInShowsTheError() {
        mActivity.findViewById(R.id.facebookLoginButton).performClick();
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
        assertEquals(mActivity.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void googleSignInWritesTheUserAndOpensMain() {
        mActivity.findViewById(R.id.googleLoginButton).performClick();
        answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g7").putExtra(GoogleSignIn.EXTRA_NAME, "Bo Kim")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "bo@example.com")
                .putExtra(GoogleSignIn.EXTRA_PHOTO_URL, "file:///photos/bo.png"));

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("google.com", user.getProviderData().get(0).getProviderId());
        Map<String, Object> profile = (Map<String, Object>) TestHost.read("/users/" + user.getUid());
        assertEquals("Bo Kim", profile.get("username"));
        assertEquals("bo@example.com", profile.get("email"));
        assertNull(profile.get("facebookId"));
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void failedGoogleSignInShowsTheError() {
        mActivity.findViewById(R.id.googleLoginButton).performClick();
        answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertEquals(mActivity.getString(R.string.error_google_login), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}

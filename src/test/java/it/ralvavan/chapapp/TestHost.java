package it.ralvavan.chapapp;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookSdkAccess;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

/**
 * Plays the host's part in tests: grants permissions, signs in accounts, runs the main looper.
 */
public final class TestHost {

    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAll() {
        Shadows.shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    public static void idle() {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the main looper until the condition holds, for work that crosses threads.
     */
    public static void idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Signs in the Facebook account the host's login screen would return, and the app's Firebase
     * user with it.
     */
    public static FirebaseUser signIn(String facebookId, String name) {
        AccessToken token = FacebookSdkAccess.signIn(new AccessToken.Account(facebookId, name,
                name.toLowerCase() + "@example.com", "file:///nonexistent/" + facebookId + ".png", "[]"));
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(token.getToken()));
        idle();
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Signs in and saves the profile as the login screen does.
     */
    public static FirebaseUser register(String facebookId, String name) {
        FirebaseUser user = signIn(facebookId, name);
        it.ralvavan.chapapp.firebase.model.ChapUser profile = new it.ralvavan.chapapp.firebase.model.ChapUser();
        profile.setUsername(name);
        profile.setEmail(user.getEmail());
        profile.setFacebookId(facebookId);
        profile.setLastLoginTime(com.google.firebase.database.ServerValue.TIMESTAMP);
        profile.setRegistrationTime(com.google.firebase.database.ServerValue.TIMESTAMP);
        it.ralvavan.chapapp.firebase.FirebaseHelper.saveUserProfile(profile);
        idle();
        return user;
    }

    public static Object read(String path) {
        return com.google.firebase.database.DatabaseReads.read(FirebaseDatabase.getInstance().getReference(path));
    }

    public static Intent nextStarted() {
        return Shadows.shadowOf(app()).getNextStartedActivity();
    }
}

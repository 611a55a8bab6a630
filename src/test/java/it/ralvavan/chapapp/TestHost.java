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

    /**
     * Each test is a new app process: the app's own singletons start afresh, and the user has
     * granted every permission at the prompts.
     */
    public static void boot() {
        try {
            for (Class<?> type : new Class<?>[]{it.ralvavan.chapapp.firebase.geofire.ChapLocationManager.class,
                    it.ralvavan.chapapp.firebase.geofire.DoubleRadiusGeoQuery.class}) {
                java.lang.reflect.Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Shadows.shadowOf(app()).grantPermissions(PERMISSIONS);
        // The device plays any sound it is given.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * The device's location, as the GPS reports it.
     */
    public static void locate(double lat, double lon) {
        android.location.LocationManager manager = (android.location.LocationManager)
                app().getSystemService(android.content.Context.LOCATION_SERVICE);
        // The app asks for a fix at most every second.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        Shadows.shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(manager).simulateLocation(location);
        idle();
    }

    /**
     * A chap placed as PlaceChapService places it: the record and its GeoFire location.
     */
    public static it.ralvavan.chapapp.firebase.model.Chap placeChap(String id, String user, double lat, double lon,
                                                                    boolean video, boolean privateChap) {
        it.ralvavan.chapapp.firebase.model.Chap chap = new it.ralvavan.chapapp.firebase.model.Chap(
                video ? "" : "file:///chaps/" + id + ".jpg", video ? "file:///chaps/" + id + ".mp4" : "",
                "Text of " + id, "Title " + id, user, video ? "file:///chaps/" + id + "-preview.jpg" : "", lat, lon);
        chap.setId(id);
        chap.setPrivateChap(privateChap);
        chap.setCreated(System.currentTimeMillis() - 2 * 3600 * 1000);
        FirebaseDatabase.getInstance().getReference("/chaps-list/").child(id).setValue(chap);
        new com.firebase.geofire.GeoFire(FirebaseDatabase.getInstance().getReference("/chap-placement/"))
                .setLocation(id, new com.firebase.geofire.GeoLocation(lat, lon));
        idle();
        return chap;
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

    /**
     * Taps a sign-in button of the login screen and answers the host's sign-in screen with this
     * account (Facebook and Google answer with the same extras); gives the screen opened next.
     */
    public static Intent signInOnLoginScreen(android.app.Activity login, int button, String id, String name) {
        login.findViewById(button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request =
                Shadows.shadowOf(login).getNextStartedActivityForResult();
        Shadows.shadowOf(login).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(com.facebook.login.LoginManager.EXTRA_ID, id)
                .putExtra(com.facebook.login.LoginManager.EXTRA_NAME, name)
                .putExtra(com.facebook.login.LoginManager.EXTRA_EMAIL, name.toLowerCase() + "@example.com")
                .putExtra(com.facebook.login.LoginManager.EXTRA_PHOTO_URL, "file:///photos/" + id + ".png"));
        idle();
        return nextStarted();
    }

    public static Intent nextStarted() {
        return Shadows.shadowOf(app()).getNextStartedActivity();
    }
}

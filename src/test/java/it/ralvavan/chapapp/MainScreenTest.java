/*
 * Tests MainActivity under Robolectric: the page pager and AR switch, the first-run tutorial, the
 * place-chap button, the GPS dialog and the double-back exit. setUp boots the host, registers a
 * user and turns GPS on. Each test then writes the Realm UserSettings row with settings before
 * start builds the activity, because the tutorial appears or not according to that row. The static
 * helpers are also used by MapTest.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import io.realm.Realm;
import it.ralvavan.chapapp.map.MapFragment;
import it.ralvavan.chapapp.placement.TakePhotoActivity;
import it.ralvavan.chapapp.realm.UserSettings;
import it.ralvavan.chapapp.tutorial.TutorialFragment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The registered user; its database record is read by uid after the activity starts.
     */
    private FirebaseUser mUser;

    @Before
    public void setUp() {
        TestHost.boot();
        mUser = TestHost.register("fb9", "Dee");
        // GPS starts enabled; gpsOffShowsTheDialogThatOpensLocationSettings turns it off before
        // building the activity.
        gps(true);
    }

    static void gps(boolean enabled) {
        LocationManager manager = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is changed; other providers keep the shadow LocationManager's own
        // state.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /**
     * With both the rotation-vector and gyroscope sensors present, the AR switch is enabled and
     * the pager holds two pages. Without them it holds one page, as showsTheMapAndRefreshesTheUser
     * checks.
     */
    static void addArSensors() {
        SensorManager manager = (SensorManager) TestHost.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    /**
     * The settings row that SplashActivity makes on the first start.
     */
    static void settings(boolean tutorialShown) {
        // try-with-resources closes the Realm instance once the transaction is done.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                UserSettings settings = new UserSettings();
                settings.setTutorialShown(tutorialShown);
                r.insertOrUpdate(settings);
            });
        }
    }

    /**
     * setup() runs the activity through create, start and resume. The idle afterwards lets
     * startup's queued work finish before the caller inspects views.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        return activity;
    }

    @Test
    public void showsTheMapAndRefreshesTheUser() {
        settings(true);
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Without the AR sensors, the adapter holds only the map page and the switch is disabled.
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(((MainActivity.PagerAdapter) pager.getAdapter()).getItem(0) instanceof MapFragment);
        assertFalse(activity.findViewById(R.id.ar_switch).isEnabled());
        Map<String, Object> user = (Map<String, Object>) TestHost.read("/users/" + mUser.getUid());
        assertTrue(user.get("lastLoginTime") instanceof Long);
        assertNotNull(user.get("currentToken"));
    }

    @Test
    public void arSwitchFlipsThePagerWhenTheSensorsExist() {
        settings(true);
        addArSensors();
        MainActivity activity = start();
        SwitchCompat arSwitch = activity.findViewById(R.id.ar_switch);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertTrue(arSwitch.isEnabled());
        assertEquals(2, pager.getAdapter().getCount());
        // Checking the switch moves the pager to page 1 and unchecking it returns to page 0, the
        // map.
        arSwitch.setChecked(true);
        TestHost.idle();
        assertEquals(1, pager.getCurrentItem());
        arSwitch.setChecked(false);
        TestHost.idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void tutorialPagesSkipAndStaysHidden() {
        settings(false);
        MainActivity activity = start();
        TutorialFragment tutorial = (TutorialFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_tutorial);
        assertNotNull(tutorial);
        ViewPager pages = activity.findViewById(R.id.tutorialPager);
        // Next and Prev each move the tutorial pager by one page: from 0 to 1, then back to 0.
        activity.findViewById(R.id.buttonNext).performClick();
        TestHost.idle();
        assertEquals(1, pages.getCurrentItem());
        activity.findViewById(R.id.buttonPrev).performClick();
        TestHost.idle();
        assertEquals(0, pages.getCurrentItem());
        // Skip removes the tutorial fragment and sets tutorialShown in the Realm row, so a second
        // start shows no tutorial.
        activity.findViewById(R.id.skipButton).performClick();
        TestHost.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_tutorial));
        try (Realm realm = Realm.getDefaultInstance()) {
            assertTrue(realm.where(UserSettings.class).findFirst().isTutorialShown());
        }
        MainActivity again = start();
        assertNull(again.getSupportFragmentManager().findFragmentById(R.id.fragment_tutorial));
    }

    @Test
    public void tutorialPagesKeepTheirImagesOutOfTheSavedState() {
        settings(false);
        // The controller is kept so that this same activity can save its state and later be
        // recreated.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.idle();
        assertNotNull(((android.widget.ImageView) controller.get().findViewById(R.id.tutorialImage)).getDrawable());
        controller.get().findViewById(R.id.buttonNext).performClick();
        TestHost.idle();
        android.os.Bundle state = new android.os.Bundle();
        controller.saveInstanceState(state);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // Writing the bundle into a Parcel measures its real serialized size. That size must stay
        // below 32 * 1024 = 32768 bytes.
        state.writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() < 32 * 1024);
        // recreate goes through the framework's save-and-restore, so the fragments found
        // afterwards are the restored ones.
        controller.recreate();
        TestHost.idle();
        java.util.List<TutorialFragment> tutorials = new java.util.ArrayList<>();
        for (android.support.v4.app.Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TutorialFragment) tutorials.add((TutorialFragment) fragment);
        }
        // Exactly one TutorialFragment must exist after recreation, and its pager must be back on
        // page 1, where buttonNext left it.
        assertEquals(1, tutorials.size());
        assertEquals(1, ((ViewPager) tutorials.get(0).getView().findViewById(R.id.tutorialPager)).getCurrentItem());
        int pagesShown = 0;
        for (android.support.v4.app.Fragment page : tutorials.get(0).getChildFragmentManager().getFragments()) {
            // Child pages that have no view yet are skipped; each page that is shown must carry a
            // bitmap again after recreation.
            if (page.getView() == null) continue;
            android.widget.ImageView image = page.getView().findViewById(R.id.tutorialImage);
            assertNotNull(((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap());
            pagesShown++;
        }
        // At least one page must have been checked, or the loop above would pass without testing
        // anything.
        assertTrue(pagesShown > 0);
    }

    @Test
    public void tutorialFinishOpensTheCamera() {
        settings(false);
        MainActivity activity = start();
        ViewPager pages = activity.findViewById(R.id.tutorialPager);
        // setCurrentItem jumps straight to page index 4 without the Next button; the finish button
        // is clicked there.
        pages.setCurrentItem(4);
        TestHost.idle();
        activity.findViewById(R.id.finishButton).performClick();
        TestHost.idle();
        assertEquals(TakePhotoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void placeOpensTheCameraOnceADeniedPermissionIsGranted() {
        settings(true);
        MainActivity activity = start();
        // The denial is set on the application shadow, so the click starts nothing; after the
        // grant, the same click opens TakePhotoActivity.
        shadowOf(TestHost.app()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.place_chap_button).performClick();
        TestHost.idle();
        // getNextStartedActivity returns null when nothing was started and removes any intent it
        // returns, so the later check sees only the second click.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(TestHost.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.place_chap_button).performClick();
        TestHost.idle();
        assertEquals(TakePhotoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gpsOffShowsTheDialogThatOpensLocationSettings() {
        settings(true);
        gps(false);
        MainActivity activity = start();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button must start the system location-source settings screen.
        dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        TestHost.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        settings(true);
        MainActivity activity = start();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.tap_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Waiting 2100 ms, just past two seconds, makes the next press count as a first press
        // again, so it shows the toast without finishing. Only the press after it finishes the
        // activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

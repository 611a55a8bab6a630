/*
 * Drives the capture screen through its shutter button, its tabs and its accept screen: a tap
 * takes a photo, holding records a video, and the gallery tab saves a device picture. Accepting
 * starts CompleteChapActivity with a TYPE extra (23 in the photo and gallery tests, 24 in the
 * video test) and leaves the media in ResourceHolder. Other tests cover camera start and stop
 * across lifecycle steps, recreating the screen and switching cameras.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wonderkiln.camerakit.CameraKit;
import com.wonderkiln.camerakit.CameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import it.ralvavan.chapapp.placement.AcceptPhotoFragment;
import it.ralvavan.chapapp.placement.CompleteChapActivity;
import it.ralvavan.chapapp.placement.ResourceHolder;
import it.ralvavan.chapapp.placement.TakePhotoActivity;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest {

    private ActivityController<TakePhotoActivity> mController;
    private TakePhotoActivity mActivity;
    private ViewPager mPager;
    private View mShutter;

    @Before
    public void setUp() throws Exception {
        TestHost.boot();
        TestHost.register("fb1", "Ann");
        // NearbyTest.picture gives a URI, and its path is the one picture the gallery will list.
        File picture = new File(Uri.parse(NearbyTest.picture("gallery1.png")).getPath());
        GalleryProvider.install(picture);
        mController = Robolectric.buildActivity(TakePhotoActivity.class).setup();
        mActivity = mController.get();
        // Moves the main looper clock 400 ms forward, so work posted with a delay during startup
        // has run before each test.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestHost.idle();
        mPager = mActivity.findViewById(R.id.viewpager);
        mShutter = mActivity.findViewById(R.id.button_take_photo);
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at (5, 5) inside the button, with no meta state.
        // Each call sends one event, so a tap needs a down and then an up.
        mShutter.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    private AcceptPhotoFragment accept() {
        return (AcceptPhotoFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_preview);
    }

    private Intent next() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void tapTakesAPhotoToAcceptOrDecline() {
        // The pager opens on the middle item, where a tap takes a photo; the gallery is item 0 and
        // the video item 2.
        assertEquals(1, mPager.getCurrentItem());
        CameraView camera = mActivity.findViewById(R.id.camera_view);
        assertTrue(camera.isStarted());
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // The photo arrives across threads, so the looper runs until the accept screen exists.
        TestHost.idleUntil(() -> accept() != null);
        assertNotNull(((ImageView) accept().getView().findViewById(R.id.image_preview)).getDrawable());

        accept().getView().findViewById(R.id.discard_button).performClick();
        TestHost.idle();
        // Discarding removes the accept screen, leaving the shutter ready for the second shot.
        assertNull(accept());

        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        TestHost.idleUntil(() -> accept() != null);
        accept().getView().findViewById(R.id.accept_button).performClick();
        TestHost.idle();
        Intent complete = next();
        assertEquals(CompleteChapActivity.class.getName(), complete.getComponent().getClassName());
        assertEquals(23, complete.getIntExtra("TYPE", 0));
        // The accepted photo is held in ResourceHolder for the next screen, 640 pixels wide here.
        assertEquals(640, ResourceHolder.getImage().getWidth());
    }

    @Test
    public void leavingWhileThePhotoDecodesKeepsItForTheReturn() {
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // The screen pauses, saves its state and stops before decoding ends. The test passes only
        // if the accept screen still appears within the 10 s that idleUntil allows.
        mController.pause().saveInstanceState(new Bundle()).stop();
        TestHost.idleUntil(() -> accept() != null);
    }

    @Test
    public void pausingRightAfterResumingLeavesTheCameraOff() {
        // Pausing straight after resuming, then letting a second of delayed work run, must not
        // leave the camera started.
        mController.pause().resume().pause();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((CameraView) mActivity.findViewById(R.id.camera_view)).isStarted());
    }

    @Test
    public void holdingRecordsAVideo() {
        touch(MotionEvent.ACTION_DOWN);
        // Held: the video tab comes after 1.5 s.
        TestHost.idleUntil(() -> mPager.getCurrentItem() == 2);
        // The time label starts from zero when recording begins.
        assertEquals("00:00", ((TextView) mActivity.findViewById(R.id.time_label)).getText().toString());
        // The host's animation clock runs the 15 s progress out at once, so the recording ends
        // there as it would after 15 s.
        touch(MotionEvent.ACTION_UP);
        TestHost.idleUntil(() -> accept() != null);
        accept().getView().findViewById(R.id.accept_button).performClick();
        TestHost.idle();
        Intent complete = next();
        assertEquals(24, complete.getIntExtra("TYPE", 0));
        assertTrue(ResourceHolder.getFile().length() > 0);
    }

    @Test
    public void liftOnTheVideoTabWithoutRecordingAsksToHold() {
        ((TabLayout) mActivity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        TestHost.idle();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.timer_container).getVisibility());
        // A lift with no hold before it gives the toast instead of a recording.
        touch(MotionEvent.ACTION_UP);
        assertEquals(mActivity.getString(R.string.toast_hold_button), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryListsTheDevicePicturesAndSavesTheSelectedOne() {
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        // The save item stays hidden on the camera tab and shows on the gallery tab.
        assertFalse(toolbar.getMenu().findItem(R.id.menu_item_save).isVisible());
        ((TabLayout) mActivity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        TestHost.idle();
        // The one picture installed in setup is the gallery's only item.
        assertEquals(1, ((RecyclerView) mActivity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_item_save).isVisible());
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_save);
        Intent complete = next();
        assertEquals(23, complete.getIntExtra("TYPE", 0));
        // The saved gallery picture is 64 pixels wide, unlike the 640 of a captured photo.
        assertEquals(64, ResourceHolder.getImage().getWidth());
    }

    @Test
    public void galleryStillSavesAfterTheScreenIsRecreated() {
        // recreate gives a new activity, so mActivity is replaced and later lookups use the new
        // views.
        mActivity = mController.recreate().get();
        TestHost.idle();
        ((TabLayout) mActivity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        TestHost.idle();
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_save);
        assertEquals(23, next().getIntExtra("TYPE", 0));
    }

    @Test
    public void switchFlipsTheCamera() {
        CameraView camera = mActivity.findViewById(R.id.camera_view);
        mActivity.findViewById(R.id.button_switch_camera).performClick();
        // The camera starts facing back, so the first press turns it to the front and the second
        // turns it back.
        assertEquals(CameraKit.Constants.FACING_FRONT, camera.getFacing());
        mActivity.findViewById(R.id.button_switch_camera).performClick();
        assertEquals(CameraKit.Constants.FACING_BACK, camera.getFacing());
    }
}

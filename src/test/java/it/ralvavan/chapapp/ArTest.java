/*
 * Robolectric tests of the AR overlay in MainActivity. setUp registers two users, enables settings
 * and AR sensors, places two chaps by Ben at equal latitude offsets either side of a fixed point,
 * locates the device there, starts the main screen, flips the AR switch and idles the looper. The
 * tests then draw the overlay into bitmaps and compare them with a blank bitmap or an earlier
 * drawing to tell whether anything is painted or has changed. tap sends synthetic touches.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;
import com.wonderkiln.camerakit.CameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

import it.ralvavan.chapapp.ar.AROverlayView;
import it.ralvavan.chapapp.ar.GWPageIndicator;
import it.ralvavan.chapapp.ar.SwipableItemsFragment;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.preview.MediaChapPreviewFragment;

@RunWith(RobolectricTestRunner.class)
public class ArTest {

    private MainActivity mActivity;
    /**
     * Ben's uid, kept so a test can give him a photo URL later.
     */
    private String mBen;

    @Before
    public void setUp() {
        TestHost.boot();
        // Both chaps below are Ben's; Ann is registered but places nothing here.
        String ben = mBen = TestHost.register("fb2", "Ben").getUid();
        TestHost.register("fb1", "Ann");
        MainScreenTest.settings(true);
        MainScreenTest.addArSensors();
        // The two chaps sit 5 * MapTest.M north and south of the located point, the same latitude
        // distance on each side.
        TestHost.placeChap("c1", ben, MapTest.LAT + 5 * MapTest.M, MapTest.LON, false, false);
        TestHost.placeChap("c2", ben, MapTest.LAT - 5 * MapTest.M, MapTest.LON, false, false);
        TestHost.locate(MapTest.LAT, MapTest.LON);
        mActivity = MainScreenTest.start();
        TestHost.locate(MapTest.LAT, MapTest.LON);
        mActivity.findViewById(R.id.ar_switch).performClick();
        // Advances the main looper clock by one second so work posted or delayed by the switch
        // click runs before the tests start.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.idle();
    }

    /**
     * The view must already be laid out with a nonzero size, or createBitmap throws. Pixel
     * comparison with sameAs then tells whether two renderings match.
     */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Sends a down and then an up at the same point, the up 50 ms after the down, which a view
     * handles as a tap.
     */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void overlayShowsTheBundleAndATapOpensThePreviews() {
        // Once AR is on, the pager is expected at index 1 with the camera started.
        assertEquals(1, ((ViewPager) mActivity.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(((CameraView) mActivity.findViewById(R.id.camera_view)).isStarted());
        AROverlayView overlay = mActivity.findViewById(R.id.ar_overlay);
        Bitmap blank = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        // The overlay differing from a blank bitmap shows that something, the chap bundle, is
        // painted.
        assertFalse(draw(overlay).sameAs(blank));

        // The bundle hangs from the middle of the view until the sensors turn it.
        tap(overlay, overlay.getWidth() / 2f, overlay.getHeight() / 2f + 20);
        // Lets any fragment work started by the tap finish before the checks.
        TestHost.idle();
        SwipableItemsFragment items = (SwipableItemsFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.chap_preview_fragment);
        ViewPager pages = mActivity.findViewById(R.id.itemsViewPager);
        // Two pages, matching the two chaps placed in setUp.
        assertEquals(2, pages.getAdapter().getCount());
        int previews = 0;
        for (Fragment page : items.getChildFragmentManager().getFragments()) {
            previews += page instanceof MediaChapPreviewFragment ? 1 : 0;
        }
        // Only at least one child fragment has to be a media preview; the others may be of other
        // kinds.
        assertTrue(previews >= 1);
        assertTrue(mActivity.findViewById(R.id.indicator) instanceof GWPageIndicator);
        // The AR view is paused under the previews.
        assertTrue(draw(overlay).sameAs(blank));

        // A tap on the text of the shown preview, which takes no clicks itself.
        View text = pages.findViewById(R.id.preview_title);
        // Converts the title's window position into the pager's own coordinates, 2 pixels inside
        // its corner. For example, a title at 40, 300 and a pager at 0, 200 give a tap at 42, 102.
        int[] at = new int[2];
        int[] pagerAt = new int[2];
        text.getLocationInWindow(at);
        pages.getLocationInWindow(pagerAt);
        tap(pages, at[0] - pagerAt[0] + 2, at[1] - pagerAt[1] + 2);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.idle();
        // After the tap the preview fragment is gone and the overlay paints again.
        assertNull(mActivity.getSupportFragmentManager().findFragmentById(R.id.chap_preview_fragment));
        assertFalse(draw(overlay).sameAs(blank));
    }

    @Test
    public void pausingRightAfterResumingLeavesTheCameraOff() {
        // A fresh activity taken through setup, pause, resume, postResume and pause at once,
        // before the looper has run anything.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup()
                .pause().resume().postResume().pause().get();
        // One idle second lets any delayed camera start run; the camera must still be off
        // afterwards.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((CameraView) activity.findViewById(R.id.camera_view)).isStarted());
    }

    private static Chap chapBy(String user) {
        // Empty strings for the media URLs, message, title and preview URL; only the user and the
        // fixed coordinates vary.
        Chap chap = new Chap("", "", "", "", user, "", MapTest.LAT, MapTest.LON);
        // created is a Long in milliseconds, the form a chap has when read back from the database.
        chap.setCreated(System.currentTimeMillis());
        return chap;
    }

    @Test
    public void aNewSingleChapDropsThePreviousCreator() throws Exception {
        AROverlayView overlay = mActivity.findViewById(R.id.ar_overlay);
        // A user id that setUp never registers.
        Chap orphan = chapBy("gone");
        overlay.setChaps(Collections.singletonList(orphan));
        TestHost.idle();
        // Reference drawing of a single chap whose creator has no record.
        Bitmap alone = draw(overlay);
        // Gives Ben a photo URL, so a chap by him draws differently from the orphan.
        FirebaseDatabase.getInstance().getReference("/users/").child(mBen).child("photoURL").setValue(NearbyTest.picture("ben.png"));
        overlay.setChaps(Collections.singletonList(chapBy(mBen)));
        // Waits until the drawing changes, that is, until Ben's data has shown up on the overlay.
        TestHost.idleUntil(() -> !draw(overlay).sameAs(alone));
        overlay.setChaps(Collections.singletonList(orphan));
        TestHost.idle();
        // Switching back to the orphan must reproduce the first drawing exactly, leaving nothing
        // of Ben's chap behind.
        assertTrue(draw(overlay).sameAs(alone));
    }
}

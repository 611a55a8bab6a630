/*
 * Tests DoubleRadiusGeoQuery, which keeps two chap maps around the device: an inner one for chaps
 * close by and an all one for the wider area, each read from an observable. setUp registers the
 * author account with a generated photo, then the signed-in user, places the device at LAT, LON
 * and takes the query instance. Tests place chaps and move the device with TestHost.locate. They
 * then check which map holds each chap, which notifications were posted and the user's per-chap
 * mark under /user-chap-notifications.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import it.ralvavan.chapapp.firebase.geofire.DoubleRadiusGeoQuery;
import it.ralvavan.chapapp.firebase.model.Chap;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    static final double LAT = MapTest.LAT;
    static final double LON = MapTest.LON;
    static final double M = MapTest.M;

    private FirebaseUser mUser;
    /**
     * uid of the author account, whose photoURL is set to a local PNG made by picture.
     */
    private String mBen;
    private DoubleRadiusGeoQuery mQuery;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        TestHost.boot();
        FirebaseUser ben = TestHost.register("fb2", "Ben");
        mBen = ben.getUid();
        FirebaseDatabase.getInstance().getReference("/users/").child(mBen).child("photoURL").setValue(picture("ben.png"));
        mUser = TestHost.register("fb1", "Ann");
        mNotifications = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.locate(LAT, LON);
        mQuery = DoubleRadiusGeoQuery.getInstance();
        TestHost.idle();
    }

    /**
     * Writes a 64×64 solid blue PNG into the app's cache directory and returns its file URI, a
     * photo URL that loads from disk.
     */
    static String picture(String name) throws Exception {
        File file = new File(TestHost.app().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    private Map<String, Chap> inner() {
        // getValue can be null before the query has produced anything;
        // bigQueryMovesOnlyAfterTwoKilometres allows for this with the all map.
        return mQuery.getInnerChapsObservable().getValue();
    }

    private Map<String, Chap> all() {
        return mQuery.getAllChapsObservable().getValue();
    }

    /**
     * true once a notification was sent for that chap, and null once the mark is cleared.
     */
    private Object mark(String chapId) {
        return TestHost.read("/user-chap-notifications/" + mUser.getUid() + "/" + chapId);
    }

    @Test
    public void bigQueryMovesOnlyAfterTwoKilometres() {
        // The chap is 10500 m north. After a 1000 m move it is 9500 m away and still absent; after
        // 2100 m it is 8400 m away and present.
        TestHost.placeChap("x", mBen, LAT + 10500 * M, LON, false, false);
        assertTrue(all() == null || !all().containsKey("x"));
        TestHost.locate(LAT + 1000 * M, LON);
        TestHost.idle();
        assertTrue(all() == null || !all().containsKey("x"));
        TestHost.locate(LAT + 2100 * M, LON);
        TestHost.idle();
        assertTrue(all().containsKey("x"));
    }

    @Test
    public void chapWithin25MetresNotifiesOnceUntilLeft() {
        // The chap is 60 m north and the device 50 m north, so 10 m apart; idleUntil waits until a
        // notification is posted.
        TestHost.placeChap("near", mBen, LAT + 60 * M, LON, false, false);
        TestHost.locate(LAT + 50 * M, LON);

        TestHost.idleUntil(() -> !shadowOf(mNotifications).getAllNotifications().isEmpty());
        assertTrue(inner().containsKey("near"));
        assertEquals(true, mark("near"));
        Notification notification = shadowOf(mNotifications).getAllNotifications().get(0);
        FrameLayout parent = new FrameLayout(TestHost.app());
        // The notification uses custom RemoteViews, so applying contentView into a throwaway
        // parent is how its message text is read.
        TextView message = notification.contentView.apply(TestHost.app(), parent).findViewById(R.id.message);
        assertEquals("Ben " + TestHost.app().getString(R.string.notification_chap_text), message.getText().toString());

        mNotifications.cancelAll();
        // At 52 m the chap is 8 m away and still marked, so no new notification follows the
        // cancelAll.
        TestHost.locate(LAT + 52 * M, LON);
        TestHost.idle();
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());

        // At 200 m the chap is 140 m away, which takes it out of the inner map and clears its
        // mark.
        TestHost.locate(LAT + 200 * M, LON);
        TestHost.idle();
        assertFalse(inner().containsKey("near"));
        assertNull(mark("near"));

        // At 55 m it is 5 m away again, so a new notification and mark follow.
        TestHost.locate(LAT + 55 * M, LON);
        TestHost.idleUntil(() -> !shadowOf(mNotifications).getAllNotifications().isEmpty());
        assertEquals(true, mark("near"));
    }

    @Test
    public void ownAndPushExcludedChapsDoNotNotify() {
        // pushVideos false stops notifications for video chaps, and the user's own chap posts none
        // either, yet both are still in the inner map.
        FirebaseDatabase.getInstance().getReference("/user-settings/").child(mUser.getUid()).child("pushVideos").setValue(false);
        TestHost.placeChap("mine", mUser.getUid(), LAT + 5 * M, LON, false, false);
        TestHost.placeChap("video", mBen, LAT - 5 * M, LON, true, false);
        TestHost.locate(LAT + 1 * M, LON);
        TestHost.idle();
        assertTrue(inner().containsKey("mine"));
        assertTrue(inner().containsKey("video"));
        assertNull(mark("mine"));
        assertNull(mark("video"));
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
    }

    @Test
    public void chapsTheShowSettingsExcludeAreInNeitherList() {
        // showImageChaps false keeps image chaps out of both maps, not just out of the
        // notifications.
        FirebaseDatabase.getInstance().getReference("/user-settings/").child(mUser.getUid()).child("showImageChaps").setValue(false);
        TestHost.placeChap("image", mBen, LAT + 5 * M, LON, false, false);
        // The user's own chap starts no notification that could land in a later test.
        TestHost.placeChap("video", mUser.getUid(), LAT - 5 * M, LON, true, false);
        TestHost.locate(LAT + 1 * M, LON);
        TestHost.idle();
        assertFalse(inner().containsKey("image"));
        assertFalse(all().containsKey("image"));
        assertTrue(inner().containsKey("video"));
        assertTrue(all().containsKey("video"));
    }

    @Test
    public void chapOfAnAuthorWithoutAProfileNotifiesNothing() {
        // "gone" has no /users record; the chap is still listed, but no notification is posted.
        TestHost.placeChap("orphan", "gone", LAT + 5 * M, LON, false, false);
        TestHost.locate(LAT + 1 * M, LON);
        TestHost.idle();
        assertTrue(inner().containsKey("orphan"));
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
    }
}

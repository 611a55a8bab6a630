/*
 * Robolectric tests for placing chaps: CompleteChapActivity collects the title and description,
 * PlaceChapService uploads the media and writes the chap, and the database and notifications are
 * checked afterwards. setUp signs in Ann, sets her location and starts MainActivity, then builds
 * the PlaceChapService instance it asked for, because Robolectric records started services instead
 * of creating them. Media goes in through ResourceHolder before the activity is built, the upload
 * finishes in the background, and tests wait with TestHost.idleUntil for /user-chaps to be written
 * before reading the result.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import it.ralvavan.chapapp.placement.CompleteChapActivity;
import it.ralvavan.chapapp.placement.InvitePeopleActivity;
import it.ralvavan.chapapp.placement.PlaceChapService;
import it.ralvavan.chapapp.placement.ResourceHolder;

@RunWith(RobolectricTestRunner.class)
public class PlaceChapTest {

    private FirebaseUser mUser;

    @Before
    public void setUp() {
        TestHost.boot();
        mUser = TestHost.register("fb1", "Ann");
        MainScreenTest.settings(true);
        // The placed chap's lat is later expected to equal MapTest.LAT, so placements take this
        // location.
        TestHost.locate(MapTest.LAT, MapTest.LON);
        startMainAndItsService();
    }

    /**
     * MainActivity starts PlaceChapService; the host creates it.
     */
    static void startMainAndItsService() {
        MainActivity main = MainScreenTest.start();
        // getNextStartedService returns the intent MainActivity passed to startService; it must
        // name PlaceChapService.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(PlaceChapService.class.getName(), service.getComponent().getClassName());
        // create() runs the service's onCreate with that intent attached; onStartCommand is not
        // invoked by this call.
        Robolectric.buildService(PlaceChapService.class, service).create();
    }

    static CompleteChapActivity complete(int type, String title) {
        // setup() drives create, start, resume and visible, and the idle lets the activity's
        // startup reads finish before the fields are filled; the fixed description is what later
        // asserts find in message and in the invitation extras.
        CompleteChapActivity activity = Robolectric.buildActivity(CompleteChapActivity.class,
                new Intent().putExtra(CompleteChapActivity.TYPE, type)).setup().get();
        TestHost.idle();
        ((EditText) activity.findViewById(R.id.input_title)).setText(title);
        ((EditText) activity.findViewById(R.id.input_description)).setText("Seen from the hill");
        return activity;
    }

    private Map<String, Object> placed() {
        // Takes the first key of the user's chap index, so it names the chap only when exactly one
        // has been placed; callers wait until the index exists, since a null read would fail here.
        Map<String, Object> chaps = (Map<String, Object>) TestHost.read("/user-chaps/" + mUser.getUid());
        String id = chaps.keySet().iterator().next();
        return (Map<String, Object>) TestHost.read("/chaps-list/" + id);
    }

    @Test
    public void publicPhotoChapIsUploadedAndPlaced() {
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // A solid green 320 by 240 bitmap gives the upload non-empty image data.
        picture.eraseColor(Color.GREEN);
        ResourceHolder.setImage(picture);
        CompleteChapActivity activity = complete(CompleteChapActivity.TYPE_PHOTO, "");
        // With an empty title the click sets error_no_title on the title field.
        activity.findViewById(R.id.button_complete_chap).performClick();
        assertEquals(activity.getString(R.string.error_no_title),
                ((EditText) activity.findViewById(R.id.input_title)).getError().toString());

        ((EditText) activity.findViewById(R.id.input_title)).setText("Sunset");
        activity.findViewById(R.id.button_complete_chap).performClick();
        // After a valid click the activity returns to MainActivity with CLEAR_TOP while the upload
        // goes on, so the wait below is for the index write.
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        TestHost.idleUntil(() -> TestHost.read("/user-chaps/" + mUser.getUid()) != null);

        Map<String, Object> chap = placed();
        String id = (String) chap.get("id");
        assertEquals("Sunset", chap.get("title"));
        assertEquals("Seen from the hill", chap.get("message"));
        assertEquals(mUser.getUid(), chap.get("user"));
        // Nothing selected the private option, so the chap is public.
        assertEquals(false, chap.get("privateChap"));
        assertEquals(MapTest.LAT, ((Number) chap.get("lat")).doubleValue(), 1e-9);
        assertEquals(PlaceChapService.TWO_WEEKS, chap.get("duration"));
        // created is a Long, so the server timestamp was resolved on write.
        assertTrue(chap.get("created") instanceof Long);
        // imageURL is a file URI whose path points at the stored upload, which must hold data.
        assertTrue(new File(Uri.parse((String) chap.get("imageURL")).getPath()).length() > 0);
        // The placement node carries a g field, the geohash GeoFire stores with each location.
        assertNotNull(((Map) TestHost.read("/chap-placement/" + id)).get("g"));
        // The author's chapsPlaced counter goes from absent to 1.
        assertEquals(1L, TestHost.read("/users/" + mUser.getUid() + "/chapsPlaced"));
        NotificationManager notifications = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification at index 0 must carry the upload-complete text.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(TestHost.app().getString(R.string.chap_upload_complete_description),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void videoChapUploadsItsPreviewAndVideo() throws Exception {
        File video = new File(TestHost.app().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Eight bytes make a real file with a known length, which the uploaded video must
            // match exactly.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // The clip's frame and size are registered with the shadow retriever before the activity
        // reads them.
        ResourceHolder.setVideo(frameOf(video));
        CompleteChapActivity activity = complete(CompleteChapActivity.TYPE_VIDEO, "Clip");
        activity.findViewById(R.id.button_complete_chap).performClick();
        TestHost.idleUntil(() -> TestHost.read("/user-chaps/" + mUser.getUid()) != null);
        Map<String, Object> chap = placed();
        assertEquals(video.length(), new File(Uri.parse((String) chap.get("videoURL")).getPath()).length());
        assertTrue(new File(Uri.parse((String) chap.get("videoPreviewURL")).getPath()).length() > 0);
    }

    /**
     * The device's media framework reads the clip's first frame.
     */
    static File frameOf(File video) {
        Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // Registers a 160 by 120 frame at time 0 for this path; the width and height entries match
        // that bitmap, and the duration is zero.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 0, frame);
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        // The same file is returned so callers can wrap it inline.
        return video;
    }

    @Test
    public void aFailedUploadShowsTheError() {
        // lost.mp4 is never written: its frame is registered but the file is missing, so the
        // upload fails.
        ResourceHolder.setVideo(frameOf(new File(TestHost.app().getCacheDir(), "lost.mp4")));
        complete(CompleteChapActivity.TYPE_VIDEO, "Clip").findViewById(R.id.button_complete_chap).performClick();
        NotificationManager notifications = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for any notification, then checks the first one carries the error text and that no
        // chap index was written.
        TestHost.idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(TestHost.app().getString(R.string.chap_upload_error), shadowOf(notifications).getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(TestHost.read("/user-chaps/" + mUser.getUid()));
    }

    @Test
    public void textAndTwoPhotoChapsPlacedAtOnceAreAllWritten() {
        // One shared bitmap serves both photo chaps, and all three activities are filled before
        // any click so the three placements overlap.
        ResourceHolder.setImage(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        CompleteChapActivity text = complete(CompleteChapActivity.TYPE_TEXT, "Note");
        CompleteChapActivity one = complete(CompleteChapActivity.TYPE_PHOTO, "One");
        CompleteChapActivity two = complete(CompleteChapActivity.TYPE_PHOTO, "Two");
        text.findViewById(R.id.button_complete_chap).performClick();
        one.findViewById(R.id.button_complete_chap).performClick();
        two.findViewById(R.id.button_complete_chap).performClick();
        // The wait is the only check: it ends once /user-chaps holds three entries, showing that
        // none of the overlapping writes replaced another.
        TestHost.idleUntil(() -> TestHost.read("/user-chaps/" + mUser.getUid()) != null
                && ((Map<?, ?>) TestHost.read("/user-chaps/" + mUser.getUid())).size() == 3);
    }

    @Test
    public void privateNeedsAFacebookIdAndOpensTheInvitations() {
        CompleteChapActivity activity = complete(CompleteChapActivity.TYPE_PHOTO, "Secret");
        // For Ann the private option starts enabled.
        assertTrue(activity.findViewById(R.id.radio_private).isEnabled());
        activity.findViewById(R.id.radio_private).performClick();
        // With private chosen, completing opens InvitePeopleActivity carrying the type, title and
        // description as extras.
        activity.findViewById(R.id.button_complete_chap).performClick();
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(InvitePeopleActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals(CompleteChapActivity.TYPE_PHOTO, invite.getIntExtra(InvitePeopleActivity.CHAP_TYPE_KEY, 0));
        assertEquals("Secret", invite.getStringExtra(InvitePeopleActivity.CHAP_TITLE_KEY));
        assertEquals("Seen from the hill", invite.getStringExtra(InvitePeopleActivity.CHAP_DESCRIPTION_KEY));

        // Gus becomes the current user and his facebookId is then removed from /users; idling lets
        // the removal land before a fresh activity reads his profile.
        TestHost.register("fb7", "Gus");
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("/users/")
                .child(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid()).child("facebookId").removeValue();
        TestHost.idle();
        // Without a facebookId the private option is disabled.
        assertFalse(complete(CompleteChapActivity.TYPE_PHOTO, "x").findViewById(R.id.radio_private).isEnabled());
    }
}

/*
 * Feeds data messages to the push messaging service and checks the single notification it posts:
 * its title and text, and the screen and extra its tap opens. Comment messages lead to the chap's
 * comments by chapId, and like and private chap messages lead to the sender's profile by actionId.
 * A message with no type still gets a notification, but its content intent is null.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import it.ralvavan.chapapp.comments.ChapCommentsActivity;
import it.ralvavan.chapapp.firebase.ChapFirebaseMessagingService;
import it.ralvavan.chapapp.profile.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private ChapFirebaseMessagingService mService;

    @Before
    public void setUp() {
        // Clears the app's singletons and grants every permission, so each test starts as a fresh
        // process.
        TestHost.boot();
        mService = Robolectric.buildService(ChapFirebaseMessagingService.class).create().get();
    }

    /**
     * Delivers a push message as the push service does and returns the notification shown.
     */
    private Notification push(String... data) {
        Map<String, String> payload = new HashMap<>();
        // Arguments are key, value pairs: ("type", "comment", "chapId", "c1") gives {type=comment,
        // chapId=c1}. An odd count throws on the missing value, and no arguments give an empty
        // map.
        for (int i = 0; i < data.length; i += 2) {
            payload.put(data[i], data[i + 1]);
        }
        mService.onMessageReceived(new RemoteMessage(payload, "Ben", "liked your chap"));
        NotificationManager manager = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 0 with no tag. A later push under that id
        // replaces it, and null comes back if the service used another id.
        return shadowOf(manager).getNotification(0);
    }

    private static Intent target(Notification notification) {
        // This is the intent wrapped by the notification's PendingIntent, which a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachCommentMessageOpensItsChapsComments() {
        Notification notification = push("type", "comment", "chapId", "c1");
        assertEquals("Ben", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("liked your chap", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ChapCommentsActivity.class.getName(), target(notification).getComponent().getClassName());
        assertEquals("c1", target(notification).getStringExtra(ChapCommentsActivity.CHAP_ID));
        // A second comment push must carry its own chapId, not the first one's.
        assertEquals("c2", target(push("type", "comment", "chapId", "c2")).getStringExtra(ChapCommentsActivity.CHAP_ID));
    }

    @Test
    public void eachLikeAndPrivateChapMessageOpensItsSendersProfile() {
        for (String user : new String[]{"u2", "u3"}) {
            for (String type : new String[]{"like", "privateChap"}) {
                Intent profile = target(push("type", type, "actionId", user));
                assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
                assertEquals(user, profile.getStringExtra(ProfileActivity.USER_ID_KEY));
            }
        }
    }

    @Test
    public void messageWithoutTypeOpensNothing() {
        // push() must still find a notification here, or reading contentIntent throws.
        assertNull(push().contentIntent);
    }
}

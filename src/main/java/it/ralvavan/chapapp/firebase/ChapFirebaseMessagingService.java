/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification whose title and
 * body come from the message's notification payload. When the data payload carries a type,
 * resolveNotificationIntent maps it to an activity that opens on tap. It also passes the chap id
 * or action id from the same payload to that activity. Every notification is posted with the same
 * id, so a new message replaces the one already shown.
 */
package it.ralvavan.chapapp.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.comments.ChapCommentsActivity;
import it.ralvavan.chapapp.profile.ProfileActivity;

public class ChapFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Key and value strings that the sender must use in the message's data payload for a tap to
     * open anything.
     */
    public static final String CHAP_NOTIFICATION_TYPE = "type";
    public static final String CHAP_NOTIFICATION_TYPE_COMMENT = "comment";
    public static final String CHAP_NOTIFICATION_TYPE_LIKE = "like";
    public static final String CHAP_NOTIFICATION_TYPE_PRIVATE_CHAP = "privateChap";

    public static final String CHAP_NOTIFICATION_CHAP_ID = "chapId";
    public static final String CHAP_NOTIFICATION_ACTION_ID = "actionId";

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        String type = remoteMessage.getData().get(CHAP_NOTIFICATION_TYPE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        // setDefaults is called twice, and the later call replaces the earlier one, so the
        // notification ends up with sound and lights only.
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher_circle)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        if (!TextUtils.isEmpty(type)) {
            String chapId = remoteMessage.getData().get(CHAP_NOTIFICATION_CHAP_ID);
            String userId = remoteMessage.getData().get(CHAP_NOTIFICATION_ACTION_ID);

            Intent intent = resolveNotificationIntent(getApplicationContext(), type, chapId, userId);

            // The resolver returns a non-null intent whenever type is non-empty. That intent may
            // still have no target class when the needed id is empty or the type is unrecognised.
            if (intent != null) {
                // Request code 0 hands back any existing PendingIntent for an equal intent;
                // FLAG_UPDATE_CURRENT gives it this message's extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
            }
        }

        // Fixed id 0 makes each message overwrite the previous notification instead of stacking.
        notificationManager.notify(0, builder.build());
    }

    /**
     * Maps a notification type to an activity intent. For example, "like" with actionId "u1" gives
     * ProfileActivity with USER_ID_KEY "u1". "comment" with an empty chapId gives a bare Intent
     * with no component, and an empty type gives null.
     */
    public static Intent resolveNotificationIntent(Context applicationContext, String type, String chapId, String actionId) {
        Intent intent = null;
        if (!TextUtils.isEmpty(type)) {
            intent = new Intent();

            switch (type) {
                case CHAP_NOTIFICATION_TYPE_COMMENT:
                    if (!TextUtils.isEmpty(chapId)) {
                        intent.setClass(applicationContext, ChapCommentsActivity.class);
                        intent.putExtra(ChapCommentsActivity.CHAP_ID, chapId);
                    }
                    break;
                case CHAP_NOTIFICATION_TYPE_LIKE:
                // Likes and private chaps share one branch: both open the profile of the user
                // named by actionId.
                case CHAP_NOTIFICATION_TYPE_PRIVATE_CHAP:
                    if (!TextUtils.isEmpty(actionId)) {
                        intent.setClass(applicationContext, ProfileActivity.class);
                        intent.putExtra(ProfileActivity.USER_ID_KEY, actionId);
                    }
                    break;
            }
        }
        return intent;
    }
}

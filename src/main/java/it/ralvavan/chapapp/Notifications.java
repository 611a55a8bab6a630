/*
 * Builds the notification for a nearby chap. It reads the chap author's user node once, loads that
 * user's photo with Glide as a bitmap, and fills a custom RemoteViews layout with the username, a
 * fixed text and the resized avatar. The notification is posted only from the image callback,
 * always under the same id, so a newer nearby-chap notification replaces the earlier one.
 */
package it.ralvavan.chapapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.utils.BitmapUtils;
import it.ralvavan.chapapp.utils.Size;

public class Notifications {

    /**
     * Fixed ids: notify with an id already on screen updates that notification instead of adding
     * one. Only the chap id is used here.
     */
    private static final int NOTIFICATION_ID_CHAP = 237;
    private static final int NOTIFICATION_ID_LIKE = 238;
    private static final int NOTIFICATION_ID_COMMENT = 239;

    public static void showNearbyChapNotification(final Chap chap, final Context context) {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Created before the asynchronous reads and filled in from their callbacks.
        final RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.remote_notification);
        FirebaseDatabase.getInstance()
                .getReference("/users/")
                .child(chap.getUser())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // getValue returns null when the user node is missing: nothing is shown.
                        ChapUser chapUser = dataSnapshot.getValue(ChapUser.class);
                        if (chapUser == null) {
                            return;
                        }

                        contentView.setTextViewText(R.id.message, chapUser.getUsername() + " " + context.getString(R.string.notification_chap_text));

                        // The notification is built only inside onResourceReady, so nothing is
                        // posted unless the photo loads.
                        Glide.with(context)
                                .load(chapUser.getPhotoURL())
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    @RequiresApi(api = Build.VERSION_CODES.M)
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                                        // The avatar is scaled to 36 by 36, with each side
                                        // converted by Size.getPx.
                                        Bitmap bitmap = BitmapUtils.resizeBitmap(resource, Size.getPx(context, 36), Size.getPx(context, 36));

                                        contentView.setImageViewBitmap(R.id.avatar, bitmap);

                                        NotificationCompat.Builder builder =
                                                new NotificationCompat.Builder(context)
                                                        .setPriority(Notification.PRIORITY_MAX)
                                                        .setSmallIcon(R.mipmap.ic_launcher_circle)
                                                        .setContent(contentView);

                                        Notification notification = builder.build();
                                        // Auto-cancel removes the notification when it is tapped;
                                        // the default vibration and sound are added to its
                                        // defaults.
                                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                                        notification.defaults |= Notification.DEFAULT_SOUND;

                                        notificationManager.notify(NOTIFICATION_ID_CHAP, notification);
                                    }
                                });
                    }

                    // A cancelled read shows nothing.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }
}

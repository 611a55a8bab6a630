/*
 * Receives PlaceChapTask events on the default EventBus and places each chap in Firebase: media
 * goes to Storage first, then GeoFire writes the coordinates under /chap-placement/, then one
 * multi-path update writes the chap, its owner link and any member links. Each task's index in
 * mPlaceChapTasks doubles as its notification id, so progress, completion and error notices for
 * one task replace each other. Any failed step ends in placementFailed, which flags the task and
 * shows an error notice.
 */
package it.ralvavan.chapapp.placement;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.firebase.geofire.ChapLocationManager;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlaceChapService extends Service {

    /**
     * These type codes must match the values InvitePeopleActivity sends. Photo and video upload
     * their media first; a text chap is written at once.
     */
    public static final int  TYPE_TEXT     = 22;
    public static final int  TYPE_PHOTO    = 23;
    public static final int  TYPE_VIDEO    = 24;
    /**
     * Value set as the chap duration, in milliseconds: 1000 × 60 = 60,000 per minute, × 60 =
     * 3,600,000 per hour, × 24 = 86,400,000 per day, × 7 = 604,800,000, × 2 = 1,209,600,000, which
     * still fits in an int before widening to long.
     */
    public static final long TWO_WEEKS     = 1000 * 60 /** sec **/ * 60 /** min **/ * 24 /** hour **/ * 7 /** days **/ * 2 /** weeks **/;

    /**
     * Tasks still in progress; an entry leaves only when its chap write succeeds, so failed tasks
     * stay listed.
     */
    private List<PlaceChapTask> mPlaceChapTasks;
    private NotificationManager mNotifyManager;
    private FirebaseDatabase    mFirebaseDatabase;
    private GeoFire             mGeoFire;
    private DatabaseReference   mChapListReference;
    private StorageReference    mStorageReference;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here is what lets both subscriber methods receive posts; onDestroy undoes it
        // so the bus does not hold a dead service.
        EventBus.getDefault().register(this);
        mPlaceChapTasks    = new ArrayList<>();
        mNotifyManager     = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mFirebaseDatabase  = FirebaseDatabase.getInstance();
        mGeoFire           = new GeoFire(mFirebaseDatabase.getReference("/chap-placement/"));
        mChapListReference = mFirebaseDatabase.getReference("/chaps-list/");
        mStorageReference  = FirebaseStorage.getInstance().getReference();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onPlaceChapMessage(PlaceChapTask message) {
        mPlaceChapTasks.add(message);
        // Uses the last value the location observable holds; if it is null, placeChap fails inside
        // its try block and the user sees the error notice.
        Location location = ChapLocationManager.getInstance().getLocationObservable().getValue();
        // indexOf returns the first match, so the same task object posted twice shares one
        // notification id.
        placeChap(message, mPlaceChapTasks.indexOf(message), location);
    }

    @Subscribe
    public void onCancelPlacementMessage(CancelChapTask message) {
        // getId is an int, so List.remove(int) drops the entry at that position; uploads already
        // started keep running.
        mPlaceChapTasks.remove(message.getId());
    }

    /**
     * Returning null makes the service unbindable, so it is used only by starting it.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A fresh random UUID on each call gives every upload its own object name under the user's
     * folder.
     */
    String getPhotoPath(FirebaseUser user){
        return "/images/" + user.getUid() + "/" + UUID.randomUUID().toString() + ".jpg";
    }

    String getPreviewPath(FirebaseUser user){
        return "/images/" + user.getUid() + "/" + UUID.randomUUID().toString() + ".jpg";
    }

    String getVideoPath(FirebaseUser user){
        return "/videos/" + user.getUid() + "/" + UUID.randomUUID().toString() + ".mp4";
    }

    UploadTask getVideoUploadTask(FirebaseUser user, File video){
        return mStorageReference.child(getVideoPath(user)).putFile(Uri.fromFile(video));
    }

    UploadTask getVideoPreviewUploadTask(FirebaseUser user, File video){
        // The mini-size thumbnail of the local video is encoded to bytes and uploaded as the
        // preview image.
        Bitmap previewImage = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        return mStorageReference.child(getPreviewPath(user)).putBytes(BitmapUtils.getBytes(previewImage));
    }

    /**
     * Builds the Chap from the task and the current location, then branches on type: video uploads
     * its preview and then the file, photo uploads the bitmap, and text goes straight to
     * uploadChap. A type matching none of the three writes nothing and shows no notice. Exceptions
     * thrown before the async steps begin, such as from a null user or location, are reported as a
     * failure.
     */
    void placeChap(PlaceChapTask uploadChapTask, int id, Location location){
        try {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            Chap chap = new Chap("", "", uploadChapTask.getDescription(), uploadChapTask.getTitle(), user.getUid(), "", location.getLatitude(), location.getLongitude());
            // A non-null member list, even an empty one, makes the chap private; null makes it
            // public.
            if(uploadChapTask.getUserIds() != null){
                chap.setPrivateChap(true);
            } else {
                chap.setPrivateChap(false);
            }
            // Maps bytes to the notification bar: 300 of 1,200 bytes shows a quarter filled, and
            // once the transferred count reaches the total, notifyProgress switches to the
            // completion text and sound.
            OnProgressListener<UploadTask.TaskSnapshot> progressUpdater = taskSnapshot -> notifyProgress(uploadChapTask.getTitle(), id, (int)taskSnapshot.getBytesTransferred(), (int)taskSnapshot.getTotalByteCount(), false);
            if(uploadChapTask.getType() == TYPE_VIDEO){
                // The preview upload has no progress listener, so the bar moves only while the
                // video file uploads; a failed preview skips the video upload.
                getVideoPreviewUploadTask(user, uploadChapTask.getVideo()).addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        placementFailed(uploadChapTask, id);
                        return;
                    }
                    String previewUrl = task.getResult().getDownloadUrl().toString();
                    chap.setVideoPreviewURL(previewUrl);
                    getVideoUploadTask(user, uploadChapTask.getVideo()).addOnProgressListener(progressUpdater).addOnCompleteListener(videoTask -> {
                        if (!videoTask.isSuccessful()) {
                            placementFailed(uploadChapTask, id);
                            return;
                        }
                        String videoUrl = videoTask.getResult().getDownloadUrl().toString();
                        chap.setVideoURL(videoUrl);
                        uploadChap(user,chap,uploadChapTask, id);
                    });
                });
            } else if(uploadChapTask.getType() == TYPE_PHOTO){
                // The image URL is set only after the upload succeeds, so uploadChap never
                // receives a photo chap without it.
                mStorageReference.child(getPhotoPath(user)).putBytes(BitmapUtils.getBytes(uploadChapTask.getImage())).addOnProgressListener(progressUpdater).addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        placementFailed(uploadChapTask, id);
                        return;
                    }
                    String photoUrl = task.getResult().getDownloadUrl().toString();
                    chap.setImageURL(photoUrl);
                    uploadChap(user,chap,uploadChapTask, id);
                });
            } else if(uploadChapTask.getType() == TYPE_TEXT){
                uploadChap(user,chap,uploadChapTask, id);
            }
        } catch (Exception ex){
            ex.printStackTrace();
            placementFailed(uploadChapTask, id);
        }
    }

    void uploadChap(FirebaseUser user, Chap chap, PlaceChapTask uploadChapTask, int id){
        try {
            // push generates a unique key locally; the same key names the GeoFire entry and every
            // path of the chap.
            String chapId = mChapListReference.push().getKey();
            // The location is written first; if the later chap write fails, it is removed again so
            // no location points at a missing chap.
            mGeoFire.setLocation(chapId, new GeoLocation(chap.getLat(), chap.getLon()), (key, error) -> {
                if (error == null) {
                    getChapCreationTask(chapId, user, chap, uploadChapTask.getUserIds()).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // Success only drops the task; any completion notice came earlier from
                            // the upload progress listener.
                            mPlaceChapTasks.remove(uploadChapTask);
                        } else {
                            mGeoFire.removeLocation(chapId);
                            placementFailed(uploadChapTask, id);
                        }
                    });
                } else {
                    Log.d("geofire-error", error.getMessage() + " " + error.getDetails());
                    placementFailed(uploadChapTask, id);
                }
            });
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Flags the task and replaces its notification with the error text and an empty bar.
     */
    void placementFailed(PlaceChapTask uploadChapTask, int id){
        uploadChapTask.setError(true);
        notifyProgress(uploadChapTask.getTitle(), id, 0, 0, true);
    }

    /**
     * Posting with the same id replaces the task's previous notice. An error wins over progress;
     * otherwise progress at or above max, such as 1,200 of 1,200 bytes or the 0 of 0 case, shows
     * completion with the default notification sound, and anything less shows a determinate bar.
     */
    void notifyProgress(String writeChapTitle, int id, int progress, int max, boolean error){
        NotificationCompat.Builder progressNotification = new NotificationCompat.Builder(PlaceChapService.this);
        progressNotification.setContentTitle(writeChapTitle)
                .setContentText(getResources().getString(R.string.chap_upload_description))
                .setSmallIcon(R.mipmap.ic_launcher_circle);
        progressNotification.setProgress(max, progress, false);
        if (error) {
            progressNotification.setContentText(getResources().getString(R.string.chap_upload_error))
                    .setProgress(0, 0, false);
        } else if (progress >= max){
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            progressNotification.setContentText(getResources().getString(R.string.chap_upload_complete_description))
                    .setProgress(0, 0, false);
            progressNotification.setSound(sound);
        }
        mNotifyManager.notify(id, progressNotification.build());
    }

    /**
     * Sets the chap's id, server timestamp, two-week duration and zero delay before building the
     * write. The placed-chaps counter is bumped by a separate read and then a write outside the
     * returned task, so its outcome does not affect success.
     */
    Task<Void> getChapCreationTask(String id, FirebaseUser user, Chap chap, List<String> userIds){
        chap.setId(id);
        chap.setCreated(ServerValue.TIMESTAMP);
        chap.setCompany(false);
        chap.setDuration(TWO_WEEKS);
        chap.setDelay(0L);
        mFirebaseDatabase.getReference().child("/users/").child(user.getUid()).child(ChapUser.CHAPS_PLACED_KEY).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Counting starts at 1 for this chap: with no stored value it writes 1, and with a
                // stored 4 it writes 5.
                long placedChapsCount = 1;
                if(dataSnapshot.exists()){
                    placedChapsCount += (Long) dataSnapshot.getValue();
                }
                mFirebaseDatabase.getReference().child("/users/").child(user.getUid()).child(ChapUser.CHAPS_PLACED_KEY).setValue(placedChapsCount);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // updateChildren applies all these paths in one atomic write, so the chap, its
        // /user-chaps/ link and its /chap-members/ entries appear together or not at all.
        Map<String, Object> values = new HashMap<>();
        values.put("/chaps-list/" + id, chap);
        values.put("/user-chaps/" + user.getUid() + "/" + id, true);
        if(userIds != null){
            for(String userId : userIds){
                values.put("/chap-members/" + id + "/" + userId, true);
            }
        }
        return mFirebaseDatabase.getReference().updateChildren(values);
    }

    /**
     * Event posted by InvitePeopleActivity; carries everything placeChap needs, and
     * placementFailed sets its error flag.
     */
    public static class PlaceChapTask{

        private boolean   mError = false;
        private int       mType;
        private String    mTitle;
        private String    mDescription;
        private Bitmap    mImage;

        public List<String> getUserIds() {
            return mUsersIds;
        }

        private List<String> mUsersIds;

        public void setError(boolean error) {
            this.mError = error;
        }

        public boolean isError() {
            return mError;
        }

        private File mVideo;

        public PlaceChapTask(int type, String title, String description, Bitmap image, File video, List<String> userIds) {
            this.mType        = type;
            this.mTitle       = title;
            this.mDescription = description;
            this.mImage       = image;
            this.mVideo       = video;
            this.mUsersIds    = userIds;
        }

        public int getType() {
            return mType;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getDescription() {
            return mDescription;
        }

        public Bitmap getImage() {
            return mImage;
        }

        public File getVideo() {
            return mVideo;
        }
    }

    /**
     * Event carrying the position to drop from mPlaceChapTasks.
     */
    public static class CancelChapTask{

        private int mTaskId;

        public CancelChapTask(int taskId) {
            this.mTaskId = taskId;
        }

        public int getId() {
            return mTaskId;
        }
    }
}

/*
 * Static Firebase helpers for the signed-in user. They cover path constants for the Realtime
 * Database layout, avatar upload to Storage, profile and settings reads and writes, and chap
 * lookup. Most methods read FirebaseAuth's current user and call getUid on it, so they expect a
 * user to be signed in. showldProcessChap chains two asynchronous reads, first the chap and then
 * the settings, and passes both through shouldShowChap. Results return through the listener
 * interfaces declared at the end.
 */
package it.ralvavan.chapapp.firebase;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.firebase.model.ChapUserSettings;
import it.ralvavan.chapapp.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class FirebaseHelper {

    /**
     * Keys start and end with a slash so an id can be appended to form a path for multi-path
     * updates, for example USERS_KEY plus a uid gives "/users/" followed by the uid.
     */
    public static final String USERS_KEY = "/users/";
    public static final String CHAPS_KEY = "/chaps-list/";
    public static final String PlACEMENT_KEY = "/chap-placement/";
    public static final String USER_CHAPS_KEY = "/user-chaps/";
    public static final String CHAP_MEMBERS_KEY = "/chap-members/";
    public static final String USER_FACEBOOK_KEY = "/facebook-user/";
    public static final String USER_GOOGLE_KEY = "/google-user/";
    public static final String CHAP_COMMENTS_KEY = "/chap-comments/";
    public static final String CHAP_USER_COMMENTS_KEY = "/chap-user-comments/";
    public static final String CHAP_USER_SHARES_KEY = "/chap-user-shares/";
    public static final String CHAP_USER_LIKES_KEY = "/chap-user-likes/";
    public static final String CHAP_USER_CLICKS_KEY = "/chap-user-clicks/";
    public static final String CHAPS_METADATA = "/chaps-metadata/";
    public static final String REPORTED_CHAPS = "/user-reported-chaps/";
    public static final String REPORTED_USERS = "/reported-users/";
    public static final String PERSONAL_BLOCKED_USERS = "/personal-blocked-users/";
    public static final String USER_INVITES_KEY = "/user-invites/";
    public static final String USER_REFERAL = "/user-referal/";
    public static final String USER_INVITES_NUMBER_KEY = "/number/";
    public static final String USER_CODES = "/user-codes/";
    public static final String USER_CHAP_NOTIFICATIONS = "/user-chap-notifications/";
    public static final String USER_SETTINGS_KEY = "/user-settings/";

    /**
     * Resizes and JPEG-encodes the bitmap in the AsyncTask background step, then starts the
     * Storage upload from onPostExecute. The listener may be null; otherwise it gets the download
     * URL on success or failed() on any upload error.
     */
    public static void uploadAvatar(final Bitmap bitmap, final OnAvatarUploadCompleteListener listener) {
        final StorageReference storageReference = FirebaseStorage.getInstance().getReference();
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        AsyncTask<Bitmap, Void, byte[]> asyncTask = new AsyncTask<Bitmap, Void, byte[]>() {

            @Override
            protected byte[] doInBackground(Bitmap... params) {
                Bitmap scaledBitmapNormal = BitmapUtils.resizeBitmap(params[0], 340, 340);
                return getByteArray(scaledBitmapNormal);
            }

            @Override
            protected void onPostExecute(byte[] bitmapBytes) {
                super.onPostExecute(bitmapBytes);
                // Fixed per-user path, so each upload overwrites the previous avatar.
                StorageReference avatarRef = storageReference.child("images/" + user.getUid() + "/avatar_normal");
                UploadTask uploadTask = avatarRef.putBytes(bitmapBytes);

                uploadTask.addOnCompleteListener(task -> {
                    if (listener != null) {
                        if (task.isSuccessful()) {
                            listener.success(task.getResult().getDownloadUrl().toString());
                        } else {
                            listener.failed();
                        }
                    }
                });


            }
        };

        asyncTask.execute(bitmap);
    }

    /**
     * Encodes at JPEG quality 100 and holds the whole encoded image in memory.
     */
    static byte[] getByteArray(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Reads the chap once. The listener gets the chap when the node exists and null when the read
     * is cancelled. When the node does not exist, the listener is not called at all.
     */
    public static void getChap(String id, final OnChapFetchedListener listener) {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(CHAPS_KEY);
        databaseReference.child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (listener != null && dataSnapshot.exists()) {
                    Chap chap = dataSnapshot.getValue(Chap.class);
                    listener.accept(chap);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (listener != null) {
                    listener.accept(null);
                }
            }
        });
    }

    /**
     * updateChildren touches only these two fields, leaving the rest of the user node intact; the
     * login time is filled in by the server, not the device clock.
     */
    public static void refreshUserServerValues() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(USERS_KEY).child(user.getUid());
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        HashMap<String, Object> values = new HashMap<>();
        values.put(ChapUser.LAST_LOGIN_TIME_KEY, ServerValue.TIMESTAMP);
        values.put(ChapUser.CURRENT_TOKEN_KEY, refreshedToken);
        databaseReference.updateChildren(values);
    }


    /**
     * Always answers a non-null listener: with the stored settings, or with a default
     * ChapUserSettings when none are stored or the read is cancelled.
     */
    public static void getSettings(final OnSettingsFetchedListener listener) {
        FirebaseDatabase.getInstance().getReference(USER_SETTINGS_KEY).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (listener != null) {
                    if (dataSnapshot.exists()) {
                        listener.accept(dataSnapshot.getValue(ChapUserSettings.class));
                    } else {
                        listener.accept(new ChapUserSettings());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (listener != null) {
                    listener.accept(new ChapUserSettings());
                }
            }
        });
    }

    /**
     * The listener gets the chap and the verdict from shouldShowChap; a cancelled chap read gives
     * (false, null). Because getChap skips its listener for a missing chap, this listener is never
     * called in that case.
     */
    public static void showldProcessChap(String chapId, final OnChapProcessRequestListener listener) {
        getChap(chapId, chap -> {
            if (chap != null) {
                // Settings are fetched only after the chap arrives, so the two reads run one after
                // the other.
                getSettings(settings -> listener.accept(shouldShowChap(settings, chap), chap));
            } else {
                listener.accept(false, null);
            }
        });
    }

    /**
     * Checks run in order and the first disabled category hides the chap. A chap with both image
     * and video URLs is hidden if either media type is turned off. The company flag puts every
     * chap under exactly one of the last two checks.
     */
    static boolean shouldShowChap(ChapUserSettings settings, Chap chap) {
        if (!settings.getShowImageChaps() && !TextUtils.isEmpty(chap.getImageURL())) {
            return false;
        } else if (!settings.getShowVideoChaps() && !TextUtils.isEmpty(chap.getVideoURL())) {
            return false;
        } else if (!settings.getShowCompanyChaps() && chap.getCompany()) {
            return false;
        } else if (!settings.getShowPersonalChaps() && !chap.getCompany()) {
            return false;
        }
        return true;
    }


    /**
     * The caller's listener receives the raw snapshot of this user's node, read once.
     */
    public static void getUserProfile(ValueEventListener listener) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseDatabase.getInstance().getReference().child(USERS_KEY).child(user.getUid()).addListenerForSingleValueEvent(listener);
    }

    /**
     * Writes the profile and a provider-id to uid index in one multi-path update; the returned
     * Task lets callers wait for it.
     */
    public static Task<Void> saveUserProfile(ChapUser chapUser) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Missing photo falls back to the auth provider's photo URL, when it has one.
        if (chapUser.getPhotoURL() == null && user.getPhotoUrl() != null) {
            chapUser.setPhotoURL(user.getPhotoUrl().toString());
        }
        Map<String, Object> map = new HashMap<>();
        map.put(USERS_KEY + user.getUid(), chapUser);
        // A Facebook id takes precedence; only without one is the Google index written.
        if (!TextUtils.isEmpty(chapUser.getFacebookId())) {
            map.put(USER_FACEBOOK_KEY + chapUser.getFacebookId(), user.getUid());

        } else {
            map.put(USER_GOOGLE_KEY + chapUser.getGoogleId(), user.getUid());

        }
        return FirebaseDatabase.getInstance().getReference().updateChildren(map);
    }

    public interface OnAvatarUploadCompleteListener {
        void success(String url);

        void failed();
    }

    public interface OnChapFetchedListener {
        void accept(Chap chap);
    }

    public interface OnSettingsFetchedListener {
        void accept(ChapUserSettings settings);
    }
    /**
     * shouldProcess false with a null chap signals a cancelled chap read rather than a filtered
     * chap.
     */
    public interface OnChapProcessRequestListener {
        void accept(boolean shouldProcess, Chap chap);
    }
}

/*
 * On launch, makes sure Realm holds a UserSettings record, then asks for camera, location, storage
 * and audio permissions. When all four answers have arrived, it either shows a dialog that leads
 * to the app settings or goes on to login. Without a signed-in Firebase user it opens
 * LoginActivity. Otherwise, after one read of the user's database node, it opens MainActivity and
 * may stack an activity from the notification intent on top of it.
 */
package it.ralvavan.chapapp;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.internal.functions.Functions;
import io.realm.Realm;

import it.ralvavan.chapapp.firebase.ChapFirebaseMessagingService;
import it.ralvavan.chapapp.permission.PermissionDialog;
import it.ralvavan.chapapp.realm.UserSettings;

public class SplashActivity extends AppCompatActivity {

    /**
     * Starts true and is ANDed with each permission result, so it stays true only if every
     * requested permission was granted; one denial out of the four makes it false for the
     * completion callback.
     */
    private boolean permissionsGranted = true;
    private RxPermissions mRxPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mRxPermissions = new RxPermissions(this); // where this is an Activity instance

        // try-with-resources closes the Realm instance even if the query or the transaction
        // throws.
        try (Realm realm = Realm.getDefaultInstance()) {
            // first(null) returns null instead of throwing when there are no rows, so one default
            // UserSettings row is inserted on first launch and later launches leave the existing
            // row alone.
            UserSettings settings = realm.where(UserSettings.class).findAll().first(null);
            if (settings == null) {
                realm.executeTransaction(r -> r.insertOrUpdate(new UserSettings()));
            }
        }

        mRxPermissions.requestEach(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO)
                .subscribe(permission -> { // emits one Permission object per requested permission
                    permissionsGranted = permissionsGranted && permission.granted;
                    // A rationale is shown only for a denied permission whose rationale flag is
                    // set; a denial without that flag is handled only by the settings dialog at
                    // completion.
                    if (!permission.granted && permission.shouldShowRequestPermissionRationale) {
                        ChapApplication.consumePermissionRationale(permission, this);
                    }
                }, Functions.ON_ERROR_MISSING, () -> {
                    if (permissionsGranted) {
                        login();
                    } else {
                        // The dialog's button opens this app's system settings page; the splash is
                        // not finished here.
                        PermissionDialog.show(this,
                                getString(R.string.permission_generic), (dialog, which) ->
                                        ChapApplication.openApplicationSettings(this));
                    }
                });
    }

    void login() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
        final DatabaseReference database = FirebaseDatabase.getInstance().getReference();
        if (firebaseUser == null) {
            presentLoginActivity();
        } else {
            // Reads /users/<uid> once; the snapshot's contents are never checked, so MainActivity
            // opens whether or not the node exists, as long as the read returns.
            final DatabaseReference userDatabase = database.child("/users/").child(firebaseUser.getUid());
            userDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    presentMainActivity();
                }

                // On a cancelled read no activity is started and the splash is not finished.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    void presentEnterCodeActivity() {
        finish();
    }

    void presentLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // finish() takes the splash off the back stack, so Back from login does not return here.
        finish();
    }

    void presentMainActivity() {
        String type = getIntent().getStringExtra(ChapFirebaseMessagingService.CHAP_NOTIFICATION_TYPE);
        String chapId = getIntent().getStringExtra(ChapFirebaseMessagingService.CHAP_NOTIFICATION_CHAP_ID);
        String actionId = getIntent().getStringExtra(ChapFirebaseMessagingService.CHAP_NOTIFICATION_ACTION_ID);
        // Passes the notification extras from the intent that started the splash; if they are
        // absent the extras are null and resolution may yield no target.
        Intent target = ChapFirebaseMessagingService.resolveNotificationIntent(this, type, chapId, actionId);
        Intent intent = new Intent(this, MainActivity.class);
        if (target != null) {
            // MainActivity is pushed first and the target is pushed with its parent stack on top,
            // so Back from the target ends in the main screen; without a target only MainActivity
            // opens, and the splash finishes in both cases.
            TaskStackBuilder.create(this)
                    .addNextIntent(intent)
                    .addNextIntentWithParentStack(target)
                    .startActivities();
        } else {
            startActivity(intent);
        }
        finish();
    }
}

/*
 * Application subclass that, on creation, records itself as a static singleton and sets Realm's
 * default configuration for the app. It also lazily builds one HttpProxyCacheServer, kept on the
 * application object and handed out through getProxy. Static helpers open this app's system
 * settings page and show a permission explanation dialog that leads there. A logging routine
 * prints digests of the package's signing signatures.
 */
package it.ralvavan.chapapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import com.danikula.videocache.HttpProxyCacheServer;
import com.tbruyelle.rxpermissions2.Permission;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import it.ralvavan.chapapp.permission.PermissionDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.CAPTURE_VIDEO_OUTPUT;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;


/**
 * Application superclass to get an instance of itself from everywhere
 */
public class ChapApplication extends MultiDexApplication {

    /**
     * Assigned in onCreate, so getInstance returns null until the application object has been
     * created.
     */
    private static ChapApplication instance;


    /**
     * Null until the first getProxy call, which creates it and keeps it for reuse.
     */
    private HttpProxyCacheServer proxy;

    public static ChapApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set instance
        instance = this;

        // Realm.init must run before the configuration below is built and set as the default.
        Realm.init(this);

        // When the stored schema no longer matches the model classes, the Realm file is deleted
        // and recreated rather than migrated, so local data is lost.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(config);

    }

    public static HttpProxyCacheServer getProxy(Context context) {
        ChapApplication app = (ChapApplication) context.getApplicationContext();
        // Fails with ClassCastException unless the application is a ChapApplication; the first
        // call stores the new proxy, so later calls return that same instance.
        return app.proxy == null ? (app.proxy = app.newProxy()) : app.proxy;
    }

    @NonNull
    private HttpProxyCacheServer newProxy() {
        return new HttpProxyCacheServer(this);
    }


    static void openApplicationSettings(AppCompatActivity activity) {
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        appSettingsIntent.setData(uri);
        activity.startActivity(appSettingsIntent);
    }


    static void consumePermissionRationale(Permission permission, AppCompatActivity activity) {
        // Every dialog shown below uses this listener, so its button opens the app settings page.
        DialogInterface.OnClickListener listener = (dialog, which) -> ChapApplication.openApplicationSettings(activity);

        // Related permissions share one message, and a permission not listed here shows no dialog
        // at all.
        switch (permission.name) {
            case ACCESS_FINE_LOCATION:
            case ACCESS_COARSE_LOCATION: {
                PermissionDialog.show(activity
                        , activity.getString(R.string.permission_ask_for_location)
                        , listener
                );
                break;
            }

            case CAMERA: {
                PermissionDialog.show(activity, activity.getString(R.string.permission_ask_for_camera), listener);
                break;
            }

            case READ_EXTERNAL_STORAGE:
            case WRITE_EXTERNAL_STORAGE: {
                PermissionDialog.show(activity, activity.getString(R.string.permission_ask_for_storage_read), listener);
                break;
            }

            case RECORD_AUDIO:
            case CAPTURE_VIDEO_OUTPUT: {
                PermissionDialog.show(activity, activity.getString(R.string.permission_ask_for_audio_recording), listener);
                break;
            }
        }
    }


    // Logs a Base64 SHA hash of each of the app's signing signatures
    public void printHashKey(Context pContext) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A fresh digest per signature; the "SHA" name selects SHA-1 in standard Java
                // providers.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                byte[] digest = md.digest();
                // Flags 0 is Base64.DEFAULT, which ends the encoded output with a line terminator.
                String hashKey = new String(Base64.encode(digest, 0));
                // Signum 1 reads the digest as positive; leading zeros are dropped, so a digest
                // starting 0x0A prints as "a...".
                Log.i("Chap", "printHashKey() Hash Key: " + new BigInteger(1, digest).toString(16));
                Log.i("Chap", "printHashKey() Hash Key 64: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            // Both handlers log alike; any failure ends the loop, so later signatures are not
            // printed.
            Log.e("Chap", "printHashKey()", e);
        } catch (Exception e) {
            Log.e("Chap", "printHashKey()", e);
        }
    }

}

/*
 * Launches SplashActivity with different intents and checks where it sends the user. It opens the
 * login screen when signed out and the main screen when signed in. When the intent carries push
 * extras, it opens the notification's screen together with the main screen. When a permission is
 * refused, it shows a dialog that leads to settings. Each test calls boot itself, as there is no
 * setup method.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import it.ralvavan.chapapp.comments.ChapCommentsActivity;
import it.ralvavan.chapapp.profile.ProfileActivity;
import it.ralvavan.chapapp.realm.UserSettings;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * setup() runs create, start and resume, and idling then runs the work those steps posted.
     */
    private static SplashActivity launch(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        TestHost.idle();
        return splash;
    }

    @Test
    public void signedOutStartMakesSettingsAndOpensLogin() {
        TestHost.boot();
        SplashActivity splash = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        // The splash closes itself once it has sent the user on.
        assertTrue(splash.isFinishing());
        // A second start must find the UserSettings row made by the first rather than add one, so
        // the count stays at 1.
        launch(new Intent(Intent.ACTION_MAIN));
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(1, realm.where(UserSettings.class).findAll().size());
        }
    }

    @Test
    public void signedInStartOpensMain() {
        TestHost.boot();
        TestHost.signIn("fb1", "Ann");
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void notificationExtrasPutTheirScreenAboveMain() {
        TestHost.boot();
        TestHost.signIn("fb1", "Ann");
        launch(new Intent(Intent.ACTION_MAIN).putExtra("type", "comment").putExtra("chapId", "c1"));
        // The comments screen is the first intent recorded and the main screen the second.
        Intent comments = TestHost.nextStarted();
        assertEquals(ChapCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        assertEquals("c1", comments.getStringExtra("CHAP_ID"));

        launch(new Intent(Intent.ACTION_MAIN).putExtra("type", "like").putExtra("actionId", "u2"));
        Intent profile = TestHost.nextStarted();
        // Drops the main screen intent of this pair, so no intent from this launch is left queued.
        TestHost.nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u2", profile.getStringExtra(ProfileActivity.USER_ID_KEY));
    }

    @Test
    public void refusedPermissionShowsDialogThatOpensSettings() {
        TestHost.boot();
        // Revokes one of the permissions that boot granted.
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SplashActivity splash = launch(new Intent(Intent.ACTION_MAIN));
        // With a permission refused, the splash stays open behind its dialog.
        assertFalse(splash.isFinishing());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        Intent settings = TestHost.nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:it.ralvavan.chapapp", settings.getDataString());
    }
}

package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import it.ralvavan.chapapp.realm.UserSettings;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutStartOpensLogin() {
        TestHost.grantAll();
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        TestHost.idle();
        Intent next = TestHost.nextStarted();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(1, realm.where(UserSettings.class).findAll().size());
        }
    }
}

/*
 * Hosts the profile screen. It takes a user id from the launching intent, falls back to the
 * signed-in Firebase user's uid, and adds an EditProfileFragment for that id to the profile
 * container. The toolbar's up arrow behaves as back.
 */
package it.ralvavan.chapapp.profile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.firebase.auth.FirebaseAuth;

import it.ralvavan.chapapp.R;

/**
 * Shows the profile of the user named by USER_ID_KEY, or of the signed-in user without it.
 */
public class ProfileActivity extends AppCompatActivity {

    public static final String USER_ID_KEY = "USER_ID_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String userId = getIntent().getStringExtra(USER_ID_KEY);
        if (userId == null) {
            // Requires a signed-in user, since getCurrentUser is null otherwise.
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.profile_container, EditProfileFragment.newInstance(userId))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so none reaches the default handling, even when it is not
        // home.
        return true;
    }
}

package it.ralvavan.chapapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.tbruyelle.rxpermissions2.RxPermissions;

import durdinapps.rxfirebase2.RxFirebaseDatabase;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;

import it.ralvavan.chapapp.firebase.FirebaseHelper;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.login.FacebookLoginManager;
import it.ralvavan.chapapp.login.GoogleLoginManager;
import it.ralvavan.chapapp.login.LoginManager;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Login screen; the next screen opens only once Firebase reports a signed-in user, a new user's
 * profile write completes, and every requested permission is granted: the profile form for a new
 * user, the main screen for a returning one.
 */
public class LoginActivity extends AppCompatActivity {

    @BindView(R.id.googleLoginButton)
    FancyButton mGoogleLoginButton;

    @BindView(R.id.facebookLoginButton)
    FancyButton mFacebookLoginButton;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    private LoginManager mLoginManager;

    private CompositeDisposable mDisposable;
    private RxPermissions mRxPermissions;

    /**
     * Set to true before each permission request and ANDed with each of its results.
     */
    private boolean loginPermissions = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        mRxPermissions = new RxPermissions(this);

        mAuth = FirebaseAuth.getInstance();
        mDisposable = new CompositeDisposable();

        mFacebookLoginButton.setOnClickListener((v) -> {
            loginWithFacebook();
        });
        mGoogleLoginButton.setOnClickListener((v) -> {
            loginWithGoogle();
        });

        // Fires on every auth state change while registered between onStart and onStop, including
        // right after registration, so an already signed-in user goes straight to the profile
        // check.
        mAuthListener = firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // User is signed in
                final DatabaseReference userDatabase = FirebaseDatabase.getInstance().getReference().child("/users/").child(user.getUid());
                // Each sign-in event adds one more subscription to mDisposable; they are disposed
                // with the activity.
                final Disposable d = RxFirebaseDatabase.observeSingleValueEvent(userDatabase).subscribe(dataSnapshot -> {
                    // A returning user keeps the stored profile; only a new user's is written.
                    final boolean userExists = dataSnapshot.exists();

                    final ChapUser chapUser = new ChapUser();
                    chapUser.setChapsPlaced(0);
                    chapUser.setCompany(false);
                    // The token arrives asynchronously; a new profile is saved once it is known
                    // (without it when it can't be had).
                    final Task<Void> token = user.getIdToken(false).continueWith(t -> {
                        if (t.isSuccessful()) {
                            chapUser.setCurrentToken(t.getResult().getToken());
                        }
                        return null;
                    });
                    chapUser.setEmail(user.getEmail());

                    // Only a Facebook provider entry sets an id; a Google-only user keeps the
                    // default value. The profile form gets the provider's id.
                    final Intent profileIntent = new Intent(this, CompleteProfileActivity.class);
                    for (UserInfo profile : user.getProviderData()) {
                        // Id of the provider (ex: google.com)
                        if ("facebook.com".equals(profile.getProviderId())) {
                            chapUser.setFacebookId(profile.getUid());
                            profileIntent.putExtra(CompleteProfileActivity.FACEBOOK_ID_KEY, profile.getUid());
                        } else if ("google.com".equals(profile.getProviderId())) {
                            profileIntent.putExtra(CompleteProfileActivity.GOOGLE_ID_KEY, profile.getUid());
                        }
                    }
                    chapUser.setGender(null);
                    chapUser.setGoogleId(null);
                    // Server timestamp placeholders are resolved by Firebase when written, so both
                    // times reflect the server clock, not the device.
                    chapUser.setLastLoginTime(ServerValue.TIMESTAMP);
                    chapUser.setLoginType(ChapUser.LOGIN_TYPE_FACEBOOK);
                    chapUser.setPhotoURL(user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : null);
                    chapUser.setRegistrationTime(ServerValue.TIMESTAMP);
                    chapUser.setUsername(user.getDisplayName());

                    // Permissions are asked only after the save finishes, successfully or not.
                    (userExists ? Tasks.<Void>forResult(null) : token.continueWithTask(t -> FirebaseHelper.saveUserProfile(chapUser))).addOnCompleteListener(task -> {
                        loginPermissions = true;
                        mRxPermissions
                                .requestEach(
                                        android.Manifest.permission.CAMERA,
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                        android.Manifest.permission.ACCESS_FINE_LOCATION
                                ).subscribe(permission -> {
                            // Denying any one of the three permissions blocks the move to the next
                            // screen.
                            loginPermissions &= permission.granted;
                            if (permission.shouldShowRequestPermissionRationale) {
                                ChapApplication.consumePermissionRationale(permission, LoginActivity.this);
                            }
                        }, Functions.ON_ERROR_MISSING, () -> {
                            // Runs once after all three results have been emitted.
                            if (loginPermissions && userExists) {
                                presentMainActivity();
                            } else if (loginPermissions) {
                                startActivity(profileIntent);
                                finish();
                            }
                        });
                    });
                });

                mDisposable.add(d);
            }
        };
    }

    void presentMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes login from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    private void loginWithFacebook() {
        // A new Facebook manager replaces any previous one on every tap.
        mLoginManager = new FacebookLoginManager(this, (success, credential) -> {
            if (success) {
                // No follow-up is needed here; a successful sign-in triggers mAuthListener.
                mAuth.signInWithCredential(credential);
            } else {
                Toast.makeText(this, getString(R.string.error_login), Toast.LENGTH_LONG).show();
            }
        });

        mLoginManager.login();
    }

    private void loginWithGoogle() {

        boolean shouldCreate = true;

        // The Google manager is reused across taps, unlike the Facebook one.
        if (mLoginManager instanceof GoogleLoginManager) {
            shouldCreate= false;
        }

        try {
            if (shouldCreate) {
                mLoginManager = new GoogleLoginManager(this, (success, credential) -> {
                    if (success) {
                        mAuth.signInWithCredential(credential);
                    } else {
                        Toast.makeText(this, getString(R.string.error_google_login), Toast.LENGTH_LONG).show();
                    }
                });
            }

            mLoginManager.login();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_google_login), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results to whichever provider was used last.
        if (mLoginManager != null) {
            mLoginManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDisposable.dispose();
    }

    @Override
    public void onStop() {
        super.onStop();

        // mAuthListener is always set in onCreate, so this check always passes.
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }
}

/*
 * Collects the remaining profile fields after a Facebook or Google sign-in and saves them as a
 * ChapUser. onCreate fills the age and gender spinners and prefills name, email and avatar from
 * the current Firebase user. Picking an image replaces the bitmap held in mAvatarBitmap. register
 * validates the form, then either uploads mAvatarBitmap first and passes its URL into
 * changeUserData, or calls changeUserData directly. Once the save succeeds, completeRegistration
 * asks for location and camera permissions and opens MainActivity only if every one was granted;
 * mProgress and the disabled register button bracket each save attempt.
 */
package it.ralvavan.chapapp;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ServerValue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.tbruyelle.rxpermissions2.RxPermissions;

import fr.ganfra.materialspinner.MaterialSpinner;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.internal.functions.Functions;

import it.ralvavan.chapapp.firebase.FirebaseHelper;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.utils.CircleTransform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class CompleteProfileActivity extends AppCompatActivity {


    /**
     * Intent extra keys. The presence of FACEBOOK_ID_KEY selects the Facebook login type in
     * changeUserData; when it is absent, the Google id is read instead.
     */
    public static final String FACEBOOK_ID_KEY = "FACEBOOK_ID_KEY";
    public static final String GOOGLE_ID_KEY = "GOOGLE_ID_KEY";
    public static final String INVITE_CODE_KEY = "INVITE_CODE_KEY";

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    /**
     * Indeterminate progress dialog shown by register and dismissed when the profile save or the
     * avatar upload finishes.
     */
    private MaterialDialog mProgress;

    // UI references.
    @BindView(R.id.input_age)
    MaterialSpinner mAgeSpinner;
    @BindView(R.id.input_gender)
    MaterialSpinner mGenderSpinner;
    @BindView(R.id.changePictureButton)
    Button mPickImageButton;
    @BindView(R.id.avatar)
    ImageView mAvatar;
    @BindView(R.id.input_name)
    EditText mName;
    @BindView(R.id.input_email)
    EditText mEmail;
    @BindView(R.id.button_register)
    AppCompatButton mButtonRegister;

    /**
     * Bitmap to upload as the avatar, set either from the signed-in account's photo via Glide or
     * from a picked file; when it is null, register saves without a photo URL.
     */
    private Bitmap mAvatarBitmap;
    private CompositeDisposable mDisposable;
    private RxPermissions mRxPermissions;
    /**
     * Logical AND of every grant result of one completeRegistration, so a single denial makes it
     * false and MainActivity is not started.
     */
    private boolean registrationPermission = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRxPermissions = new RxPermissions(this);
        mProgress = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .title(R.string.loading)
                .content(R.string.please_wait)
                .build();

        mDisposable = new CompositeDisposable();

        // The content view must be set before ButterKnife.bind so the views exist, and every setup
        // call below uses the bound fields.
        setContentView(R.layout.activity_complete_profile);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);

        setGenderSpinner();
        setAgeSpinner();
        setUserData();
        mPickImageButton.setOnClickListener(v -> pickImage());
        mButtonRegister.setOnClickListener((v) -> register());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDisposable.dispose();
    }

    /**
     * Opens the gallery chooser only after storage read permission is granted; the chosen file
     * comes back through onActivityResult. A denial that warrants a rationale is passed to
     * ChapApplication.
     */
    public void pickImage(){

        mRxPermissions
                .requestEach(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(permission -> {
                    if (permission.granted) {
                        EasyImage.openChooserWithGallery(this, getString(R.string.pick_image_title), 0);
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        ChapApplication.consumePermissionRationale(permission, this);
                    }
                });

    }

    /**
     * Both checks run before any decision, so the email and name fields can show their errors at
     * the same time.
     */
    private void register() {
        boolean isValid = true;

        if(!isValidEmail(mEmail.getText().toString())){
            mEmail.setError(getString(R.string.error_email));
            isValid = false;
        }
        if(TextUtils.isEmpty(mName.getText().toString())){
            mName.setError(getString(R.string.error_name));
            isValid = false;
        }
        if(isValid){
            // The button is disabled before the asynchronous save so a second tap can't start a
            // duplicate save; every failure path re-enables it.
            mButtonRegister.setEnabled(false);
            mProgress.show();

            if(mAvatarBitmap != null){
                changeUserDataWithAvatar();
            }else{
                changeUserData(null);
            }
        }
    }

    /**
     * Takes the ChapUser that already carries the uploaded photo URL, or null to start from a
     * fresh one. A spinner left unselected saves as age -1 or gender "unknown".
     */
    private void changeUserData(ChapUser user) {
        if (user == null) {
            user = new ChapUser();
        }
        String genderString = "unknown";
        int age = -1;
        // A selection equal to the hint text means nothing was chosen. Any other item is one of
        // the strings "12".."110" from setAgeSpinner, so parseInt succeeds: "25" gives 25.
        if (!mAgeSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.hint_age))) {
            age = Integer.parseInt(mAgeSpinner.getSelectedItem().toString());
        }
        if (!mGenderSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.hint_gender))) {
            genderString = mGenderSpinner.getSelectedItem().toString();
        }

        if (getIntent().hasExtra(FACEBOOK_ID_KEY)) {
            user.setLoginType(ChapUser.LOGIN_TYPE_FACEBOOK);
            user.setFacebookId(getIntent().getStringExtra(FACEBOOK_ID_KEY));
        } else {
            user.setLoginType(ChapUser.LOGIN_TYPE_GOOGLE);
            user.setGoogleId(getIntent().getStringExtra(GOOGLE_ID_KEY));
        }
        user.setAge(age);
        user.setCurrentToken(FirebaseInstanceId.getInstance().getToken());
        // ServerValue.TIMESTAMP is a placeholder that the Firebase server replaces with its own
        // time on write, so both times come from the server clock, not the device.
        user.setRegistrationTime(ServerValue.TIMESTAMP);
        user.setLastLoginTime(ServerValue.TIMESTAMP);
        user.setGender(genderString);
        user.setEmail(mEmail.getText().toString());
        user.setUsername(mName.getText().toString());

        // On success the dialog closes and permissions are requested next; on failure the button
        // is re-enabled so the user can retry.
        FirebaseHelper.saveUserProfile(user)
                .addOnCompleteListener(task -> {
                    mProgress.dismiss();
                    if (task.isSuccessful()) {
                        completeRegistration();
                    } else {
                        mButtonRegister.setEnabled(true);
                        if(task.getException() != null) {
                            task.getException().printStackTrace();
                        }
                    }
                });
    }

    /**
     * requestEach emits one result per permission, and the completion action runs after the last
     * of the three. MainActivity starts only if the flag is still true then, and finishAffinity
     * clears this activity and those below it in the task; else the button is enabled again.
     */
    public void completeRegistration() {
        registrationPermission = true;
        mRxPermissions
                .requestEach(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CAMERA)
                .subscribe(permission -> {
                    registrationPermission = registrationPermission && permission.granted;
                    if (permission.shouldShowRequestPermissionRationale) {
                        ChapApplication.consumePermissionRationale(permission, this);
                    }
                }, Functions.ON_ERROR_MISSING, () -> {
                    if (registrationPermission) {
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                        finishAffinity();
                    } else {
                        mButtonRegister.setEnabled(true);
                    }
                });
    }


    /**
     * Uploads the bitmap first, puts the returned URL on a new ChapUser and lets changeUserData
     * fill in and save the rest. On failure the dialog closes and the button is re-enabled.
     */
    private void changeUserDataWithAvatar(){

        FirebaseHelper.uploadAvatar(mAvatarBitmap, new FirebaseHelper.OnAvatarUploadCompleteListener() {
            @Override
            public void success(String url) {
                Log.d("Avatar url", url);
                ChapUser chapUser = new ChapUser();
                chapUser.setPhotoURL(url);
                changeUserData(chapUser);
                // Complete registration
            }

            @Override
            public void failed() {
                mProgress.dismiss();
                mButtonRegister.setEnabled(true);
            }
        });
    }

    /**
     * Decodes the file into mAvatarBitmap for a later upload and, separately, has Glide display it
     * center-cropped into a circle.
     */
    private void setNewAvatarImage(File file) {

        mAvatarBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        Glide.with(this).load(file).centerCrop()
                .transform(new CircleTransform(this))
                .error(getResources().getDrawable(R.drawable.dark_placeholder))
                .into(mAvatar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {

            }


            @Override
            public void onImagesPicked(List<File> imagesFiles, EasyImage.ImageSource source, int type) {
                // Only the first picked file is used.
                setNewAvatarImage(imagesFiles.get(0));
            }
        });

    }

    /**
     * Prefills the form from the current Firebase user. The photo URL is loaded twice: once into
     * the circular avatar view and once as a plain Bitmap stored in mAvatarBitmap, so the account
     * photo is uploaded unless a picked image replaces it.
     */
    private void setUserData(){
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        String photo = user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : null;

        Glide.with(this).load(photo).centerCrop()
                .transform(new CircleTransform(this))
                .error(getResources().getDrawable(R.drawable.dark_placeholder))
                .into(mAvatar);
        Glide.with(this).load(photo).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                mAvatarBitmap = resource;
            }
        });

        mName.setText(user.getDisplayName());
        mEmail.setText(user.getEmail());
    }

    private void setGenderSpinner(){
        String[] genderList = {"Male", "Female", "Other"};
        ArrayAdapter<String> genderArrayAdapter  = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genderList);
        genderArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGenderSpinner.setAdapter(genderArrayAdapter);
    }

    private void setAgeSpinner() {
        ArrayList<String> ages = new ArrayList<>() ;
        // Ages 12 to 110 inclusive, 99 entries, stored as strings so they can be parsed back in
        // changeUserData.
        for(int i = 12; i <= 110; i++){
            ages.add(String.valueOf(i));
        }
        ArrayAdapter<String> ageArrayAdapter  = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item , ages);
        ageArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAgeSpinner.setAdapter(ageArrayAdapter);
    }

    private boolean isValidEmail(String email) {
        // Empty text fails before the pattern runs, and Patterns.EMAIL_ADDRESS has to match the
        // whole string.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}

/*
 * Main screen. On creation it starts PlaceChapService and asks for camera and fine location; only
 * when both are granted does it build the map and AR fragments and place them in a ViewPager,
 * whose page stays in step with the AR switch. A first run, according to the stored UserSettings,
 * adds the tutorial fragment. An AR bundle tap pushes a preview fragment onto the back stack, and
 * the AR view is paused while that fragment is attached. The preview's like, share, comment, close
 * and remove callbacks are routed here, and every onStart clears both fragments and posts a
 * RefreshChapsEvent so the chaps are loaded again.
 */
package it.ralvavan.chapapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.internal.functions.Functions;
import io.realm.Realm;

import it.ralvavan.chapapp.ar.ARFragment;
import it.ralvavan.chapapp.ar.SwipableItemsFragment;
import it.ralvavan.chapapp.comments.ChapCommentsActivity;
import it.ralvavan.chapapp.eventBus.RefreshChapsEvent;
import it.ralvavan.chapapp.facebook.FacebookShare;
import it.ralvavan.chapapp.firebase.ChapRepository;
import it.ralvavan.chapapp.firebase.FirebaseHelper;
import it.ralvavan.chapapp.firebase.geofire.DoubleRadiusGeoQuery;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.map.MapFragment;
import it.ralvavan.chapapp.placement.PlaceChapService;
import it.ralvavan.chapapp.placement.TakePhotoActivity;
import it.ralvavan.chapapp.preview.MediaChapPreviewFragment;
import it.ralvavan.chapapp.realm.UserSettings;
import it.ralvavan.chapapp.tutorial.TutorialFragment;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The two listener interfaces let the preview fragments and the AR fragment report their clicks to
 * this activity.
 */
public class MainActivity extends AppCompatActivity implements MediaChapPreviewFragment.OnChapInfoClickListener, ARFragment.OnArClickListener {

    @BindView(R.id.view_pager)
    ViewPager mViewPager;
    @BindView(R.id.ar_switch)
    SwitchCompat mArSwitch;

    private RxPermissions mRxPermissions;

    private MapFragment mMapFragment;
    private ARFragment mArFragment;

    private ChapRepository mChapRepository;

    /**
     * Starts true and is ANDed with each result of the startup request, so one denial is enough to
     * keep the fragments from being built.
     */
    private boolean permissionsGranted = true;
    /**
     * Reset to true on each addChap call and ANDed with that request's results.
     */
    private boolean addPhotoPermissionsGranted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Runs on every creation; if the service is already running, Android delivers it one more
        // start command instead of creating a second instance.
        startService(new Intent(this, PlaceChapService.class));

        mRxPermissions = new RxPermissions(this);
        mChapRepository = new ChapRepository();

        // The switch stays disabled unless both a rotation-vector sensor and a gyroscope exist,
        // the same test that hides the AR page.
        mArSwitch.setEnabled(isSensorsAvailable());

        // requestEach emits one result per permission and then completes, so the completion
        // callback sees the combined flag.
        mRxPermissions
                .requestEach(
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                ).subscribe(permission -> {
            permissionsGranted &= permission.granted;
            if (permission.shouldShowRequestPermissionRationale) {
                ChapApplication.consumePermissionRationale(permission, MainActivity.this);
            }
        }, Functions.ON_ERROR_MISSING, () -> {
            if (permissionsGranted) {
                initFragments();
            }
        });

        // The AR view is paused while a fragment sits in the chap_preview_fragment container and
        // resumed when it leaves; false means fragments nested inside other fragments are not
        // observed.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                super.onFragmentAttached(fm, f, context);
                if (f.getId() == R.id.chap_preview_fragment) {
                    mArFragment.pause();
                }
            }

            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                super.onFragmentDetached(fm, f);
                if (f.getId() == R.id.chap_preview_fragment) {
                    mArFragment.resume();
                }
            }
        }, false);

        // try-with-resources closes the Realm instance once the first stored UserSettings entry
        // has been read.
        try (Realm realm = Realm.getDefaultInstance()) {
            final UserSettings userSettings = realm.where(UserSettings.class).findAll().first(null);
            // After a recreation the fragment manager has already restored the tutorial.
            if (!userSettings.isTutorialShown() && getSupportFragmentManager().findFragmentById(R.id.fragment_tutorial) == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_tutorial, new TutorialFragment()).commit();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, so the dialog comes back each time the user returns with
        // GPS still off; the positive button opens the system location settings.
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new MaterialDialog.Builder(this)
                    .content(R.string.dialog_text_gps_disabled)
                    .title(R.string.dialog_title_gps_disabled)
                    .positiveText(R.string.dialog_positive_gps_disabled)
                    .negativeText(R.string.dialog_negative_gps_disabled)
                    .onPositive((dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .build()
                    .show();
        }
    }

    /**
     * Fresh fragment instances are created here and handed out by PagerAdapter.getItem, so the
     * pager only ever shows these two objects.
     */
    void initFragments() {
        mMapFragment = new MapFragment();
        mArFragment = new ARFragment();
        mArFragment.setOnArClickListener(this);

        mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

        // Checked moves to page 1 (AR) and unchecked moves to page 0 (map), with a smooth scroll.
        mArSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mArSwitch.isChecked()) {
                mViewPager.setCurrentItem(1, true);
            } else {
                mViewPager.setCurrentItem(0, true);
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping updates the switch. The switch listener then asks for the page that is
                // already shown, and setChecked with an unchanged state fires no listener, so the
                // two cannot loop.
                switch (position) {
                    case 0:
                        mArSwitch.setChecked(false);
                        break;
                    case 1:
                        mArSwitch.setChecked(true);
                        break;
                }
            }
        });
    }

    /**
     * Asks for storage and audio recording, and opens TakePhotoActivity only if both are granted.
     */
    public void addChap() {

        // Each tap asks again, so a permission granted later opens the camera screen.
        addPhotoPermissionsGranted = true;
        mRxPermissions
                .requestEach(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO)
                .subscribe(permission -> {
                    addPhotoPermissionsGranted &= permission.granted;
                    if (permission.shouldShowRequestPermissionRationale) {
                        ChapApplication.consumePermissionRationale(permission, MainActivity.this);
                    }
                }, Functions.ON_ERROR_MISSING, () -> {
                    if (addPhotoPermissionsGranted) {
                        startActivity(new Intent(MainActivity.this, TakePhotoActivity.class));
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment checks are needed because both fragments stay null until the startup
        // permissions have been granted.
        FirebaseHelper.refreshUserServerValues();
        if (mMapFragment != null) {
            mMapFragment.clear();
        }
        if (mArFragment != null) {
            mArFragment.clear();
        }
        // Subscribers to RefreshChapsEvent reload the chaps that were just cleared.
        EventBus.getDefault().post(new RefreshChapsEvent());
    }

    /**
     * Position 0 is the map and position 1 is the AR view. FragmentPagerAdapter calls getItem only
     * for a position it has not already added to the fragment manager.
     */
    public class PagerAdapter extends FragmentPagerAdapter {


        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // With a count of 1 the AR page cannot be reached by swiping on devices that lack the
            // sensors.
            return isSensorsAvailable() ? 2 : 1;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            switch (position) {
                case 0:
                    f = mMapFragment;
                    break;
                case 1:
                    f = mArFragment;
                    break;
            }
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * Both sensors must be present; a missing one of either kind returns false.
     */
    public boolean isSensorsAvailable() {
        final SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        final Sensor rotationVector = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        final Sensor gyroscope = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        return rotationVector != null && gyroscope != null;
    }

    /**
     * Checking the switch fires its listener, which scrolls the pager to the AR page. That
     * listener exists only after initFragments.
     */
    public void showAr() {
        mArSwitch.setChecked(true);
    }

    @Override
    public void ARBundleClicked(List<String> chaps) {
        // The chaps list is passed to the fragment, and this activity receives its button
        // callbacks.
        final SwipableItemsFragment fragment = SwipableItemsFragment.newInstance(chaps);
        fragment.setChapInfoClickListener(MainActivity.this);

        // Because the fragment replaces the preview container and is added to the back stack, Back
        // or onCloseButtonClicked pops it. Attaching it pauses the AR view through the lifecycle
        // callbacks.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chap_preview_fragment, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Set by a first Back press and cleared 2000 ms later.
     */
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // When the back stack holds a preview, Back pops it. Otherwise the activity is left only
        // if this is the second press within the window.
        if (doubleBackToExitPressedOnce || getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.tap_again_to_exit), Toast.LENGTH_SHORT).show();

        // Example: a press at 0 ms shows the toast, a press at 1500 ms exits, and a press at 2500
        // ms only shows the toast again.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    @Override
    public void onLikeButtonClicked(Chap chap) {
        mChapRepository.processLikeClick(chap.getId());
    }

    @Override
    public void onShareButtonClicked(Chap chap) {
        // The chap is shared to Facebook first, then the share is recorded in the repository under
        // the chap's id.
        FacebookShare.shareChap(chap, this);
        mChapRepository.processShare(chap.getId());
    }

    @Override
    public void onCommentButtonClicked(Chap chap) {
        Intent intent = new Intent(this, ChapCommentsActivity.class);
        // ChapCommentsActivity receives only the chap id, under its CHAP_ID key.
        intent.putExtra(ChapCommentsActivity.CHAP_ID, chap.getId());
        startActivity(intent);
    }

    @Override
    public void onCloseButtonClicked(Chap chap) {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onChapRemoved(Chap chap) {
        getSupportFragmentManager().popBackStack();
        // After the preview is closed, the geo query is told to drop this chap id.
        DoubleRadiusGeoQuery.getInstance().forceDeleteChap(chap.getId());
    }
}

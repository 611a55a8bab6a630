/*
 * Shows a camera preview under an AR overlay of nearby chaps. onActivityCreated binds views from
 * the host activity and picks an orientation provider whose matrices feed the overlay. onResume
 * starts the camera and sensors after a delay and subscribes to DoubleRadiusGeoQuery's inner chap
 * map; onPause stops and clears all of this. A tap on the overlay reports the ids of the chaps
 * shown at that moment.
 */
package it.ralvavan.chapapp.ar;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wonderkiln.camerakit.CameraListener;
import com.wonderkiln.camerakit.CameraView;

import io.reactivex.disposables.CompositeDisposable;

import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.ar.sensor.orientationProvider.AccelerometerCompassProvider;
import it.ralvavan.chapapp.ar.sensor.orientationProvider.ImprovedOrientationSensor2Provider;
import it.ralvavan.chapapp.ar.sensor.orientationProvider.OrientationProvider;
import it.ralvavan.chapapp.ar.sensor.orientationProvider.OrientationProviderListener;
import it.ralvavan.chapapp.firebase.geofire.DoubleRadiusGeoQuery;
import it.ralvavan.chapapp.firebase.model.Chap;

import java.util.ArrayList;
import java.util.List;

public class ARFragment extends Fragment {

    private CameraView mCameraView;
    private AROverlayView arOverlayView;
    private OrientationProvider mFusedProvider;
    /**
     * Replaced rather than changed in place on each update and on pause, so a list already handed
     * to the overlay is not changed by this class afterwards.
     */
    private List<Chap> mChaps = new ArrayList<>();
    private CompositeDisposable disposable;
    private Handler mHandler;
    boolean mIsPaused;
    private OnArClickListener mOnArClickListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ar, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mChaps = new ArrayList<>();
        // Both views are looked up in the activity's layout, not the fragment's own view, so the
        // host layout must contain them by the time this runs.
        mCameraView = getActivity().findViewById(R.id.camera_view);
        arOverlayView = getActivity().findViewById(R.id.ar_overlay);
        arOverlayView.setAspectRatio(0.65f);
        arOverlayView.setAROnClickListener(this::bundleClicked);
        mCameraView.setCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened() {
                super.onCameraOpened();

            }
        });

        SensorManager sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        // If the device model string contains "sm-g950", the accelerometer-and-compass provider is
        // used; every other model gets ImprovedOrientationSensor2Provider.
        if (android.os.Build.MODEL.toLowerCase().contains("sm-g950")) {
            mFusedProvider = new AccelerometerCompassProvider(sensorManager);
        } else {
            mFusedProvider = new ImprovedOrientationSensor2Provider(sensorManager);
        }
        // The raw matrix sets the overlay's rotation and the adjusted matrix sets its orientation.
        mFusedProvider.setOrientationListener(new OrientationProviderListener() {
            @Override
            public void onOrientationChanged(float[] matrix, float[] adjustedMatrix) {
                arOverlayView.setRotationMatrix(matrix);
            }

            @Override
            public void onRotationVectorChanged(float[] matrix, float[] adjustedMatrix) {
                arOverlayView.setOrientationMatrix(adjustedMatrix);
            }
        });
    }

    /**
     * Builds the id list in mChaps order; with no listener nothing is built, and with no chaps the
     * listener gets an empty list.
     */
    public void bundleClicked(){
        if(mOnArClickListener != null){
            List<String> ids = new ArrayList<>();
            for (Chap chap: mChaps) {
                ids.add(chap.getId());
            }
            mOnArClickListener.ARBundleClicked(ids);
        }
    }

    /**
     * pause() and resume() only toggle the flag and the overlay; the camera and sensors keep
     * running until onPause stops them.
     */
    public void pause(){
        mIsPaused = true;
        arOverlayView.pause();
    }

    public void resume(){
        mIsPaused = false;
        arOverlayView.resume();
    }

    public void setOnArClickListener(OnArClickListener onArClickListener) {
        mOnArClickListener = onArClickListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new CompositeDisposable is made on each resume because the one disposed in onPause
        // would dispose any subscription added to it right away.
        disposable = new CompositeDisposable();
        mHandler = new Handler();
        // Camera and sensors start 300 ms after resume, unless paused before; failures are only
        // printed, leaving the view without a preview rather than crashing.
        mHandler.postDelayed(() -> {
            try {
                mCameraView.start();
                mFusedProvider.start();
            } catch (Exception e) {
                e.printStackTrace();

            }
        },300);
        // Each emission replaces mChaps with a copy of the map's values, so a map of three chaps
        // gives a three-item list for the overlay. Errors are swallowed, which ends the
        // subscription without a crash.
        disposable.add(DoubleRadiusGeoQuery.getInstance().getInnerChapsObservable()
                .subscribe(stringChapMap -> {
                    mChaps =  new ArrayList<>(stringChapMap.values());
                    arOverlayView.setChaps(mChaps);
                }, e -> {}));

    }

    @Override
    public void onPause() {
        if(disposable != null){
            disposable.dispose();
        }
        // Cancels the pending 300 ms start, so a pause that comes soon after resume is not
        // followed by a late start of the camera and sensors.
        mHandler.removeCallbacksAndMessages(null);
        // Empties the overlay on pause so stale chaps are not drawn; the first emission after the
        // next resume fills it again.
        mChaps = new ArrayList<>();
        arOverlayView.setChaps(mChaps);
        mFusedProvider.stop();
        mCameraView.stop();
        super.onPause();
    }

    /**
     * Re-sends the current list to the overlay if the view is bound; after onPause this is the
     * empty list.
     */
    public void clear() {
        if(arOverlayView != null){
            arOverlayView.setChaps(mChaps);
        }
    }

    /**
     * Receives the ids of every chap in the overlay at the time of the tap.
     */
    public interface OnArClickListener{
        void ARBundleClicked(List<String> chapsId);
    }
}

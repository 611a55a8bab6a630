/*
 * Wraps a Google Play services API client as one shared instance that turns fused location fixes
 * into a stream. The constructor starts the client connecting. Once connected, the last known
 * location, if any, is emitted first, and high-accuracy updates follow. Each fix is pushed into a
 * BehaviorSubject, which replays the latest fix to every new subscriber.
 */
package it.ralvavan.chapapp.firebase.geofire;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.reactivex.subjects.BehaviorSubject;

import it.ralvavan.chapapp.ChapApplication;

public class ChapLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 111;
    private BehaviorSubject<Location> mCurrentLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private static ChapLocationManager instance;

    /**
     * Creates the instance on the first call, which also starts the client connecting; later calls
     * return that same object.
     */
    public static ChapLocationManager getInstance() {
        if(instance == null){
            instance = new ChapLocationManager();
        }
        return instance;
    }

    private ChapLocationManager(){
        mCurrentLocation = BehaviorSubject.create();
        this.mGoogleApiClient = new GoogleApiClient.Builder(ChapApplication.getInstance())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        // Asks for an update about every 4000 ms, and accepts them as often as every 1000 ms when
        // they are available.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(4 * 1000)
                .setFastestInterval(1000);
    }

    public BehaviorSubject<Location> getLocationObservable() {
        return this.mCurrentLocation;
    }



    /**
     * No permission check is made here, so location permission must already be granted when the
     * connection completes.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Null when the device has no known fix yet; subscribers then wait for the first periodic
        // update.
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (location != null) {
            onLocationChanged(location);
        }
        // Registers this object as the listener, so every later fix reaches onLocationChanged and
        // then the subject.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        this.mCurrentLocation.onNext(location);
    }
}

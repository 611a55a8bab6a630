/*
 * Adapts GeoFire's query callbacks so a subclass implements only onChapEvent: a key entering the
 * radius calls it with true and a key leaving calls it with false. Moves, readiness and errors do
 * nothing.
 */
package it.ralvavan.chapapp.firebase.geofire;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DatabaseError;

/**
 * Reduces GeoFire's query events to one call per chap: entering the radius or leaving it.
 */
public abstract class ChapGeoQueryListener implements GeoQueryEventListener {

    protected abstract void onChapEvent(String key, boolean entered);

    @Override
    public void onKeyEntered(String key, GeoLocation location) {
        onChapEvent(key, true);
    }

    @Override
    public void onKeyExited(String key) {
        onChapEvent(key, false);
    }

    /**
     * A key moving inside the radius produces no call, so a subclass hears nothing until that key
     * exits.
     */
    @Override
    public void onKeyMoved(String key, GeoLocation location) {
    }

    @Override
    public void onGeoQueryReady() {
    }

    @Override
    public void onGeoQueryError(DatabaseError error) {
    }
}

/*
 * Part of the interactive-info-window stand-in: a fragment to show over a marker.
 */
package com.appolica.interactiveinfowindow;

import android.support.v4.app.Fragment;

import com.google.android.gms.maps.model.Marker;

public class InfoWindow {

    private final Marker mMarker;
    private final Fragment mWindowFragment;

    /**
     * This stub drops the MarkerSpecification offsets, which the library's InfoWindow keeps.
     */
    public InfoWindow(Marker marker, MarkerSpecification markerSpec, Fragment fragment) {
        mMarker = marker;
        mWindowFragment = fragment;
    }

    public Marker getMarker() {
        return mMarker;
    }

    public Fragment getWindowFragment() {
        return mWindowFragment;
    }

    public static class MarkerSpecification {
        public MarkerSpecification(int offsetX, int offsetY) {
        }
    }
}

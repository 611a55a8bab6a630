/*
 * Part of the Google Maps stand-in: what a new marker looks like.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng mPosition;
    BitmapDescriptor mIcon;
    boolean mVisible = true;
    String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    /**
     * This z-index and the anchor below are ignored here; the real options keep both.
     */
    public MarkerOptions zIndex(float zIndex) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}

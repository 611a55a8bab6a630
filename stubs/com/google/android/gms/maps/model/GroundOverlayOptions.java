/*
 * Part of the Google Maps stand-in: what a new ground overlay looks like.
 */
package com.google.android.gms.maps.model;

public class GroundOverlayOptions {
    BitmapDescriptor mImage;
    LatLng mPosition;
    float mWidth;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        mImage = image;
        return this;
    }

    public GroundOverlayOptions position(LatLng position, float width, float height) {
        mPosition = position;
        mWidth = width;
        return this;
    }
}

/*
 * Part of the Google Maps stand-in: an image laid on the map at a position, in metres.
 */
package com.google.android.gms.maps.model;

public class GroundOverlay {
    private LatLng mPosition;
    private float mWidth;
    private float mTransparency;

    public GroundOverlay(GroundOverlayOptions options) {
        mPosition = options.mPosition;
        mWidth = options.mWidth;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void setDimensions(float width) {
        mWidth = width;
    }

    public void setTransparency(float transparency) {
        mTransparency = transparency;
    }
}

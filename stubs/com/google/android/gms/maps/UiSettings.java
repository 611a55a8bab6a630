/*
 * Part of the Google Maps stand-in: the gesture and compass settings of the map.
 */
package com.google.android.gms.maps;

public class UiSettings {

    boolean mCompassEnabled;
    boolean mZoomGesturesEnabled = true;
    boolean mScrollGesturesEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
    }
}

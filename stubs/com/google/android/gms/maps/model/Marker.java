/*
 * Part of the Google Maps stand-in: a marker the map holds until it is removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> mHolder;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private boolean mVisible;
    private String mTitle;
    private Object mTag;

    public Marker(MarkerOptions options, List<Marker> holder) {
        mHolder = holder;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mVisible = options.mVisible;
        mTitle = options.mTitle;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    /**
     * Only drops it from the map's marker list; unlike Google Maps, nothing on screen is erased.
     */
    public void remove() {
        mHolder.remove(this);
    }
}

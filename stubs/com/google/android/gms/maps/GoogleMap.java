/*
 * Stand-in for Google Maps' GoogleMap (a renderer that needs Google Play services). It draws
 * nothing; it keeps the markers, overlays, camera and settings it is given, so that what the map
 * would show can be read back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private OnMarkerClickListener mOnMarkerClickListener;
    private float mMinZoom = 2;
    private float mMaxZoom = 21;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return new GroundOverlay(options);
    }

    /**
     * The markers the map holds, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /**
     * What a tap on the marker does: the click listener decides; the map itself does nothing more.
     */
    public boolean clickMarker(Marker marker) {
        return mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
    }

    public boolean setMapStyle(MapStyleOptions style) {
        return style != null;
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMaxZoomPreference(float zoom) {
        mMaxZoom = zoom;
    }

    public void setMinZoomPreference(float zoom) {
        mMinZoom = zoom;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.mPosition;
        mCameraPosition = new CameraPosition(position.target, Math.max(mMinZoom, Math.min(mMaxZoom, position.zoom)));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}

/*
 * Checks whether one point lies within a radius of another, accepting LatLng or Location for
 * either end. Each Location is converted to a LatLng before the great-circle distance is measured.
 */
package it.ralvavan.chapapp.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

public class Geo {
    public static boolean isInRaius(LatLng center, LatLng position, float radius) {
        // SphericalUtil gives the distance in meters and the test is strict, so a point exactly
        // radius meters away counts as outside.
        return SphericalUtil.computeDistanceBetween(center, position) < radius;
    }

    public static boolean isInRaius(LatLng center, Location position, float radius) {
        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
        return SphericalUtil.computeDistanceBetween(center, latLng) < radius;
    }

    public static boolean isInRaius(Location center, Location position, float radius) {
        LatLng latLngCenter = new LatLng(center.getLatitude(), center.getLongitude());
        LatLng latLngPosition = new LatLng(position.getLatitude(), position.getLongitude());
        return SphericalUtil.computeDistanceBetween(latLngCenter, latLngPosition) < radius;
    }
}

package it.ralvavan.chapapp.ar;

import android.hardware.SensorManager;

/**
 * Orientation values from a device rotation matrix.
 */
public class LocationHelper {

    /**
     * The azimuth, in radians, of a 3x3 or 4x4 rotation matrix.
     */
    public static float getLocalAzimuth(float[] rotationMatrix) {
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientation);
        return orientation[0];
    }
}

/*
 * Orientation from the accelerometer and the magnetic field sensor.
 */
package it.ralvavan.chapapp.ar.sensor.orientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Combines the latest accelerometer and magnetic field readings into the shared rotation matrix,
 * then hands the derived azimuth, pitch and roll to report.
 */
public class AccelerometerCompassProvider extends OrientationProvider {

	/**
	 * Last accelerometer values, copied from the event; null until the first such reading arrives.
	 */
	private float[] mGravity;
	/**
	 * Last magnetic field values; null until the first such reading, so no orientation is reported
	 * before then.
	 */
	private float[] mGeomagnetic;

	public AccelerometerCompassProvider(SensorManager sensorManager) {
		super(sensorManager);
		// Only sensors the device has are added, so without either one start registers fewer
		// listeners and nothing is ever reported.
		for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
			Sensor sensor = sensorManager.getDefaultSensor(type);
			if (sensor != null) {
				mSensorList.add(sensor);
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Copied because the framework may reuse the event's values array for later events.
			mGravity = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = event.values.clone();
		}
		// Both readings are needed before a rotation can be worked out.
		if (mGravity != null && mGeomagnetic != null
				&& SensorManager.getRotationMatrix(mRotationMatrix, null, mGravity, mGeomagnetic)) {
			// Reached only when getRotationMatrix succeeds; when it returns false the matrix and
			// the listener are left untouched.
			float[] orientation = new float[3];
			SensorManager.getOrientation(mRotationMatrix, orientation);
			// Here report receives the three orientation angles rather than a rotation vector.
			report(orientation);
		}
	}
}

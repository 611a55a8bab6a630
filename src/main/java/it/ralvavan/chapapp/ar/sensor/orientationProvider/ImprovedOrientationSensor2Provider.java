/*
 * Orientation from the rotation vector sensor.
 */
package it.ralvavan.chapapp.ar.sensor.orientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Fills the shared rotation matrix directly from rotation vector events and passes the raw vector
 * along with it.
 */
public class ImprovedOrientationSensor2Provider extends OrientationProvider {

	public ImprovedOrientationSensor2Provider(SensorManager sensorManager) {
		super(sensorManager);
		// On a device without this sensor the list stays empty, so start registers nothing and
		// report is never called.
		Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (rotationVector != null) {
			mSensorList.add(rotationVector);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			// mRotationMatrix has 16 entries, so the 4x4 form is written.
			SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
			// Cloned so the listener does not hold the event's own array.
			report(event.values.clone());
		}
	}
}

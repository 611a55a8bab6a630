/*
 * Listens to the device's orientation sensors between start and stop and reports each new
 * rotation matrix to its listener.
 */
package it.ralvavan.chapapp.ar.sensor.orientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public abstract class OrientationProvider implements SensorEventListener {

	protected final SensorManager mSensorManager;
	protected final List<Sensor> mSensorList = new ArrayList<>();
	protected OrientationProviderListener mOrientationListener;

	/**
	 * Row-major 4x4 rotation matrix of the latest reading.
	 */
	protected final float[] mRotationMatrix = new float[16];

	public OrientationProvider(SensorManager sensorManager) {
		mSensorManager = sensorManager;
		mRotationMatrix[0] = mRotationMatrix[5] = mRotationMatrix[10] = mRotationMatrix[15] = 1;
	}

	public void setOrientationListener(OrientationProviderListener orientationListener) {
		mOrientationListener = orientationListener;
	}

	public void start() {
		for (Sensor sensor : mSensorList) {
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Tells the listener the latest rotation: the matrix itself, and the same matrix with the axes
	 * of a camera held upright.
	 */
	protected void report(float[] rotationVector) {
		if (mOrientationListener == null) {
			return;
		}
		float[] adjusted = new float[16];
		SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, adjusted);
		mOrientationListener.onOrientationChanged(mRotationMatrix.clone(), adjusted);
		mOrientationListener.onRotationVectorChanged(rotationVector, mRotationMatrix.clone());
	}
}

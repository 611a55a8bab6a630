/*
 * Callback that receives either an orientation array or a rotation vector, each paired with its
 * rotation matrix.
 */
package it.ralvavan.chapapp.ar.sensor.orientationProvider;

public interface OrientationProviderListener {
	void onOrientationChanged(float[] orientation, float[] rotationMatrix);
	void onRotationVectorChanged(float[] rotationVector, float[] rotationMatrix);
}

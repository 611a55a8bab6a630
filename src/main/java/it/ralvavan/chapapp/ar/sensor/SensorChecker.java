/*
 * Reports whether a gyroscope is available, so callers can pick a sensor path.
 */
package it.ralvavan.chapapp.ar.sensor;

public interface SensorChecker {
	boolean IsGyroscopeAvailable();
}

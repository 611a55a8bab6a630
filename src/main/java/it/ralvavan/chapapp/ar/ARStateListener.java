package it.ralvavan.chapapp.ar;

/**
 * AR STATE LISTENER.
 */
public interface ARStateListener {
    /**
     * Reports whether the device supports AR.
     */
    void ARStateChanged(boolean supportsAR);
}

/*
 * Part of the CameraKit stand-in: told what the camera did.
 */
package com.wonderkiln.camerakit;

import java.io.File;

public abstract class CameraListener {
    public void onCameraOpened() {
    }

    public void onCameraClosed() {
    }

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoTaken(File video) {
    }
}

/*
 * Part of the CameraKit stand-in (a camera device): its constants.
 */
package com.wonderkiln.camerakit;

public class CameraKit {
    public static class Constants {
        public static final int FACING_BACK = 0;
        public static final int FACING_FRONT = 1;
    }
}

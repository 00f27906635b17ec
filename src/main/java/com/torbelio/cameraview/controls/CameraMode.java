package com.torbelio.cameraview.controls;

/**
 * The mode CameraView is asked for; the engine works in the matching Mode.
 */
public enum CameraMode {
    PICTURE, VIDEO
}

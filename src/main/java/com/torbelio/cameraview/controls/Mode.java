package com.torbelio.cameraview.controls;

/**
 * The engine's capture mode.
 */
public enum Mode {
    PICTURE, VIDEO
}

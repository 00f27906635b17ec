package com.torbelio.cameraview.engine.offset;

/**
 * The frames angles are measured in: the device's natural orientation (BASE), the camera sensor,
 * the view on screen, and the output (pictures and videos).
 */
public enum Reference {
    BASE, SENSOR, VIEW, OUTPUT
}

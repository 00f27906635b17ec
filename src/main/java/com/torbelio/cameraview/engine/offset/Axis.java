package com.torbelio.cameraview.engine.offset;

/**
 * ABSOLUTE measures angles clockwise; RELATIVE_TO_SENSOR turns them the way the sensor turns, which
 * is the other way for a front camera.
 */
public enum Axis {
    ABSOLUTE, RELATIVE_TO_SENSOR
}

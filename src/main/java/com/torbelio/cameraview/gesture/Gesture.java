package com.torbelio.cameraview.gesture;

/**
 * Touch gestures on the preview that start an engine action.
 */
public enum Gesture {
    TAP
}

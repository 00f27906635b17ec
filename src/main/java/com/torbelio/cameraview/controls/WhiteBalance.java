package com.torbelio.cameraview.controls;

/**
 * White balance modes.
 */
public enum WhiteBalance {
    AUTO
}

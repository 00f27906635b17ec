package com.torbelio.cameraview.controls;

/**
 * Flash modes.
 */
public enum Flash {
    OFF
}

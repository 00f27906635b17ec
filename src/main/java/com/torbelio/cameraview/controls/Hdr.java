package com.torbelio.cameraview.controls;

/**
 * HDR modes.
 */
public enum Hdr {
    OFF
}

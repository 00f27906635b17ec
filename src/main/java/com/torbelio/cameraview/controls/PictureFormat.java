package com.torbelio.cameraview.controls;

/**
 * Formats a picture is taken in.
 */
public enum PictureFormat {
    JPEG, DNG
}

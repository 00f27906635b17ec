package com.torbelio.cameraview.controls;

/**
 * Which camera a slot opens; the tele and wide lenses are chosen on phones with four or more cameras.
 */
public enum CameraFacing {
    FRONT, BACK_NORMAL, BACK_TELE, BACK_WIDE
}

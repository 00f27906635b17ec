package com.torbelio.cameraview.controls;

/**
 * Grid lines drawn over the preview.
 */
public enum GridMode {
    OFF, DRAW_3X3, DRAW_4X4, DRAW_PHI
}

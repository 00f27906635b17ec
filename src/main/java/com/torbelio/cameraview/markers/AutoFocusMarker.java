package com.torbelio.cameraview.markers;

/**
 * A view that shows where auto-focus runs; the engine hands it back in the focus callbacks.
 */
public interface AutoFocusMarker {
}

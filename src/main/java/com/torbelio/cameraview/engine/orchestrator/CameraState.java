package com.torbelio.cameraview.engine.orchestrator;

/**
 * The engine's states in start order: cameras open (ENGINE), preview surfaces bound (BIND),
 * frames flowing (PREVIEW).
 */
public enum CameraState {
    OFF, ENGINE, BIND, PREVIEW;

    public boolean isAtLeast(CameraState other) {
        return ordinal() >= other.ordinal();
    }
}

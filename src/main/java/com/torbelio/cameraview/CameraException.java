package com.torbelio.cameraview;

/**
 * A camera failure with its reason: 0 unknown, 1 the camera could not be connected, 2 the preview
 * could not start, 3 the camera was disconnected.
 */
public class CameraException extends RuntimeException {
    private final int reason;

    public CameraException(Throwable cause, int reason) {
        super(cause);
        this.reason = reason;
    }

    public CameraException(int reason) {
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "CameraException(reason=" + reason + ", cause=" + getCause() + ")";
    }
}

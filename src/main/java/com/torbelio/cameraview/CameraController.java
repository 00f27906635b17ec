package com.torbelio.cameraview;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the camera's events from CameraView. Every callback does nothing unless overridden;
 * they arrive on the main thread.
 */
public abstract class CameraController {

    public void onCameraOpened(@NonNull CameraOptions options) {
    }

    public void onCameraError(@NonNull CameraException exception) {
    }

    public void onPictureTaken(@NonNull PictureCapture picture) {
    }

    public void onVideoTaken(@NonNull VideoCapture video) {
    }

    /** Recording started; the argument is the start time in nanoseconds. */
    public void onVideoRecordingStart(long startNanos) {
    }

    public void onVideoRecordingEnd() {
    }

    public void onExposureCorrectionChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
    }

    public void onZoomChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
    }

    public void onOrientationChanged(int orientation) {
    }

    public void onAutoFocusStart(@NonNull PointF point) {
    }

    public void onAutoFocusEnd(boolean successful, @NonNull PointF point) {
    }

    public void onVideoBitrateChanged(int videoBitrate) {
    }
}

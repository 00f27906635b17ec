package com.torbelio.cameraview.engine.action;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import androidx.annotation.NonNull;

/**
 * A step run against the camera's capture results: it starts on a holder, follows every capture
 * event and completes once.
 */
public interface Action {

    void start(@NonNull ActionHolder holder);

    void abort(@NonNull ActionHolder holder);

    void addCallback(@NonNull CompletionCallback callback);

    void onCaptureStarted(@NonNull ActionHolder holder, @NonNull CaptureRequest request);

    void onCaptureProgressed(@NonNull ActionHolder holder, @NonNull CaptureRequest request, @NonNull CaptureResult result);

    void onCaptureCompleted(@NonNull ActionHolder holder, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result);
}

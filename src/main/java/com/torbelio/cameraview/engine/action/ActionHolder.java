package com.torbelio.cameraview.engine.action;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What runs actions: it hands them capture events, the active camera's request builder and its
 * last result.
 */
public interface ActionHolder {

    void addAction(@NonNull Action action);

    void removeAction(@NonNull Action action);

    CameraCharacteristics getCharacteristics(@NonNull Action action);

    @Nullable
    TotalCaptureResult getLastResult(@NonNull Action action);

    CaptureRequest.Builder getBuilder(@NonNull Action action);

    /** Sends the builder as the repeating request. */
    void applyBuilder(@NonNull Action action);

    /** Sends one request built from the builder. */
    void capture(@NonNull Action action, @NonNull CaptureRequest.Builder builder) throws CameraAccessException;
}

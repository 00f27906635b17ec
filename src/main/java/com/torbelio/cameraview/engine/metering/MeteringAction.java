/*
 * Meters on the given areas by writing them into the request builder and sending a single capture
 * with the AF trigger set to start. It then sets the trigger back to idle in the repeating
 * request. Completion comes from onCaptureCompleted once the reported AF state locks, and
 * isSuccessful tells whether it locked in focus.
 */
package com.torbelio.cameraview.engine.metering;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.engine.action.ActionHolder;
import com.torbelio.cameraview.engine.action.BaseAction;
import com.torbelio.cameraview.gesture.Gesture;

/**
 * Meters focus, exposure and white balance on the given areas: the areas go into the repeating
 * request, one request triggers auto-focus, and the action completes when focus locks.
 */
public class MeteringAction extends BaseAction {
    private final MeteringRectangle[] areas;
    private final boolean skipIfPossible;
    private boolean successful;

    public MeteringAction(@NonNull ActionHolder holder, @Nullable Gesture gesture, boolean skipIfPossible,
                          @Nullable MeteringRectangle[] areas) {
        this.areas = areas;
        this.skipIfPossible = skipIfPossible;
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    protected void onStart(@NonNull ActionHolder holder) {
        CaptureRequest.Builder builder = holder.getBuilder(this);
        CameraCharacteristics characteristics = holder.getCharacteristics(this);
        // Without a builder or characteristics nothing can be sent, and with skipIfPossible and no
        // areas there is nothing to meter; either way the action completes with successful left
        // false.
        if (builder == null || characteristics == null || (skipIfPossible && areas == null)) {
            setState(STATE_COMPLETED);
            return;
        }
        if (areas != null) {
            // Each area list is set only for routines whose maximum region count is above zero; a
            // camera reporting 0 AE regions keeps its AE regions unchanged.
            if (maxRegions(characteristics, CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0) builder.set(CaptureRequest.CONTROL_AF_REGIONS, areas);
            if (maxRegions(characteristics, CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0) builder.set(CaptureRequest.CONTROL_AE_REGIONS, areas);
            if (maxRegions(characteristics, CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) > 0) builder.set(CaptureRequest.CONTROL_AWB_REGIONS, areas);
        }
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            holder.capture(this, builder);
        } catch (CameraAccessException e) {
            // A failed trigger is only logged; the action still applies the builder and waits for
            // a locked AF state.
            Log.w("MeteringAction", "trigger failed", e);
        }
        // The trigger goes back to idle before the repeating request is applied, so the ongoing
        // frames do not trigger focusing again on every frame.
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        holder.applyBuilder(this);
    }

    private static int maxRegions(CameraCharacteristics characteristics, CameraCharacteristics.Key<Integer> key) {
        Integer value = characteristics.get(key);
        return value == null ? 0 : value;
    }

    @Override
    public void onCaptureCompleted(@NonNull ActionHolder holder, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        // A missing AF state counts as success. FOCUSED_LOCKED succeeds and NOT_FOCUSED_LOCKED
        // completes unsuccessfully, while any other state keeps waiting for later results.
        if (afState == null || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
            successful = afState == null || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            setState(STATE_COMPLETED);
        }
    }
}

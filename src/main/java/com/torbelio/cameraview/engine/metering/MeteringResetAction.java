/*
 * Clears the AF, AE and AWB regions in the builder and applies it as the repeating request. It
 * completes synchronously inside start, even when the holder has no builder.
 */
package com.torbelio.cameraview.engine.metering;

import android.hardware.camera2.CaptureRequest;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.engine.action.ActionHolder;
import com.torbelio.cameraview.engine.action.BaseAction;

/**
 * Drops the metering areas so the camera meters the whole frame again.
 */
public class MeteringResetAction extends BaseAction {

    @Override
    protected void onStart(@NonNull ActionHolder holder) {
        CaptureRequest.Builder builder = holder.getBuilder(this);
        if (builder != null) {
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, null);
            builder.set(CaptureRequest.CONTROL_AWB_REGIONS, null);
            holder.applyBuilder(this);
        }
        // Completing here means callbacks fire before start returns.
        setState(STATE_COMPLETED);
    }
}

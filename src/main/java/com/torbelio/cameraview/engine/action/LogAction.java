/*
 * Builds one line for each completed capture from the AE and AF states in the result and the AF
 * trigger in the request. It writes the line only when it differs from the previous one, so steady
 * frames add nothing to the log.
 */
package com.torbelio.cameraview.engine.action;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Logs the auto-focus and auto-exposure states each time one of them changes. It never completes.
 */
public class LogAction extends BaseAction {
    private String lastLog;

    @Override
    public void onCaptureCompleted(@NonNull ActionHolder holder, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        String log = "aeState: " + result.get(CaptureResult.CONTROL_AE_STATE)
                + " afState: " + result.get(CaptureResult.CONTROL_AF_STATE)
                + " afTrigger: " + request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (!log.equals(lastLog)) {
            lastLog = log;
            Log.i("LogAction", log);
        }
    }
}

/*
 * show looks up the string resource and passes it to showIfNotCameraError. That method posts the
 * toast to a main-looper Handler, so either method may be called from any thread. The context
 * comes from RecordConfig.
 */
package com.solvifen.alaya.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torbelio.record.RecordConfig;

/**
 * Short toasts from any thread, shown on the main thread.
 */
public class CustomToast {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(int resId) {
        showIfNotCameraError(RecordConfig.getContext().getString(resId));
    }

    public static void showIfNotCameraError(String text) {
        mainHandler.post(() -> Toast.makeText(RecordConfig.getContext(), text, Toast.LENGTH_SHORT).show());
    }
}

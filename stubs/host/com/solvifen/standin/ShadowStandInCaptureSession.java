package com.solvifen.standin;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

/**
 * Stand-in for a capture session of a {@link StandInCamera}: a repeating request runs at 30
 * frames a second until replaced or the session closes; each frame reaches the surface textures
 * the request targets (stamped with the elapsed-realtime clock, the timestamp source the stand-in
 * cameras report) and the capture callback as a result, and a single capture gives one result.
 * Auto-focus reports focused-and-locked for a request that triggers it, passively focused
 * otherwise.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowStandInCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final long FRAME_MS = 33;

    @RealObject
    private CameraCaptureSession session;
    private Runnable repeating;
    private Handler repeatingHandler;
    private long frameNumber;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        stopRepeating();
        final Handler target = handler != null ? handler : new Handler(Looper.myLooper());
        repeating = new Runnable() {
            @Override
            public void run() {
                if (repeating != this) return;
                deliver(request, callback, true);
                target.postDelayed(this, FRAME_MS);
            }
        };
        repeatingHandler = target;
        target.post(repeating);
        return 1;
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        (handler != null ? handler : new Handler(Looper.myLooper())).post(() -> deliver(request, callback, false));
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
        if (repeatingHandler != null) repeatingHandler.removeCallbacks(repeating);
        repeating = null;
    }

    @Implementation
    @Override
    protected void close() {
        stopRepeating();
        super.close();
    }

    private void deliver(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, boolean frame) {
        long now = SystemClock.elapsedRealtimeNanos();
        long number = ++frameNumber;
        if (frame) {
            for (Surface surface : request.getTargets()) {
                SurfaceTexture texture = ShadowStandInSurfaceTexture.of(surface);
                if (texture == null) continue;
                ((ShadowStandInSurfaceTexture) Shadow.extract(texture)).setTimestamp(now);
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }
        if (callback == null) return;
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), (int) number);
        // The result moves the metadata it is given into its own, which Robolectric leaves empty, so the
        // values go into the result's own metadata.
        CameraMetadataNative metadata = ReflectionHelpers.getField(result, "mResults");
        metadata.set(CaptureResult.CONTROL_AF_STATE, trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START
                ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
        metadata.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        callback.onCaptureStarted(session, request, now, number);
        callback.onCaptureCompleted(session, request, result);
    }
}

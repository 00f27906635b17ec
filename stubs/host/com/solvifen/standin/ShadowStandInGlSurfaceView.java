package com.solvifen.standin;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for the display side of a GLSurfaceView: its renderer runs on a thread of its own (the
 * GL calls go to Robolectric's GLES20), is told the surface exists once the view is laid out and
 * at every size change, draws when a render is requested (draws asked for while one is pending
 * are merged), and runs queued events. Pausing drops the surface; resuming makes it again.
 */
@Implements(GLSurfaceView.class)
public class ShadowStandInGlSurfaceView extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private Handler gl;
    private int width;
    private int height;
    private boolean created;
    private final Runnable draw = () -> renderer.onDrawFrame(null);

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        HandlerThread thread = new HandlerThread("StandInGL");
        thread.setDaemon(true);
        thread.start();
        gl = new Handler(thread.getLooper());
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> sized(right - left, bottom - top));
    }

    private synchronized void sized(int width, int height) {
        if (width <= 0 || height <= 0 || (created && width == this.width && height == this.height)) return;
        this.width = width;
        this.height = height;
        if (!created) {
            created = true;
            gl.post(() -> renderer.onSurfaceCreated(null, null));
        }
        gl.post(() -> renderer.onSurfaceChanged(null, width, height));
        requestRender();
    }

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        if (gl != null) gl.post(event);
    }

    @Implementation
    protected void requestRender() {
        if (gl == null || !created) return;
        gl.removeCallbacks(draw);
        gl.post(draw);
    }

    @Implementation
    @Override
    protected synchronized void onPause() {
        created = false;
    }

    @Implementation
    @Override
    protected synchronized void onResume() {
        if (gl != null && !created && width > 0) {
            int w = width;
            width = 0;
            sized(w, height);
        }
    }
}

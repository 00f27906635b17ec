package com.torbelio.cameraview.preview;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.size.CameraSize;

/**
 * A preview view the camera streams into. It knows three sizes: the view, the camera stream
 * (preview) and the drawing surface (output), and tells the engine when its surface comes and
 * goes.
 */
public abstract class CameraPreview implements Preview {

    public enum DualInputMode {
        PIP_MODE, SPLIT_MODE
    }

    /** Told when the drawing surface becomes available and when it is destroyed. */
    public interface SurfaceCallback {
        void onSurfaceAvailable();

        void onSurfaceDestroyed();
    }

    protected interface ReadyCallback {
        void onReady();
    }

    protected static class Logger {
        public void warn(String message) {
            Log.w("CameraPreview", message);
        }
    }

    protected final Logger logger = new Logger();
    protected int displayRotation;
    protected DualInputMode dualInputMode = DualInputMode.PIP_MODE;
    protected boolean dualInputActive;
    protected int viewWidth;
    protected int viewHeight;
    protected int previewWidth;
    protected int previewHeight;
    protected int outputWidth;
    protected int outputHeight;
    protected boolean initialized;
    protected boolean needsScale;

    private final View view;
    private SurfaceCallback surfaceCallback;
    private boolean hasSurface;
    private boolean frontCameraFirst;

    public CameraPreview(@NonNull Context context, @NonNull ViewGroup parent) {
        view = createView(context, parent);
    }

    @NonNull
    protected abstract View createView(@NonNull Context context, @NonNull ViewGroup parent);

    @NonNull
    public View getView() {
        return view;
    }

    @NonNull
    public View getRootView() {
        return view;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void setSurfaceCallback(@Nullable SurfaceCallback callback) {
        surfaceCallback = callback;
        if (callback != null && hasSurface) callback.onSurfaceAvailable();
    }

    public boolean hasSurface() {
        return hasSurface;
    }

    /** The surface appeared with this size. */
    protected void setSurfaceSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        hasSurface = true;
        onSizeChanged(width, height);
        if (surfaceCallback != null) surfaceCallback.onSurfaceAvailable();
    }

    /** The surface took a new size. */
    protected void changeSurfaceSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        onSizeChanged(width, height);
    }

    protected void onSurfaceDestroyed() {
        hasSurface = false;
        outputWidth = 0;
        outputHeight = 0;
        if (surfaceCallback != null) surfaceCallback.onSurfaceDestroyed();
    }

    public void onSizeChanged(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        updateSize(null);
    }

    /** The camera stream's size, in the view's orientation. */
    public void setStreamSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        updateSize(null);
    }

    /** Recomputes the crop for the current sizes, then calls back. */
    protected abstract void updateSize(@Nullable ReadyCallback readyCallback);

    public boolean isSizeKnown() {
        return previewWidth > 0 && previewHeight > 0 && outputWidth > 0 && outputHeight > 0;
    }

    /** True when the stream is cropped to fill the view. */
    public boolean isCropping() {
        return needsScale;
    }

    @NonNull
    public CameraSize getSurfaceSize() {
        return new CameraSize(outputWidth, outputHeight);
    }

    /** Lays the inputs out for the display rotation. */
    public void updateLayout(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    /** The rotation frames are drawn with. */
    public void setDrawRotation(int rotation) {
        updateLayout(rotation);
    }

    public void setMode(DualInputMode mode) {
        dualInputMode = mode;
    }

    public DualInputMode getDualInputTextureMode() {
        return dualInputMode;
    }

    public void setFrontCameraFirst(boolean frontCameraFirst) {
        this.frontCameraFirst = frontCameraFirst;
    }

    /**
     * Whether the primary camera is drawn in the first region. The engine hands input 0 to the
     * primary camera, and input 0 keeps region 0 until advanceRects.
     */
    public boolean isPrimaryFirst() {
        return true;
    }

    public void setZoomLevel(float zoomLevel) {
    }

    public void setMirror(boolean mirror) {
    }
}

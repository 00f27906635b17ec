package com.torbelio.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.CameraMode;
import com.torbelio.cameraview.controls.GridMode;
import com.torbelio.cameraview.controls.Mode;
import com.torbelio.cameraview.engine.BaseEngine;
import com.torbelio.cameraview.engine.Camera2Engine;
import com.torbelio.cameraview.engine.CameraEngine;
import com.torbelio.cameraview.engine.orchestrator.CameraState;
import com.torbelio.cameraview.filter.GlFilter;
import com.torbelio.cameraview.frame.Frame;
import com.torbelio.cameraview.gesture.Gesture;
import com.torbelio.cameraview.internal.CountDownLayout;
import com.torbelio.cameraview.internal.FaceRangeLayout;
import com.torbelio.cameraview.internal.FocusLayout;
import com.torbelio.cameraview.internal.GridLinesLayout;
import com.torbelio.cameraview.markers.AutoFocusMarker;
import com.torbelio.cameraview.preview.CameraPreview;
import com.torbelio.cameraview.preview.GlCameraPreview;
import com.torbelio.cameraview.size.CameraSize;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera view: a GL preview of one or two cameras run by a Camera2Engine, with the focus,
 * grid, face and countdown layers over it. It opens the camera while its lifecycle owner is
 * resumed and the camera is wanted (setOpenCamera), turns touches into focus, exposure and zoom,
 * records videos with fed PCM, and tells its CameraControllers what happens, on the main thread.
 */
public class CameraView extends FrameLayout implements BaseEngine.Callback, LifecycleObserver {

    /** Receives a picture of the preview. */
    public interface FrameCallback {
        void onFrame(@NonNull Bitmap bitmap);
    }

    private final GlCameraPreview preview;
    private final Camera2Engine engine;
    private final FocusLayout focusLayout;
    private final GridLinesLayout gridLinesLayout;
    private final FaceRangeLayout faceRangeLayout;
    private final List<CameraController> listeners = new CopyOnWriteArrayList<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private Lifecycle lifecycle;
    private boolean openCamera;
    private int videoBitRate;
    private PointF downPoint;
    private boolean focusTouch;

    public CameraView(@NonNull Context context) {
        this(context, null);
    }

    public CameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        preview = new GlCameraPreview(context, this);
        engine = new Camera2Engine(this);
        engine.setPreview(preview);
        gridLinesLayout = new GridLinesLayout(context);
        gridLinesLayout.setGridMode(GridMode.OFF);
        addView(gridLinesLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        faceRangeLayout = new FaceRangeLayout(context);
        addView(faceRangeLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        focusLayout = new FocusLayout(context);
        addView(focusLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        focusLayout.setCameraView(this);
        focusLayout.setOnFocusListener(new FocusLayout.FocusListener() {
            @Override
            public void onZoomChanged(float newValue, PointF[] fingers) {
                engine.setZoom(newValue, fingers, true);
            }

            @Override
            public void onExposureChanged(float newValue, float[] bounds, PointF[] fingers) {
                engine.setExposureCorrection(newValue, bounds, fingers, true);
            }
        });
        addView(new CountDownLayout(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    //region lifecycle

    public void setLifecycleOwner(@NonNull LifecycleOwner owner) {
        if (lifecycle != null) lifecycle.removeObserver(this);
        lifecycle = owner.getLifecycle();
        lifecycle.addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        preview.onResume();
        if (openCamera) open();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        close();
        preview.onPause();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        clearCameraListeners();
        preview.onDestroy();
    }

    private boolean isResumed() {
        return lifecycle == null || lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /** Whether the camera is wanted; it opens now if the owner is resumed. */
    public void setOpenCamera(boolean openCamera) {
        this.openCamera = openCamera;
        if (openCamera && isResumed()) open();
    }

    private void open() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        engine.getAngles().setDisplayOffset(windowManager.getDefaultDisplay().getRotation() * 90);
        engine.start();
    }

    public void close() {
        engine.stop();
    }

    /** True once the camera opened, until close. */
    public boolean isOpened() {
        return engine.getState().isAtLeast(CameraState.ENGINE) && engine.getTargetState().isAtLeast(CameraState.ENGINE);
    }

    //endregion

    //region camera choice and options

    @NonNull
    public CameraEngine getCameraEngine() {
        return engine;
    }

    @NonNull
    public FocusLayout getFocusLayout() {
        return focusLayout;
    }

    public void setMode(@NonNull CameraMode mode) {
        engine.setMode(mode == CameraMode.PICTURE ? Mode.PICTURE : Mode.VIDEO);
    }

    /** The cameras to show, primaryIndex the one in front; restart reopens an open camera. */
    public void setFacing(@NonNull CameraFacing[] facings, int primaryIndex, boolean restart) {
        engine.setFacings(facings, primaryIndex, restart);
    }

    @NonNull
    public CameraFacing[] getFacing() {
        return engine.getFacings();
    }

    public boolean isBackCamera() {
        return engine.getFacings()[0] != CameraFacing.FRONT;
    }

    public boolean isDualCamera() {
        return engine.isDualCamera();
    }

    @Nullable
    public CameraOptions getCameraOptions() {
        return engine.getCameraOptions();
    }

    /** Whether the open camera streams 3840x2160. */
    public boolean is4KSupported() {
        CameraOptions options = getCameraOptions();
        if (options == null) return false;
        for (CameraSize size : options.getSupportedSizes()) {
            if (Math.max(size.getWidth(), size.getHeight()) >= 3840 && Math.min(size.getWidth(), size.getHeight()) >= 2160) return true;
        }
        return false;
    }

    /** Whether the open camera previews at 60 frames a second. */
    public boolean isHighFrameRateSupported() {
        CameraOptions options = getCameraOptions();
        return options != null && options.getPreviewFrameRateMaxValue() >= 60;
    }

    /** Whether the preview runs faster than 30 frames a second. */
    public boolean getSpeedPreview() {
        return engine.getPreviewFrameRate() > 30;
    }

    public CameraPreview.DualInputMode getDualInputTextureMode() {
        return preview.getDualInputTextureMode();
    }

    //endregion

    //region parameters

    /** The video size, in the view's orientation; force opens the wanted camera with it now. */
    public void setVideoSize(@NonNull CameraSize size, boolean force) {
        engine.setVideoSize(size);
        if (force && openCamera && isResumed()) open();
    }

    public void setPictureSize(@NonNull CameraSize size) {
        engine.setPictureSize(size);
    }

    public void setVideoBitRate(int videoBitRate) {
        this.videoBitRate = videoBitRate;
    }

    public void setPreviewFrameRate(float fps) {
        engine.setPreviewFrameRate(fps);
    }

    /** Zoom from 0 (none) to 1 (the camera's largest). */
    public void setZoomLevel(float zoom) {
        engine.setZoom(zoom, null, false);
    }

    public float getZoom() {
        return engine.getZoom();
    }

    public void setExposureCorrection(float value) {
        CameraOptions options = getCameraOptions();
        float[] bounds = options == null ? new float[2]
                : new float[]{options.getExposureCorrectionMinValue(), options.getExposureCorrectionMaxValue()};
        engine.setExposureCorrection(value, bounds, null, false);
    }

    public float getExposureCorrection() {
        return engine.getExposureCorrectionValue();
    }

    public void setGrid(@NonNull GridMode gridMode) {
        gridLinesLayout.setGridMode(gridMode);
    }

    @NonNull
    public GlFilter getFilter() {
        return preview.getFilter();
    }

    public void setFilter(@NonNull GlFilter filter) {
        preview.setFilter(filter);
    }

    //endregion

    //region touch

    /** A touch landed here: the camera drawn under it becomes the one focus and zoom act on. */
    public void setTouchPoint(@NonNull PointF point) {
        engine.selectCameraAt(point);
    }

    /**
     * Touches go to the focus layer; a tap it takes as a focus point (one finger, no drag) also
     * meters focus and exposure there.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isOpened()) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPoint = new PointF(event.getX(), event.getY());
                focusTouch = focusLayout.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                if (!focusTouch) break;
                focusLayout.onTouchEvent(event);
                if (downPoint != null && Math.hypot(event.getX() - downPoint.x, event.getY() - downPoint.y) < touchSlop) {
                    engine.startAutoFocus(null, Gesture.TAP, new PointF(event.getX(), event.getY()));
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                downPoint = null;
                focusTouch = true;
                focusLayout.onTouchEvent(event);
                break;
            default:
                if (focusTouch) focusLayout.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    //endregion

    //region pictures and videos

    /** Calls back, on the GL thread, with the preview as last drawn (blank before the first frame). */
    public void captureFrame(@NonNull final FrameCallback callback) {
        ((GLSurfaceView) preview.getView()).queueEvent(() -> {
            GlFilter filter = preview.getFilter();
            GlFilter.Frame frame = filter == null ? null : filter.getFrame();
            callback.onFrame(frame != null ? frame.toBitmap()
                    : Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888));
        });
    }

    /** A picture of the preview, to cover it while the camera is reconfigured. */
    public void takeSnapshot(@NonNull FrameCallback callback) {
        captureFrame(callback);
    }

    /** Records the preview and the fed PCM into file at size (view orientation) and the set bitrate. */
    public void takeVideo(@NonNull File file, @NonNull CameraSize size) {
        VideoCapture.Options options = new VideoCapture.Options();
        options.file = file;
        options.size = size;
        options.videoBitRate = videoBitRate;
        engine.takeVideoSnapshot(options);
    }

    /** PCM for the running recording: 48 kHz, stereo, 16 bit. */
    public void feedAudioData(@NonNull byte[] data, int length, boolean endOfStream) {
        engine.feedAudioData(data, length, endOfStream);
    }

    public void stopVideoRecording(boolean cameraClosing) {
        engine.stopVideo(cameraClosing);
    }

    /** Milliseconds recorded by the running video, or by the last one. */
    public long getTimeStamp() {
        return engine.getVideoTimeStamp();
    }

    //endregion

    //region listeners

    public void addCameraListener(@NonNull CameraController listener) {
        listeners.add(listener);
    }

    public void removeCameraListener(@NonNull CameraController listener) {
        listeners.remove(listener);
    }

    public void clearCameraListeners() {
        listeners.clear();
    }

    private interface Dispatch {
        void to(CameraController listener);
    }

    private void dispatch(final Dispatch dispatch) {
        uiHandler.post(() -> {
            for (CameraController listener : listeners) dispatch.to(listener);
        });
    }

    @Override
    public void dispatchOnCameraOpened(@NonNull final CameraOptions options) {
        engine.setFaceDetectionListener((faces, faceCountChanged) -> {
            BaseEngine.DetectedFace[] viewFaces = new BaseEngine.DetectedFace[faces.length];
            for (int i = 0; i < faces.length; i++) {
                Rect r = faces[i].rect;
                viewFaces[i] = new BaseEngine.DetectedFace(faces[i].score, new Rect(
                        (r.left + 1000) * getWidth() / 2000, (r.top + 1000) * getHeight() / 2000,
                        (r.right + 1000) * getWidth() / 2000, (r.bottom + 1000) * getHeight() / 2000));
            }
            uiHandler.post(() -> faceRangeLayout.setFaces(viewFaces, true));
        });
        uiHandler.post(focusLayout::refreshCameraOptions);
        dispatch(listener -> listener.onCameraOpened(options));
    }

    @Override
    public void dispatchError(@NonNull final CameraException exception) {
        dispatch(listener -> listener.onCameraError(exception));
    }

    @Override
    public void onCameraUnavailable() {
        dispatchError(new CameraException(3));
    }

    @Override
    public void onPreviewStarting() {
        // The preview layer sizes itself when the engine hands it the stream size.
    }

    @Override
    public void dispatchOnFocusStart(@Nullable AutoFocusMarker marker, @NonNull final PointF point) {
        dispatch(listener -> listener.onAutoFocusStart(point));
    }

    @Override
    public void dispatchOnFocusEnd(@Nullable AutoFocusMarker marker, final boolean success, @NonNull final PointF point) {
        dispatch(listener -> listener.onAutoFocusEnd(success, point));
    }

    @Override
    public void dispatchOnZoomChanged(final float newValue, @Nullable final PointF[] fingers) {
        dispatch(listener -> listener.onZoomChanged(newValue, new float[]{0, 1}, fingers));
    }

    @Override
    public void dispatchOnExposureCorrectionChanged(final float newValue, @NonNull final float[] bounds, @Nullable final PointF[] fingers) {
        dispatch(listener -> listener.onExposureCorrectionChanged(newValue, bounds, fingers));
    }

    /** This view runs no frame processors, so frames go straight back to the camera. */
    @Override
    public void dispatchFrame(@NonNull Frame frame) {
        frame.release();
    }

    @Override
    public void dispatchOnPictureTaken(@NonNull final PictureCapture.Options result) {
        dispatch(listener -> listener.onPictureTaken(new PictureCapture(result)));
    }

    @Override
    public void dispatchOnVideoTaken(@NonNull final VideoCapture.Options result) {
        dispatch(listener -> listener.onVideoTaken(new VideoCapture(result)));
    }

    @Override
    public void dispatchOnVideoRecordingStart(final long startNanos) {
        dispatch(listener -> listener.onVideoRecordingStart(startNanos));
    }

    @Override
    public void dispatchOnVideoRecordingEnd() {
        dispatch(CameraController::onVideoRecordingEnd);
    }

    @Override
    public void dispatchOnVideoBitrateChanged(final int bitrate) {
        dispatch(listener -> listener.onVideoBitrateChanged(bitrate));
    }

    //endregion
}

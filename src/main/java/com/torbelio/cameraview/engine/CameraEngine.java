/*
 * Drives the cameras through the states OFF, ENGINE, BIND and PREVIEW by scheduling each step as a
 * state change on the orchestrator, while the steps themselves are abstract methods a subclass
 * implements. start chains the steps forward, each continuation running on the worker's executor
 * only after the one before succeeds; stop schedules them backward, and the preview's surface
 * callbacks bind or unbind in between. It also picks capture, preview stream and frame processing
 * sizes by scoring camera sizes against a target, queues picture and video requests that need BIND
 * or PREVIEW, and passes recorder results to the owner callback, clearing the recorder fields that
 * block new requests.
 */
package com.torbelio.cameraview.engine;

import android.graphics.PointF;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.torbelio.cameraview.CameraException;
import com.torbelio.cameraview.CameraOptions;
import com.torbelio.cameraview.PictureCapture;
import com.torbelio.cameraview.VideoCapture;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.Flash;
import com.torbelio.cameraview.controls.Hdr;
import com.torbelio.cameraview.controls.Mode;
import com.torbelio.cameraview.controls.PictureFormat;
import com.torbelio.cameraview.controls.WhiteBalance;
import com.torbelio.cameraview.engine.offset.Angles;
import com.torbelio.cameraview.engine.offset.Axis;
import com.torbelio.cameraview.engine.offset.Reference;
import com.torbelio.cameraview.engine.orchestrator.CameraState;
import com.torbelio.cameraview.frame.FrameManager;
import com.torbelio.cameraview.gesture.Gesture;
import com.torbelio.cameraview.markers.AutoFocusMarker;
import com.torbelio.cameraview.picture.PictureRecorder;
import com.torbelio.cameraview.preview.CameraPreview;
import com.torbelio.cameraview.size.AspectRatio;
import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.cameraview.video.SnapshotVideoRecorder;
import com.torbelio.cameraview.video.VideoRecorder;

import java.util.List;

/**
 * The camera engine: the start and stop sequence (cameras open, preview surfaces bound, preview
 * running), the sizes chosen for capture and preview, and the camera parameters. Camera2Engine
 * does the steps on the cameras.
 */
public abstract class CameraEngine extends BaseEngine implements CameraPreview.SurfaceCallback {

    /** Tells whether the phone has an optional feature. */
    public interface FeatureChecker {
        boolean isSupported(int feature);
    }

    protected CameraPreview preview;
    protected CameraOptions cameraOptions;
    /**
     * In the sensor's orientation; onTargetSizeChanged compares a fresh computeCaptureSize against
     * it to decide whether to rebind.
     */
    protected CameraSize captureSize;
    /**
     * In the sensor's orientation; null until set, in which case the size getters return null and
     * computeFrameProcessingSize uses 640x480 instead.
     */
    protected CameraSize previewStreamSize;
    protected CameraSize frameProcessingSize;
    protected int frameProcessingFormat;
    protected boolean frameProcessorsEnabled;
    protected Flash flash = Flash.OFF;
    protected Hdr hdr = Hdr.OFF;
    protected Location location;
    protected WhiteBalance whiteBalance = WhiteBalance.AUTO;
    protected PictureFormat pictureFormat = PictureFormat.JPEG;
    protected boolean playSounds;
    protected float zoomValue;
    protected float exposureCorrectionValue;
    protected int previewFrameRate;
    protected boolean antishakeEnabled;
    /**
     * One back camera unless setFacings replaces it.
     */
    protected CameraFacing[] facings = {CameraFacing.BACK_NORMAL};
    protected int multiCameraMode = -1;
    /**
     * Set by setFacings together with the facings array.
     */
    protected int primaryCameraIndex;
    protected FeatureChecker featureChecker;
    protected boolean featureSupported;
    protected int snapshotRotationMode;
    /**
     * Non-null while a video records: takeVideoSnapshot is ignored then, and onVideoResult clears
     * it.
     */
    protected VideoRecorder videoRecorder;
    /**
     * Non-null while a picture is being taken; both picture requests are ignored then, and
     * onPictureResult clears it.
     */
    protected PictureRecorder pictureRecorder;
    protected Task<Void> flashTask;
    protected Task<Void> hdrTask;
    protected Task<Void> locationTask;
    protected Task<Void> whiteBalanceTask;
    protected Task<Void> zoomTask;
    protected Task<Void> exposureCorrectionTask;
    protected Task<Void> playSoundsTask;
    protected Task<Void> previewFrameRateTask;

    private final Angles angles = new Angles();
    /**
     * Starts in VIDEO, so computeCaptureSize targets videoSize and picks from preview sizes until
     * setMode(PICTURE).
     */
    private Mode mode = Mode.VIDEO;
    private CameraSize videoSize;
    private CameraSize pictureSize;
    private boolean pictureMetering = true;
    private boolean pictureSnapshotMetering;
    /**
     * Fixed and above zero, so shouldResetAutoFocus always returns true.
     */
    private final long autoFocusResetDelay = 3000;
    /**
     * Created on the first getFrameManager call.
     */
    private FrameManager frameManager;
    /**
     * Keeps the last recording's time stamp after onVideoResult clears videoRecorder.
     */
    private long videoTimeStamp;

    protected CameraEngine(@NonNull Callback callback) {
        super(callback);
    }

    //region start and stop

    public void setPreview(@NonNull CameraPreview preview) {
        this.preview = preview;
        // Registers this engine so onSurfaceAvailable and onSurfaceDestroyed are called for this
        // preview.
        preview.setSurfaceCallback(this);
    }

    /** Opens the cameras, then binds and starts the preview once its surface exists. */
    public void start() {
        // onSuccessTask runs the next step only when the one before succeeds, so a failed open
        // skips binding, and a canceled bind (no surface yet) skips the preview until
        // onSurfaceAvailable resumes from BIND.
        getOrchestrator().scheduleStateChange(CameraState.OFF, CameraState.ENGINE, true, this::startEngine)
                .onSuccessTask(worker.getExecutor(), v -> startBind())
                .onSuccessTask(worker.getExecutor(), v -> startPreview());
    }

    /** Stops any video, then the preview, the binding and the cameras, each if it runs. */
    public void stop() {
        // The video stop is queued first so the recorder is told the camera is closing before the
        // preview and cameras go.
        if (videoRecorder != null) stopVideo(true);
        // Scheduled preview first, then binding, then engine, the reverse of start.
        getOrchestrator().scheduleStateChange(CameraState.PREVIEW, CameraState.BIND, false, this::stopPreview);
        getOrchestrator().scheduleStateChange(CameraState.BIND, CameraState.ENGINE, false, this::stopBinding);
        getOrchestrator().scheduleStateChange(CameraState.ENGINE, CameraState.OFF, true, this::stopEngine);
    }

    public void restart() {
        // Schedules the whole stop sequence before the start sequence, so the cameras are reopened
        // with the current mode and facings.
        stop();
        start();
    }

    /** Unbinds and binds again with freshly computed sizes, if bound. */
    public void restartBind() {
        getOrchestrator().scheduleStateChange(CameraState.PREVIEW, CameraState.BIND, false, this::stopPreview);
        // Only this unbind step is chained; startBind and startPreview follow once it succeeds,
        // and the cameras stay open in ENGINE throughout.
        getOrchestrator().scheduleStateChange(CameraState.BIND, CameraState.ENGINE, false, this::stopBinding)
                .onSuccessTask(worker.getExecutor(), v -> startBind())
                .onSuccessTask(worker.getExecutor(), v -> startPreview());
    }

    private Task<Void> startEngine() {
        // Fails the job with reason 1 when the requested facings can't be resolved, before any
        // camera is opened.
        if (!collectCameraInfo(facings)) throw new CameraException(1);
        return openCameras().onSuccessTask(worker.getExecutor(), options -> {
            // The owner gets the opened cameras' options inside this job, and only then does the
            // task resolve to null.
            getCallback().dispatchOnCameraOpened(options);
            return Tasks.forResult(null);
        });
    }

    private Task<Void> startBind() {
        return getOrchestrator().scheduleStateChange(CameraState.ENGINE, CameraState.BIND, true,
                () -> preview != null && preview.hasSurface() ? startBinding() : Tasks.forCanceled());
    }

    private Task<Void> startPreview() {
        return getOrchestrator().scheduleStateChange(CameraState.BIND, CameraState.PREVIEW, true, this::startPreviewInternal);
    }

    @Override
    public void onSurfaceAvailable() {
        // The same bind-then-preview pair that start chains after opening the cameras.
        startBind().onSuccessTask(worker.getExecutor(), v -> startPreview());
    }

    @Override
    public void onSurfaceDestroyed() {
        // Goes back only to ENGINE: the cameras stay open so a new surface can rebind without
        // reopening them.
        getOrchestrator().scheduleStateChange(CameraState.PREVIEW, CameraState.BIND, false, this::stopPreview);
        getOrchestrator().scheduleStateChange(CameraState.BIND, CameraState.ENGINE, false, this::stopBinding);
    }

    @EngineThread
    protected abstract boolean collectCameraInfo(@NonNull CameraFacing... facings);

    @EngineThread
    @NonNull
    protected abstract Task<CameraOptions> openCameras();

    @EngineThread
    @NonNull
    protected abstract Task<Void> startBinding();

    @EngineThread
    @NonNull
    protected abstract Task<Void> startPreviewInternal();

    @EngineThread
    @NonNull
    protected abstract Task<Void> stopPreview();

    @EngineThread
    @NonNull
    protected abstract Task<Void> stopBinding();

    @EngineThread
    @NonNull
    protected abstract Task<Void> stopEngine();

    //endregion

    //region sizes

    @NonNull
    public Angles getAngles() {
        return angles;
    }

    @NonNull
    public Mode getMode() {
        return mode;
    }

    public void setMode(@NonNull Mode mode) {
        // A repeated mode is a no-op; otherwise running cameras are restarted, since the capture
        // size is chosen per mode.
        if (mode == this.mode) return;
        this.mode = mode;
        if (getState() != CameraState.OFF) restart();
    }

    /** The cameras to open, the primary one first; restart reopens running cameras with them. */
    public void setFacings(@NonNull CameraFacing[] facings, int primaryIndex, boolean restart) {
        // The array is kept as given, not copied.
        this.facings = facings;
        this.primaryCameraIndex = primaryIndex;
        // Checks the target state, not the current one, so cameras still being started are
        // restarted with the new facings too.
        if (restart && getTargetState() != CameraState.OFF) restart();
    }

    @NonNull
    public CameraFacing[] getFacings() {
        return facings;
    }

    /** The size videos are recorded at, in the view's orientation; a bound preview is rebound for it. */
    public void setVideoSize(@NonNull CameraSize size) {
        videoSize = size;
        onTargetSizeChanged();
    }

    /** The size pictures are taken at, in the view's orientation. */
    public void setPictureSize(@NonNull CameraSize size) {
        pictureSize = size;
        onTargetSizeChanged();
    }

    private void onTargetSizeChanged() {
        // Queued as a job so it runs after the state changes already scheduled; below BIND nothing
        // happens, and an unchanged capture size skips onPreviewSizeChanged.
        getOrchestrator().queue("target size", true, () -> {
            if (getState().isAtLeast(CameraState.BIND) && !computeCaptureSize().equals(captureSize)) {
                onPreviewSizeChanged();
            }
        });
    }

    @EngineThread
    protected abstract void onPreviewSizeChanged();

    @EngineThread
    @NonNull
    protected abstract List<CameraSize> collectPreviewSizes();

    @EngineThread
    @NonNull
    protected abstract List<CameraSize> collectPictureSizes();

    /** The camera size nearest the requested video or picture size, in the sensor's orientation. */
    @NonNull
    protected CameraSize computeCaptureSize() {
        // The target is in the view's orientation and is flipped when the sensor is rotated
        // against the view, for example 1080x1920 becomes 1920x1080. Video mode picks from the
        // preview sizes, picture mode from the picture sizes.
        CameraSize target = mode == Mode.PICTURE ? pictureSize : videoSize;
        if (target != null && angles.flip(Reference.SENSOR, Reference.VIEW)) target = target.flip();
        return chooseSize(mode == Mode.PICTURE ? collectPictureSizes() : collectPreviewSizes(), target);
    }

    /** The preview size nearest the capture size, so the preview shows what is recorded. */
    @NonNull
    protected CameraSize computePreviewStreamSize() {
        // With no capture size yet, chooseSize falls back to 1920x1080.
        return chooseSize(collectPreviewSizes(), captureSize);
    }

    /** A preview size of about 640 wide with the preview's ratio. */
    @NonNull
    protected CameraSize computeFrameProcessingSize() {
        // Integer arithmetic keeps the stream's ratio at a width of 640: a 1920x1080 stream gives
        // 640*1080/1920 = 360, so the target is 640x360; without a stream, 640x480.
        CameraSize stream = previewStreamSize != null ? previewStreamSize : new CameraSize(640, 480);
        return chooseSize(collectPreviewSizes(), new CameraSize(640, 640 * stream.getHeight() / stream.getWidth()));
    }

    /**
     * The size whose ratio is nearest the target, and among those the nearest in area (a ratio
     * off by 0.01 weighs as much as an area off by the target's). Without a target, 1920x1080.
     */
    private CameraSize chooseSize(List<CameraSize> sizes, @Nullable CameraSize target) {
        // Worked example for the default 1920x1080 (ratio 1.778, area 2073600): 1280x720 scores 0
        // + 1152000/2073600 = 0.56, while 1440x1080 scores 0.444*100 + 518400/2073600 = 44.69, so
        // 1280x720 wins.
        if (target == null) target = new CameraSize(1920, 1080);
        float ratio = (float) target.getWidth() / target.getHeight();
        double area = (double) target.getWidth() * target.getHeight();
        // With an empty list the target itself is returned, even though the camera may not offer
        // it.
        CameraSize best = target;
        double bestScore = Double.MAX_VALUE;
        for (CameraSize size : sizes) {
            double score = Math.abs((float) size.getWidth() / size.getHeight() - ratio) * 100
                    + Math.abs(size.getWidth() * (double) size.getHeight() - area) / area;
            // Strictly smaller, so on a tie the size listed first wins.
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        return best;
    }

    @Nullable
    private CameraSize oriented(@Nullable CameraSize sensorSize, @NonNull Reference reference) {
        // A size not computed yet stays null for every reference.
        if (sensorSize == null) return null;
        return angles.flip(Reference.SENSOR, reference) ? sensorSize.flip() : sensorSize;
    }

    @Nullable
    public CameraSize getPreviewStreamSize(@NonNull Reference reference) {
        return oriented(previewStreamSize, reference);
    }

    @Nullable
    public CameraSize getPictureSize(@NonNull Reference reference) {
        return oriented(captureSize, reference);
    }

    /** The whole preview frame a snapshot is cut from. */
    @Nullable
    public CameraSize getUncroppedSnapshotSize(@NonNull Reference reference) {
        // Same size as the preview stream, since a snapshot is cut from the preview frame.
        return getPreviewStreamSize(reference);
    }

    //endregion

    //region frames

    @NonNull
    protected abstract FrameManager createFrameBuffer(int bufferSize);

    @NonNull
    public FrameManager getFrameManager() {
        // The pool size is read only once, at creation; later changes to
        // getFrameProcessingPoolSize don't resize an existing manager.
        if (frameManager == null) frameManager = createFrameBuffer(getFrameProcessingPoolSize());
        return frameManager;
    }

    protected int getFrameProcessingPoolSize() {
        return 2;
    }

    public boolean hasFrameProcessors() {
        return frameProcessorsEnabled;
    }

    public abstract void setHasFrameProcessors(boolean hasFrameProcessors);

    public abstract void setFrameProcessingFormat(int format);

    /** What is drawn over snapshots; this camera view draws nothing over them. */
    @Nullable
    protected Object getOverlay() {
        return null;
    }

    //endregion

    //region pictures and videos

    public void setPictureMetering(boolean enabled) {
        pictureMetering = enabled;
    }

    public boolean getPictureMetering() {
        return pictureMetering;
    }

    public void setPictureSnapshotMetering(boolean enabled) {
        pictureSnapshotMetering = enabled;
    }

    public boolean getPictureSnapshotMetering() {
        return pictureSnapshotMetering;
    }

    public void takePicture(@NonNull final PictureCapture.Options options) {
        // Tied to BIND, since a full picture doesn't need the preview running; a picture already
        // in progress makes this request a no-op.
        getOrchestrator().scheduleStateful("take picture", CameraState.BIND, () -> {
            if (pictureRecorder == null) onTakePicture(options, pictureMetering);
        });
    }

    public void takePictureSnapshot(@NonNull final PictureCapture.Options options) {
        getOrchestrator().scheduleStateful("take picture snapshot", CameraState.PREVIEW, () -> {
            // The output ratio comes from the preview stream in the view's orientation; with no
            // stream size yet the request is dropped.
            CameraSize size = getPreviewStreamSize(Reference.VIEW);
            if (pictureRecorder == null && size != null) {
                onTakePictureSnapshot(options, AspectRatio.of(size.getWidth(), size.getHeight()), pictureSnapshotMetering);
            }
        });
    }

    /** Records the GL preview into the options' file, at their size. */
    public void takeVideoSnapshot(@NonNull final VideoCapture.Options options) {
        getOrchestrator().scheduleStateful("take video snapshot", CameraState.BIND, () -> {
            // Only one recording at a time: a running one makes this request a no-op.
            if (videoRecorder != null) return;
            // options.size must be set, as its width and height are read here; the rotation is the
            // view-to-output offset.
            onTakeVideoSnapshot(options, AspectRatio.of(options.size.getWidth(), options.size.getHeight()),
                    angles.offset(Reference.VIEW, Reference.OUTPUT, Axis.ABSOLUTE));
        });
    }

    public void stopVideo(final boolean cameraClosing) {
        getOrchestrator().queue("stop video", true, () -> {
            // The flag is passed on so the recorder knows whether the cameras are closing; with no
            // recording this does nothing.
            if (videoRecorder != null) videoRecorder.stop(cameraClosing);
        });
    }

    /** Passes PCM to a running snapshot recording; it is dropped otherwise. */
    public void feedAudioData(@NonNull byte[] data, int length, boolean endOfStream) {
        // Read into a local once, so the type check and the call see the same recorder even if
        // onVideoResult clears the field meanwhile.
        VideoRecorder recorder = videoRecorder;
        if (recorder instanceof SnapshotVideoRecorder) ((SnapshotVideoRecorder) recorder).feedAudio(data, length, endOfStream);
    }

    /** Milliseconds recorded by the running video, or by the last one. */
    public long getVideoTimeStamp() {
        VideoRecorder recorder = videoRecorder;
        // Falls back to the stored value, which stays 0 before any recording has finished.
        return recorder != null ? recorder.getTimeStamp() : videoTimeStamp;
    }

    @EngineThread
    protected abstract void onTakePicture(@NonNull PictureCapture.Options options, boolean doMetering);

    @EngineThread
    protected abstract void onTakePictureSnapshot(@NonNull PictureCapture.Options options, @NonNull AspectRatio outputRatio, boolean doMetering);

    @EngineThread
    protected abstract void onTakeVideo(@NonNull VideoCapture.Options options);

    @EngineThread
    protected abstract void onTakeVideoSnapshot(@NonNull VideoCapture.Options options, @NonNull AspectRatio outputRatio, int rotation);

    public void onPictureResult(@Nullable PictureCapture.Options options, @Nullable Exception exception) {
        // Cleared before dispatching, so a picture requested from the callback is not ignored; a
        // null result becomes an error with reason 4 wrapping the given exception.
        pictureRecorder = null;
        if (options != null) {
            getCallback().dispatchOnPictureTaken(options);
        } else {
            getCallback().dispatchError(new CameraException(exception, 4));
        }
    }

    public void onVideoRecordingStart(long startNanos) {
        getCallback().dispatchOnVideoRecordingStart(startNanos);
    }

    public void onVideoBitrateChanged(int bitrate) {
        getCallback().dispatchOnVideoBitrateChanged(bitrate);
    }

    public void onVideoRecordingEnd() {
        getCallback().dispatchOnVideoRecordingEnd();
    }

    public void onVideoResult(@Nullable VideoCapture.Options options, @Nullable Exception exception) {
        // The time stamp is saved before the recorder is dropped, so getVideoTimeStamp still
        // reports the finished recording; a null result becomes an error with reason 5.
        if (videoRecorder != null) videoTimeStamp = videoRecorder.getTimeStamp();
        videoRecorder = null;
        if (options != null) {
            getCallback().dispatchOnVideoTaken(options);
        } else {
            getCallback().dispatchError(new CameraException(exception, 5));
        }
    }

    //endregion

    //region parameters, done by the camera engine

    @Nullable
    public CameraOptions getCameraOptions() {
        return cameraOptions;
    }

    public boolean isAntishakeSupported() {
        // False until camera options exist, that is before the cameras are opened.
        return cameraOptions != null && cameraOptions.isVideoStabilizationSupported();
    }

    public void setAntishake(boolean enabled) {
        antishakeEnabled = enabled;
    }

    public boolean shouldResetAutoFocus() {
        // Derived from the fixed delay rather than stored.
        return autoFocusResetDelay > 0;
    }

    public long getAutoFocusResetDelay() {
        return autoFocusResetDelay;
    }

    public abstract void setFlash(@NonNull Flash flash);

    public abstract void setLocation(@Nullable Location location);

    public abstract void setWhiteBalance(@NonNull WhiteBalance whiteBalance);

    public abstract void setHdr(@NonNull Hdr hdr);

    public abstract void setPictureFormat(@NonNull PictureFormat pictureFormat);

    public abstract void setPlaySounds(boolean playSounds);

    public abstract void setPreviewFrameRate(float fps);

    /** The fixed preview frame rate, 0 for the camera's own choice around 30. */
    public float getPreviewFrameRate() {
        // The stored whole number is returned as a float.
        return previewFrameRate;
    }

    public abstract float getZoom();

    public abstract void setZoom(float zoom, @Nullable PointF[] points, boolean notify);

    public abstract float getExposureCorrectionValue();

    public abstract void setExposureCorrection(float value, @NonNull float[] bounds, @Nullable PointF[] points, boolean notify);

    public abstract void setExposureCorrectionAt(float value, @NonNull float[] bounds, @Nullable PointF[] points, boolean notify, int position);

    public abstract float getExposureCorrectionValueAt(int position);

    public abstract boolean isAutoExposureEnabledAt(int position);

    public abstract boolean isAutoExposureEnabled();

    @Nullable
    public abstract CameraOptions getCamera2Options();

    public abstract void selectCameraAt(PointF point);

    public abstract int getFocusedPosition();

    public abstract int getPositionAt(PointF point);

    public abstract boolean setFaceDetectionEnabled(boolean enabled);

    public abstract void setFaceDetectionListener(FaceDetectionListener listener);

    public abstract FaceDetectionSupport getFaceDetectionSupport();

    public abstract int getSensorOrientation();

    public abstract boolean isAutoFocusActive();

    public abstract boolean isDualCamera();

    public abstract void startAutoFocus(@Nullable AutoFocusMarker marker, @NonNull Gesture gesture, @NonNull PointF point);

    public abstract void cancelAutoFocus();

    //endregion
}

/*
 * Runs one or more Camera2 devices side by side for a shared preview. Each opened camera id gets a
 * CameraSlot holding its device, characteristics, capture session, request builder and last
 * result, and an active slot index picks the slot that answers focus, zoom, exposure and Action
 * calls. The lifecycle runs collectCameraInfo to choose ids, openCameras to open them and build
 * preview requests, startBinding to create one capture session per slot with preview, picture,
 * video and frame outputs, and startPreviewInternal to send repeating requests; the stop methods
 * undo these steps in reverse. Setting changes are scheduled on the orchestrator and then applied
 * slot by slot, capture results fan out to the registered Actions through each slot's callback,
 * and frames from the shared ImageReader go to the frame manager.
 */
package com.torbelio.cameraview.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.torbelio.cameraview.Camera2Settings;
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
import com.torbelio.cameraview.engine.action.Action;
import com.torbelio.cameraview.engine.action.ActionHolder;
import com.torbelio.cameraview.engine.action.Actions;
import com.torbelio.cameraview.engine.action.BaseAction;
import com.torbelio.cameraview.engine.action.CompletionCallback;
import com.torbelio.cameraview.engine.action.LogAction;
import com.torbelio.cameraview.engine.mappers.Camera2Mapper;
import com.torbelio.cameraview.engine.metering.MeteringAction;
import com.torbelio.cameraview.engine.metering.MeteringResetAction;
import com.torbelio.cameraview.engine.offset.Axis;
import com.torbelio.cameraview.engine.offset.Reference;
import com.torbelio.cameraview.engine.options.Camera2Options;
import com.torbelio.cameraview.engine.orchestrator.CameraState;
import com.torbelio.cameraview.frame.Frame;
import com.torbelio.cameraview.frame.FrameManager;
import com.torbelio.cameraview.frame.ImageFrameManager;
import com.torbelio.cameraview.gesture.Gesture;
import com.torbelio.cameraview.markers.AutoFocusMarker;
import com.torbelio.cameraview.picture.Full2PictureRecorder;
import com.torbelio.cameraview.picture.Snapshot2PictureRecorder;
import com.torbelio.cameraview.preview.CameraPreview;
import com.torbelio.cameraview.preview.GlCameraPreview;
import com.torbelio.cameraview.preview.FrameListenerRegistry;
import com.torbelio.cameraview.size.AspectRatio;
import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.cameraview.video.Full2VideoRecorder;
import com.torbelio.cameraview.video.SnapshotVideoRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Acting as the ActionHolder lets metering and focus Actions read and write the active slot's
 * builder, characteristics and last result through the getters at the end of the class. Acting as
 * the image listener lets the shared frame-processing ImageReader report frames to
 * onImageAvailable.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Camera2Engine extends CameraEngine implements ImageReader.OnImageAvailableListener, ActionHolder {
    /**
     * Used as the timeout around the metering action that runs before a full picture or a
     * snapshot. After 2500 ms the picture is taken even if metering has not finished.
     */
    private static final long METERING_DELAY_MS = 2500;
    /**
     * Maximum time to wait for focus & metering to end.
     */
    @VisibleForTesting
    static final long METERING_TIMEOUT_MS = 5000;

    /**
     * Fallback frame format. setFrameProcessingFormat uses it when the current format is still 0
     * and when the requested format is zero or negative.
     */
    private static final int DEFAULT_FRAME_FORMAT = ImageFormat.YUV_420_888;

    private final boolean previewEnabled = false;
    /**
     * Cache for findWideCameraId. Only that method writes it, so the first result found is reused
     * by every later lookup.
     */
    private String wideCameraId;
    /**
     * Cache for findTeleCameraId, written only by that method and reused once set.
     */
    private String teleCameraId;
    /**
     * Short side divided by long side of the preview stream, recomputed in startPreviewInternal;
     * for example 1920x1080 gives 0.5625, the same as the 9/16 default. mapFaceToMetering uses it
     * to trim the crop region down to the visible part.
     */
    private float aspectRatio = 9f / 16;
    /**
     * Engine-wide count of faces in the last reported result, shared by all slots.
     * startPreviewInternal resets it to 0, and processFaces compares against it to decide whether
     * the face count changed.
     */
    private int detectedFaceCount = 0;
    /**
     * The face tracked from one result to the next, so that processFaces keeps reporting the same
     * face when several are found. It is cleared when face detection is turned on.
     */
    private Face lastFace;

    /**
     * Per-camera state. Setters here only store values. Each apply method writes one setting into
     * this slot's own requestBuilder and reports whether it did. Each public set method calls its
     * apply method and, on success, sends the builder again as a repeating request through this
     * slot's session.
     */
    public class CameraSlot {
        private String cameraId;
        private CameraDevice device;
        private CameraCharacteristics characteristics;
        private CameraCaptureSession session;
        private CaptureRequest.Builder requestBuilder;
        private TotalCaptureResult lastResult;
        private Camera2Options config;
        private Surface surface = null;
        private int surfaceIndex = 0;
        /**
         * Only a record of the exposure state. lockAutoExposure sets it false, unlockAutoExposure
         * and triggerAutoFocus set it true, and isAutoExposureEnabled reads it; the flag itself
         * changes nothing in the request.
         */
        private boolean autoExposure = true;

        private Flash flashMode;
        private Location location;
        private WhiteBalance whiteBalance;
        private Hdr hdrMode;
        private boolean antishake = false;
        /**
         * Zoom as a fraction of the digital zoom range. applyZoom maps 0 to 1x and 1 to the device
         * maximum.
         */
        private float zoomLevel;
        private float exposureCompensation;
        /**
         * A value of 0 means no fixed rate: applyPreviewFrameRate then picks the first advertised
         * range that contains 30 fps.
         */
        private int previewFrameRate;
        private int sensorOrientation;
        /**
         * Chosen by selectFaceDetectMode whenever non-null characteristics are set. OFF means this
         * slot cannot do face detection, and setFaceDetectionEnabled then refuses.
         */
        private int faceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
        private boolean faceDetectionEnabled = false;
        /**
         * The scene mode that applySceneMode restores when face detection is turned off. DISABLED
         * makes it switch CONTROL_MODE back to AUTO.
         */
        private int sceneMode = CaptureRequest.CONTROL_SCENE_MODE_DISABLED;
        /**
         * -1 means no face result has been reported since the listener was set, so the first empty
         * array is still delivered once. After that, repeated empty results are skipped.
         */
        private int lastFaceCount = -1;
        /**
         * Crop region used to map face bounds into metering coordinates. It is refreshed after
         * each zoom change and when face detection is turned on, because face bounds come in
         * sensor coordinates that depend on the crop.
         */
        private Rect cropRegion;

        private BaseEngine.FaceDetectionListener faceListener;

        /**
         * Shared by this slot's repeating requests and its one-shot captures. It forwards every
         * event to the engine-wide captureActions list, so every registered Action sees results
         * from every slot, not only from the active one.
         */
        private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
                for (Action action : captureActions) {
                    action.onCaptureStarted(Camera2Engine.this, request);
                }
            }

            @Override
            public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
                for (Action action : captureActions) {
                    action.onCaptureProgressed(Camera2Engine.this, request, partialResult);
                }
            }

            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session,  @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                // Stored before the Actions run, so an Action that calls getLastResult from
                // onCaptureCompleted already sees this result when this is the active slot.
                lastResult = result;
                for (Action action : captureActions) {
                    action.onCaptureCompleted(Camera2Engine.this, request, result);
                }

                // Face handling runs after the Actions for every completed capture, including
                // one-shot captures sent through this callback.
                processFaces(result);
            }
        };

        public String getCameraId() {
            return cameraId;
        }

        public void setCameraId(String id) {
            cameraId = id;
        }

        public CameraDevice getDevice() {
            return device;
        }

        public void setDevice(CameraDevice device) {
            this.device = device;
        }

        public CameraCharacteristics getCharacteristics() {
            return characteristics;
        }

        /**
         * A null argument is accepted, as stopEngine passes one, and leaves faceDetectMode and
         * sensorOrientation as they were.
         */
        public void setCharacteristics(CameraCharacteristics characteristics) {
            this.characteristics = characteristics;
            if (this.characteristics != null) {
                faceDetectMode = selectFaceDetectMode(this.characteristics);
                sensorOrientation = this.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            }
        }

        public CameraCaptureSession getSession() {
            return session;
        }

        public void setSession(CameraCaptureSession session) {
            this.session = session;
        }
        public CaptureRequest.Builder getRequestBuilder() {
            return requestBuilder;
        }

        public void setRequestBuilder(CaptureRequest.Builder builder) {
            requestBuilder = builder;
        }

        public TotalCaptureResult getLastResult() {
            return lastResult;
        }

        public void setLastResult(TotalCaptureResult result) {
            lastResult = result;
        }

        public boolean isAutoExposure() {
            return autoExposure;
        }

        public void setAutoExposure(boolean exposure) {
            autoExposure = exposure;
        }


        public Camera2Options getConfig() {
            return config;
        }

        public void setConfig(Camera2Options config) {
            this.config = config;
        }

        public Surface getSurface() {
            return surface;
        }

        public void setSurface(Surface surface) {
            this.surface = surface;
        }

        public int getSurfaceIndex() {
            return surfaceIndex;
        }

        public void setSurfaceIndex(int index) {
            this.surfaceIndex = index;
        }

        /**
         * The rectangle, in view coordinates, where the preview draws this slot's surface index.
         * selectCameraAt and getPositionAt hit-test taps against it, and startAutoFocus uses it to
         * normalise touch points.
         */
        public RectF getTextureRegion() {
            return preview.getRect(surfaceIndex);
        }

        public float getZoom() {
            return zoomLevel;
        }

        public void setZoomLevel(float zoom) {
            zoomLevel = zoom;
        }

        public float getExposureValue() {
            return exposureCompensation;
        }

        public void setExposureValue(float value) {
            exposureCompensation = value;
        }

        public CameraCaptureSession.CaptureCallback getCaptureCallback() {
            return captureCallback;
        }

        public int getSensorOrientation() {
            return sensorOrientation;
        }
        public int getFaceDetectMode() {
            return faceDetectMode;
        }

        /**
         * Prepares a freshly created builder. It writes fixed defaults (flash off, auto white
         * balance, HDR off, zoom 0, EV 0) rather than this slot's stored values; only the frame
         * rate and antishake come from the slot. When a previous builder exists, its AF, AE and
         * AWB regions and its AF mode are copied over, so a tap-to-focus region survives a change
         * of template.
         */
        public void applyAllParameters(@Nullable CaptureRequest.Builder oldBuilder) {
            // Calling build() here only serves to read the template tag that createRequestBuilder
            // set.
            LOG.i("applyAllParameters:", "called for tag", requestBuilder.build().getTag());
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            applyAutoFocusMode();
            applyFlash(Flash.OFF);
            applyLocation(null);
            applyWhiteBalance(WhiteBalance.AUTO);
            applyHdr(Hdr.OFF);
            applyZoom(0);
            applyExposureCompensation(0);
            applyPreviewFrameRate(previewFrameRate);
            setAntishake(antishake);
            if (oldBuilder != null) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, oldBuilder.get(CaptureRequest.CONTROL_AF_REGIONS));
                requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, oldBuilder.get(CaptureRequest.CONTROL_AE_REGIONS));
                requestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, oldBuilder.get(CaptureRequest.CONTROL_AWB_REGIONS));
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, oldBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            }
        }

        /**
         * Runs a repeating request with the current builder.
         */
        @EngineThread
        private void applyRepeatingRequestBuilder(boolean requireStarted, int errorReason) {
            // && binds tighter than ||, so the request is sent either when previewing with no
            // state change in progress, or at any time when requireStarted is false.
            // startPreviewInternal passes false because the state has not reached PREVIEW yet.
            if (getState() == CameraState.PREVIEW && !Camera2Engine.this.isChangingState()
                    || !requireStarted) {
                try {
                    if (session != null) {
                        session.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
                    }
                } catch (CameraAccessException e) {
                    // Access errors are rethrown with the caller's reason code.
                    // IllegalStateException and IllegalArgumentException, which the framework
                    // throws for a closed session or unknown targets, are only logged, so the
                    // caller carries on.
                    throw new CameraException(e, errorReason);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    LOG.e("applyRepeatingRequestBuilder: session is invalid!",
                            e, "checkStarted:", requireStarted,
                            "currentThread:", Thread.currentThread().getName(),
                            "state:", getState(),
                            "targetState:", getTargetState());
                }
            }
        }

        /**
         * Picks an AF mode from the device's list in order of preference. In VIDEO mode with
         * continuous-video AF available, that mode is used unless the saved setting locks focus,
         * in which case the template's AF mode is left alone. Otherwise the order is
         * continuous-picture, then auto, then OFF with a focus distance of 0, which Camera2 treats
         * as infinity. An empty mode list leaves the builder unchanged.
         */
        private void applyAutoFocusMode() {
            int[] value = getCharacteristicOrDefault(characteristics,
                    CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[0]);
            List<Integer> availableModes = new ArrayList<>();
            for (int val : value) availableModes.add(val);
            if (getMode() == Mode.VIDEO && availableModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                boolean focusLocked = Camera2Settings.getInstance(getCallback().getContext()).isFocusLocked();
                if (!focusLocked) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                }
            } else {
                if (availableModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                } else if (availableModes.contains(CaptureRequest.CONTROL_AF_MODE_AUTO)) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                } else if (availableModes.contains(CaptureRequest.CONTROL_AF_MODE_OFF)) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
                }
            }
        }


        /**
         * While previewing, a single capture with flash off is sent first, then the requested
         * flash is written and sent as the repeating request; flashMode is recorded whether or not
         * applyFlash succeeded. Outside preview, flashMode changes and a request is attempted only
         * when applyFlash wrote the new mode.
         */
        public void setFlash(@NonNull Flash flash) {
            boolean needsBuilderUpdate = applyFlash(flash);
            boolean running = getState() == CameraState.PREVIEW;
            if (running) {
                // Send a one-shot capture with the flash off before applying the new flash.
                applyFlash(Flash.OFF);
                try {
                    if (session != null) {
                        session.capture(requestBuilder.build(), null, null);
                    }
                } catch (CameraAccessException e) {
                    // Only access errors escape, converted by toEngineException. The repeating
                    // request below is still attempted after the other exceptions are swallowed.
                    throw toEngineException(e);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    // The session may already be closed.
                }

                applyFlash(flash);
                this.flashMode = flash;
                applyRepeatingRequestBuilder(true, 3);
            } else if (needsBuilderUpdate) {
                this.flashMode = flash;
                applyRepeatingRequestBuilder(true, 3);
            }
        }

        /**
         * The mapper returns (AE mode, flash mode) pairs in order of preference, and the first
         * pair whose AE mode the device lists is written. For example, with pairs A then B and a
         * device that lists only B's AE mode, B's two values are set and true is returned. If the
         * config does not support the flash value or no pair matches, the builder is untouched and
         * false comes back.
         */
        private boolean applyFlash(@NonNull Flash flash) {
            if (config.supports(flash)) {
                int[] value = getCharacteristicOrDefault(characteristics,
                        CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[0]);
                List<Integer> availableModes = new ArrayList<>();
                for (int val : value) availableModes.add(val);
                List<Pair<Integer, Integer>> modes = parameterMapper.mapFlash(flash);
                for (Pair<Integer, Integer> mode : modes) {
                    if (availableModes.contains(mode.first)) {
                        LOG.i("applyFlash: setting CONTROL_AE_MODE to", mode.first);
                        LOG.i("applyFlash: setting FLASH_MODE to", mode.second);
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, mode.first);
                        requestBuilder.set(CaptureRequest.FLASH_MODE, mode.second);
                        return true;
                    }
                }
            }
            return false;
        }


        /**
         * applyLocation always returns true, so a repeating request follows every call. A null
         * location leaves whatever JPEG_GPS_LOCATION the builder already holds.
         */
        public void setLocation(@Nullable Location location) {
            Location old = this.location;
            this.location = location;
            if (applyLocation(old)) {
                applyRepeatingRequestBuilder(true, 3);
            }
        }

        private boolean applyLocation(@Nullable Location oldLocation) {
            if (this.location != null) {
                requestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, this.location);
            }
            return true;
        }

        public boolean isAntishakeSupported() {
            return config.isVideoStabilizationSupported();
        }


        /**
         * Writes the stabilisation mode into the builder only; no request is sent here, so the
         * change reaches the camera with the next repeating request or capture. On devices without
         * stabilisation the stored flag is left unchanged.
         */
        public void setAntishake(boolean enable) {
            if (isAntishakeSupported()) {
                this.antishake = enable;
                requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                        enable ? CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
                                : CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
            }
        }

        public void setWhiteBalance(@NonNull WhiteBalance wb) {
            if (applyWhiteBalance(wb)) {
                this.whiteBalance = wb;
                applyRepeatingRequestBuilder(true, 3);
            }
        }

        /**
         * Returns false without touching the builder when the slot's config does not support the
         * requested white balance.
         */
        protected boolean applyWhiteBalance(@NonNull WhiteBalance wb) {
            if (config.supports(wb)) {
                int wbValue = parameterMapper.mapWhiteBalance(wb);
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, wbValue);
                return true;
            }
            return false;
        }

        public void setHdr(@NonNull Hdr hdr) {
            if (applyHdr(hdr)) {
                this.hdrMode = hdr;
                applyRepeatingRequestBuilder(true, 3);
            }
        }

        /**
         * HDR is written as CONTROL_SCENE_MODE, the same key that applySceneMode uses for face
         * detection, so toggling face detection replaces the value written here.
         */
        private boolean applyHdr(@NonNull Hdr hdr) {
            if (config.supports(hdr)) {
                int hdrValue = parameterMapper.mapHdr(hdr);
                requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, hdrValue);
                return true;
            }
            return false;
        }


        /**
         * Passing the current zoom returns at once, with no request and no notification. After a
         * successful change, cropRegion is refreshed from the builder so face mapping follows the
         * new crop.
         */
        public void setZoom(float zoom, @Nullable PointF[] points, boolean notify) {
            if (zoom == zoomLevel) return;
            if (applyZoom(zoom)) {
                zoomLevel = zoom;
                applyRepeatingRequestBuilder(true, 3);
                cropRegion = getCropRegion();
                if (notify) getCallback().dispatchOnZoomChanged(zoom, points);
            }
        }

        protected boolean applyZoom(float zoomLevel) {
            if (config.isZoomSupported()) {
                float max = getCharacteristicOrDefault(characteristics,
                        CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1F);
                // Maps the 0..1 zoom fraction onto 1..max. For example, zoom 0.5 with a maximum
                // digital zoom of 4 gives a factor of 0.5*3+1 = 2.5.
                Rect rect = computeCropRegion((zoomLevel * (max - 1)) + 1, max);
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
                return true;
            } else {
                return false;
            }
        }

        /**
         * The crop edge moves linearly from the full array at factor 1 to 1/max of it at the
         * maximum. For a 4000x3000 array, max 4 and factor 2.5: content is 1000x750, diffX 3000
         * and diffY 2250, so cropX = 3000*1.5/3/2 = 750 and cropY = 562. The result is Rect(750,
         * 562, 3250, 2438), which is 1.6x rather than 2.5x. When max is 1, both diffs are 0 and
         * 0/0 gives NaN, which Java's int cast turns into 0, so the full array is returned.
         */
        @NonNull
        private Rect computeCropRegion(float zoom, float max) {
            Rect sensor = getCharacteristicOrDefault(characteristics,
                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect());
            int contentWidth = (int) (sensor.width() / max);
            int contentHeight = (int) (sensor.height() / max);
            int diffX = sensor.width() - contentWidth;
            int diffY = sensor.height() - contentHeight;
            float newZoom = zoom - 1;
            float maxOffset = max - 1;
            int cropX = (int) (diffX * newZoom / maxOffset / 2);
            int cropY = (int) (diffY * newZoom / maxOffset / 2);
            return new Rect(cropX, cropY, sensor.width() - cropX, sensor.height() - cropY);
        }

        /**
         * Autofocus is cancelled right away on the calling thread. The exposure change itself is
         * scheduled for the ENGINE state, and the task is stored in the engine's
         * exposureCorrectionTask field, so a later call, from any slot, replaces that reference.
         * Only this slot's exposure is changed.
         */
        public void setExposureCorrection(float EVvalue, @NonNull float[] bounds, @Nullable PointF[] points, boolean notify) {
            cancelAutoFocus();
            exposureCorrectionTask = getOrchestrator().scheduleStateful("exposure correction (" + EVvalue + ")",
                    CameraState.ENGINE, new Runnable() {
                @Override
                public void run() {
                    if (applyExposureCompensation(EVvalue)) {
                        exposureCompensation = EVvalue;
                        applyRepeatingRequestBuilder(true, 3);
                        if (notify) getCallback().dispatchOnExposureCorrectionChanged(EVvalue, bounds, points);
                    }
                }
            });
        }

        /**
         * Converts the requested value to a compensation index by multiplying by the device step
         * and rounding. For example, EVvalue 3 with a step of 1/2 gives round(1.5) = 2. Without
         * characteristics or exposure support, nothing is written.
         */
        private boolean applyExposureCompensation(float EVvalue) {
            if (config.isExposureCorrectionSupported() && characteristics != null) {
                Rational stepSize = getCharacteristicOrDefault(characteristics,
                        CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 1));
                int value = Math.round(EVvalue * stepSize.floatValue());
                requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
                return true;
            }
            return false;
        }

        /**
         * The requested rate is cut to an int, so 29.97 becomes 29, and that truncated value is
         * what gets stored.
         */
        public void setPreviewFrameRate(float requestedFps) {
            int fps = (int) requestedFps;
            if (applyPreviewFrameRate(fps)) {
                this.previewFrameRate = fps;
                applyRepeatingRequestBuilder(true, 3);
            }
        }

        /**
         * With fps 0, the first advertised range containing 30 is used in list order; for example
         * [15,30] wins over a later [30,30], and false is returned if no range contains 30. Any
         * other value is set as the fixed range [fps, fps] without checking it against the
         * advertised ranges.
         */
        private boolean applyPreviewFrameRate(int fps) {
            Range<Integer>[] fpsRanges = getCharacteristicOrDefault(characteristics,
                    CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[0]);
            for (Range<Integer> fpsRange : fpsRanges) {
                LOG.i("applyPreviewFrameRate: fpsRange = " + fpsRange);
            }
            if (fps == 0) {
                for (Range<Integer> fpsRange : fpsRanges) {
                    if (fpsRange.contains(30)) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                        return true;
                    }
                }
                return false;
            }
            Range<Integer> fixedRange = new Range<>(fps, fps);
            LOG.i("applyPreviewFrameRate: mPreviewFrameRate fpsRange = " + fixedRange);
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fixedRange);
            return true;
        }

        /**
         * Does nothing while face detection is on, because face-priority scene mode then drives
         * metering. Any focus in progress is cancelled, then the work is scheduled for the PREVIEW
         * state. The touch point is normalised to 0..1, rotated into the sensor frame, turned into
         * a 0.2-wide metering square and handed to a MeteringAction.
         */
        public void startAutoFocus(@Nullable final AutoFocusMarker marker,
                                     @NonNull final Gesture gesture,
                                     @NonNull final PointF point) {
            if (characteristics == null) {
                return;
            }
            if (faceDetectionEnabled){
                return;
            }
            cancelAutoFocus();
            getOrchestrator().scheduleStateful("autofocus (" + marker + ")",
                    CameraState.PREVIEW, new Runnable() {
                @Override
                public void run() {
                    if (!config.isAutoFocusSupported()) return;
                    getCallback().dispatchOnFocusStart(marker, point);
                    int viewHeight = preview.getView().getHeight();
                    int viewWidth = preview.getView().getWidth();
                    RectF textureRegion = getTextureRegion();
                    float newY = point.y;
                    float newX = point.x;
                    // The BASE-to-VIEW rotation chooses both the axis used to centre the touch
                    // point and, for the front camera, how the normalised point is rotated.
                    int rotation = getAngles().offset(Reference.BASE, Reference.VIEW, Axis.ABSOLUTE);
                    // Map the touch point into the normalized texture region.
                    if (preview.getDualInputTextureMode() == CameraPreview.DualInputMode.PIP_MODE
                            && textureRegion.height() != viewHeight) {
                        // In picture-in-picture, when the slot's region is shorter than the view,
                        // the point is made relative to that region. For example, a region with
                        // left 100 and width 400 maps a tap at x = 300 to (300-100)/400 = 0.5.
                        newX = point.x - textureRegion.left;
                        newX /= textureRegion.width();
                        newY = point.y - textureRegion.top;
                        newY /= textureRegion.height();
                    } else if (rotation == 90 || rotation ==270) {
                        // At 90 or 270 degrees x is shifted by the offset that centres the region
                        // in the view and divided by the view width, while y is divided by the
                        // view height. When the region spans the full width, this reduces to x /
                        // viewWidth.
                        newX = point.x - textureRegion.left + (viewWidth - textureRegion.width()) / 2.0f;
                        newX /= viewWidth;
                        newY = point.y / viewHeight;
                    } else {
                        // At other rotations x is taken over the full view width, and y is centred
                        // against the region height, like x in the branch above.
                        newX = point.x / viewWidth;
                        newY = point.y - textureRegion.top + (viewHeight - textureRegion.height()) / 2.0f;
                        newY /= viewHeight;
                    }
                    // The back camera rotates the point by display rotation: at ROTATION_0, (x, y)
                    // becomes (y, 1-x), so (0.2, 0.7) becomes (0.7, 0.8); ROTATION_270 mirrors
                    // both axes; the other rotations keep it. The front camera uses the view
                    // rotation: 90 mirrors y, 270 mirrors x, and anything else maps (x, y) to
                    // (1-y, 1-x).
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_FRONT) {
                        // The callback context is cast to Activity to read the display rotation,
                        // so it has to be an Activity here.
                        int displayRotation = ((Activity) getCallback().getContext()).getWindowManager().getDefaultDisplay().getRotation();
                        if (displayRotation == Surface.ROTATION_0) {
                            float temp = newX;
                            newX = newY;
                            newY = 1 - temp;
                        } else if (displayRotation == Surface.ROTATION_270) {
                            newX = 1 - newX;
                            newY = 1 - newY;
                        }
                    } else {
                        if (rotation == 90) {
                            newY = 1 - newY;
                        } else if (rotation == 270) {
                            newX = 1 - newX;
                        } else {
                            float temp = newX;
                            newX = 1 - newY;
                            newY = 1 - temp;
                        }
                    }

                    // normalize metering point
                    meteringRectangles = new MeteringRectangle[1];
                    // Clamping the centre to 0.1..0.9 keeps the 0.2-wide square inside 0..1. For
                    // example, x = 0.95 becomes 0.9, giving edges at 0.8 and 1.0.
                    Range<Float> range = new Range<>(0.1f, 0.9f);
                    newX = range.clamp(newX);
                    newY = range.clamp(newY);
                    RectF normalized = new RectF(newX - 0.1f, newY - 0.1f, newX + 0.1f, newY + 0.1f);
                    // create metering rectangle
                    Rect sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    // Only the width and height of the active array are used, so the rectangle
                    // starts at the array's origin. It is stored in the engine-wide
                    // meteringRectangles field, which createMeteringAction hands to the new
                    // MeteringAction with the maximum weight of 1000.
                    meteringRectangles[0] = toMeteringRectangle(normalized, sensorArraySize, 1000);
                    final MeteringAction action = createMeteringAction(gesture);
                    // The timeout wrapper ends the sequence after METERING_TIMEOUT_MS even if
                    // metering never converges, so the callback below always gets a chance to
                    // report focus end.
                    Action reset = Actions.timeout(METERING_TIMEOUT_MS, action);
                    reset.start(Camera2Engine.this);
                    // When metering ends, focus end is dispatched with the action's success flag,
                    // and any pending reset is removed so only one is queued. If the engine wants
                    // focus reset, resetMetering is scheduled after the reset delay, in the
                    // PREVIEW state.
                    reset.addCallback(new CompletionCallback() {
                        @Override
                        protected void onActionCompleted(@NonNull Action completed) {
                            getCallback().dispatchOnFocusEnd(marker, action.isSuccessful(), point);
                            getOrchestrator().remove("reset metering");
                            if (shouldResetAutoFocus()) {
                                getOrchestrator().scheduleStatefulDelayed("reset metering",
                                        CameraState.PREVIEW,
                                        getAutoFocusResetDelay(), new Runnable() {
                                            @Override
                                            public void run() {
                                                resetMetering();
                                            }
                                        });
                            }
                        }
                    });
                }
            });
        }

        /**
         * Needs an open device, characteristics and a session, and returns quietly without them.
         * The CANCEL trigger is sent through captureCallback, so Actions see its result. The
         * trigger is then set back to IDLE in the builder so later repeating frames do not keep
         * cancelling.
         */
        public void cancelAutoFocus() {
            LOG.i("cancelAutoFocus");
            if (device == null || characteristics == null || session == null) {
                LOG.i("no camera or capture session");
                return;
            }

            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            try {
                LOG.e("applyBuilder: kye=" + CaptureRequest.CONTROL_AF_TRIGGER + ", value=" + CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                // The one-shot CANCEL is sent as a single capture, before the IDLE trigger below
                // reaches the camera through the repeating request.
                if (session != null) {
                    session.capture(requestBuilder.build(), captureCallback, null);
                }
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                // Capture failures are only logged; the IDLE trigger and the repeating request
                // below are still applied.
                LOG.e( "failed to cancel autofocus [capture]");
                LOG.e( "message: "+ e.getMessage());
                e.printStackTrace();
            }
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            LOG.e("applyRepeatingRequestBuilder: kye=" + CaptureRequest.CONTROL_AF_TRIGGER + ", value=" + CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

            applyRepeatingRequestBuilder(true, 3);
        }


        /**
         * Returns true only when the builder's AF mode is AUTO or MACRO; continuous modes, OFF, an
         * unset mode and a missing builder all give false.
         */
        public boolean isAfContinuous() {
            if (requestBuilder == null) {
                return false;
            }
            Integer value = requestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            if ((value != null) && ((value == CaptureRequest.CONTROL_AF_MODE_AUTO) ||
                    (value == CaptureRequest.CONTROL_AF_MODE_MACRO))) {
                return true;
            }
            return false;
        }

        /**
         * Resetting lastFaceCount makes the next result reach the new listener even if it holds no
         * faces.
         */
        public void setFaceListener(BaseEngine.FaceDetectionListener faceListener) {
            this.faceListener = faceListener;
            lastFaceCount = -1;
        }

        /**
         * Returns false without a builder or when the device has no usable face mode. It returns
         * true at once if the flag already matches. The flag changes only when applyFaceDetection
         * reports that it changed the builder, so a builder already in the requested state while
         * the flag differs gives false.
         */
        public boolean setFaceDetectionEnabled(boolean enabled) {
            if (requestBuilder == null || faceDetectMode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                return false;
            }
            if (this.faceDetectionEnabled == enabled) {
                return true;
            }

            if (applyFaceDetection(requestBuilder, faceDetectMode, enabled)) {
                applyRepeatingRequestBuilder(true, 3);
                this.faceDetectionEnabled = enabled;
                return true;
            }

            return false;
        }

        /**
         * Enabling clears the tracked face, takes a fresh crop region and switches to
         * face-priority scene mode; disabling sets detection OFF and restores sceneMode. Both
         * directions return false when the builder already has the requested state; an unset mode
         * counts as neither on nor off.
         */
        protected boolean applyFaceDetection(@NonNull CaptureRequest.Builder builder, @NonNull int faceDetectMode, @NonNull boolean enabled) {
            if (!enabled) {
                if (builder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE) != null && builder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE) == CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                    LOG.i("face detection already disabled");
                    return false;
                }

                builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
            } else {
                if (builder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE) != null && builder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE) != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                    LOG.i("face detection already enabled");
                    return false;
                }

                lastFace = null;
                cropRegion = getCropRegion();
                builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectMode);
            }

            applySceneMode(builder, enabled);

            return true;
        }

        /**
         * The return value is not used by applyFaceDetection. Enabling sets CONTROL_MODE to
         * USE_SCENE_MODE with FACE_PRIORITY. Disabling writes sceneMode back, with CONTROL_MODE
         * AUTO when sceneMode is DISABLED and USE_SCENE_MODE otherwise.
         */
        private boolean applySceneMode(CaptureRequest.Builder builder, boolean enable) {
            Integer mode = builder.get(CaptureRequest.CONTROL_SCENE_MODE);
            if (enable) {
                if (mode == null || mode != CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY) {
                    LOG.i("setting scene mode for face detection");
                    builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                    builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY);
                    return true;
                }
            } else {
                if (mode == null || mode != sceneMode) {
                    if (sceneMode == CaptureRequest.CONTROL_SCENE_MODE_DISABLED) {
                        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    } else {
                        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                    }
                    builder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
                    return true;
                }
            }
            return false;
        }

        @SuppressWarnings("ConstantConditions")
        private void processFaces(CaptureResult result) {
            if (faceListener == null || requestBuilder == null) {
                return;
            }

            Integer mode = requestBuilder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
            if (mode == null || mode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF || cropRegion == null) {
                return;
            }

            Face[] facesArray = result.get(CaptureResult.STATISTICS_FACES);

            if (facesArray == null || (facesArray.length == 0 && lastFaceCount == 0)) {
                return;
            }

            lastFaceCount = facesArray.length;

            // Only the face closest to the previously tracked one is reported.
            BaseEngine.DetectedFace[] faces = new BaseEngine.DetectedFace[facesArray.length > 0 ? 1 : 0];

            // With no face tracked yet, or exactly one face in view, the first face becomes the
            // tracked one.
            if (faces.length > 0) {
                if (lastFace == null || facesArray.length == 1) {
                    lastFace = facesArray[0];
                } else {
                    int index = 0;
                    double lastCenterX = lastFace.getBounds().centerX();
                    double lastCenterY = lastFace.getBounds().centerY();
                    // Distance is the square root of |dx|+|dy| between centres, so the smallest
                    // value is the face nearest by the sum of offsets. For example, with the last
                    // centre at (500,500), a face at (520,530) scores sqrt(50), about 7.07, and
                    // one at (600,480) scores sqrt(120), about 10.95, so the first is kept.
                    // Because the comparison is strict, a tie keeps the earlier index.
                    double distance = Math.sqrt(Math.abs(lastCenterX - facesArray[0].getBounds().centerX())
                            + Math.abs(lastCenterY - facesArray[0].getBounds().centerY()));
                    for (int i = 1; i < facesArray.length; i++) {
                        double candidateDistance = Math.sqrt(Math.abs(lastCenterX - facesArray[i].getBounds().centerX())
                                + Math.abs(lastCenterY - facesArray[i].getBounds().centerY()));
                        if (distance > candidateDistance) {
                            distance = candidateDistance;
                            index = i;
                        }
                    }

                    lastFace = facesArray[index];
                }

                faces[0] = mapFace(cropRegion, lastFace);
            }
            
            // Compared against the engine-wide counter, so with two slots reporting faces the flag
            // reflects a change from whichever slot reported last.
            boolean faceCountChanged = detectedFaceCount != facesArray.length;
            detectedFaceCount = facesArray.length;
            
            faceListener.onFacesDetected(faces,faceCountChanged);
        }

        /**
         * Prefers the crop region already in the builder. Otherwise it returns the active array
         * moved to the origin with the same size; for example (8,8,4040,3040) becomes
         * (0,0,4032,3032).
         */
        private Rect getCropRegion() {
            if (requestBuilder != null) {
                Rect rect = requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
                if (rect != null) {
                    return rect;
                }
            }
            Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            rect.right -= rect.left;
            rect.left = 0;
            rect.bottom -= rect.top;
            rect.top = 0;
            return rect;
        }

        private BaseEngine.DetectedFace mapFace(Rect cropRegion, Face face) {
            Rect bounds = face.getBounds();

            // mapping from sensor coordinates to metering rect.
            Rect meteringRect = mapFaceToMetering(cropRegion, bounds);

            return new BaseEngine.DetectedFace(face.getScore(), meteringRect);
        }

        /**
         * Trims the crop region to the preview aspect ratio around its centre, then maps the face
         * bounds into the -1000..1000 range on both axes, clamped at the ends. For example, with a
         * 4000x3000 crop and aspectRatio 0.5625, 3000/4000 = 0.75 is larger, so inset =
         * (3000-2250)/2 = 375 and the visible region is (0,375,4000,2625). A face edge at x = 2000
         * becomes 2000/3999*2000-1000, which truncates to 0.
         */
        private Rect mapFaceToMetering(Rect cropRegion, Rect faceBounds) {
            // Crop the region to the preview aspect ratio, keeping it centered.
            final Rect visibleRegion;
            if (aspectRatio < cropRegion.height() * 1f / cropRegion.width()) {
                int inset = (int) ((cropRegion.height() - cropRegion.width() * aspectRatio) / 2.0f);
                visibleRegion = new Rect(cropRegion.left, cropRegion.top + inset, cropRegion.right, cropRegion.bottom - inset);
            } else {
                int inset = (int) ((cropRegion.width() - cropRegion.height() / aspectRatio) / 2.0f);
                visibleRegion = new Rect(cropRegion.left + inset, cropRegion.top, cropRegion.right - inset, cropRegion.bottom);
            }

            double left = (faceBounds.left - visibleRegion.left) / (double) (visibleRegion.width() - 1);
            double top = (faceBounds.top - visibleRegion.top) / (double) (visibleRegion.height() - 1);
            double right = (faceBounds.right - visibleRegion.left) / (double) (visibleRegion.width() - 1);
            double bottom = (faceBounds.bottom - visibleRegion.top) / (double) (visibleRegion.height() - 1);
            int meteringLeft = Math.max((int) (left * 2000) - 1000, -1000);
            int meteringRight = Math.max((int) (right * 2000) - 1000, -1000);
            int meteringTop = Math.max((int) (top * 2000) - 1000, -1000);
            int meteringBottom = Math.max((int) (bottom * 2000) - 1000, -1000);
            meteringLeft = Math.min(meteringLeft, 1000);
            meteringRight = Math.min(meteringRight, 1000);
            meteringTop = Math.min(meteringTop, 1000);
            meteringBottom = Math.min(meteringBottom, 1000);
            return new Rect(meteringLeft, meteringTop, meteringRight, meteringBottom);
        }

        /**
         * Takes the last SIMPLE or FULL entry in the device's list. It then falls back to OFF when
         * the device reports a maximum face count of zero or lacks the FACE_PRIORITY scene mode,
         * since enabling detection switches to that scene mode.
         */
        private int selectFaceDetectMode(CameraCharacteristics characteristics) {
            int[] modes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            int mode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
            for (int available : modes) {
                if (available == CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE
                        || available == CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL) {
                    LOG.i("supports face detection mode is ", available);
                    mode = available;
                }
            }
            if (mode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF
                    && characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT) <= 0) {
                LOG.i("can't support face detection, as zero max face count");
                mode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
            }
            if (mode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                int[] sceneModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
                boolean hasFacePriority = false;
                for (int scene : sceneModes) {
                    if (scene == CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY) {
                        hasFacePriority = true;
                        break;
                    }
                }
                LOG.i("has_face_priority: ", hasFacePriority);
                if (!hasFacePriority) {
                    LOG.i("can't support face detection, as no CONTROL_SCENE_MODE_FACE_PRIORITY");
                    return CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
                }
            }
            return mode;
        }

    }

    /**
     * Slots are appended in the order the devices finish opening, not the order of cameraIds.
     * startBinding removes a slot whose preview surface is missing, and stopEngine empties the
     * list.
     */
    private List<CameraSlot> cameraSlots = new ArrayList<>();
    /**
     * One id per facing that matched, filled by collectCameraInfo and opened by openCameras; the
     * open task completes when the slot count reaches this size.
     */
    private List<String> cameraIds = new ArrayList<>();
    /**
     * Index of the slot that receives single-camera operations. getActiveSlot and
     * getActiveCharacteristic wrap it to 0 when it is out of range.
     */
    private int activeSlotIndex = 0;

    private final CameraManager cameraManager;
    /**
     * Difference between System.nanoTime and elapsedRealtimeNanos, recorded when a camera reports
     * an UNKNOWN timestamp source, and passed to the preview in startBinding.
     */
    private long sensorTimestampOffset = 0;
    /**
     * One frame-processing reader shared by every slot's session. It is created in startBinding,
     * closed in stopBinding, and its surface is also added as a request target by
     * addSurfaceTargets.
     */
    private ImageReader imageReader;
    private Surface imageSurface;
    /**
     * One still-capture reader shared by all sessions in PICTURE mode and handed to
     * Full2PictureRecorder.
     */
    private ImageReader pictureReader;
    /**
     * Set by onTakeVideo before a rebind. startBinding uses it to attach the recorder surface, and
     * startPreviewInternal clears it and schedules doTakeVideo.
     */
    private VideoCapture.Options pendingVideoCapture;
    /**
     * A copy-on-write list, so capture callbacks can iterate it while Actions add or remove
     * themselves during those callbacks.
     */
    private final List<Action> captureActions;
    /**
     * The most recent metering action, aborted when a new one is created so only one runs at a
     * time.
     */
    private MeteringAction meteringAction;

    /**
     * The last tap-to-focus region, written by startAutoFocus. It stays null until the first tap
     * and is passed into every MeteringAction, including the ones before a picture.
     */
    private MeteringRectangle[] meteringRectangles;
    private final Camera2Mapper parameterMapper = Camera2Mapper.get();

    /**
     * The action list has to exist before the LogAction is started, because starting an Action
     * registers it with this holder.
     */
    public Camera2Engine(BaseEngine.Callback callback) {
        super(callback);
        captureActions = new CopyOnWriteArrayList<>();
        cameraManager = (CameraManager) getCallback().getContext().getSystemService(Context.CAMERA_SERVICE);
        new LogAction().start(this);
    }

    @NonNull
    @VisibleForTesting
    <T> T getActiveCharacteristic(@NonNull CameraCharacteristics.Key<T> key, @NonNull T fallback) {
        if (activeSlotIndex >= cameraSlots.size()) activeSlotIndex = 0;
        return getCharacteristicOrDefault(cameraSlots.get(activeSlotIndex).getCharacteristics(), key, fallback);
    }

    @NonNull
    private <T> T getCharacteristicOrDefault(@NonNull CameraCharacteristics characteristics,
                                             @NonNull CameraCharacteristics.Key<T> key,
                                             @NonNull T fallback) {
        T value = characteristics.get(key);
        return value == null ? fallback : value;
    }

    @NonNull
    private CameraException toEngineException(@NonNull CameraAccessException access) {
        int reason = access.getReason();
        int errorReason = 0;
        switch (reason) {
            case CameraAccessException.CAMERA_DISABLED:
            case CameraAccessException.CAMERA_IN_USE:
            case CameraAccessException.MAX_CAMERAS_IN_USE:
                errorReason = 1;
                break;

            case CameraAccessException.CAMERA_DISCONNECTED:
            case CameraAccessException.CAMERA_ERROR:
                errorReason = 3;
                break;
        }
        return new CameraException(access, errorReason);
    }

    @NonNull
    private CameraException toErrorException(int error) {
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                return new CameraException(1);
        }
        return new CameraException(0);
    }

    @NonNull
    private CaptureRequest.Builder createRequestBuilder(CameraSlot slot, int templateType) throws CameraAccessException {
        CaptureRequest.Builder requestBuilder = slot.getRequestBuilder();
        slot.setRequestBuilder(slot.getDevice().createCaptureRequest(templateType));
        slot.getRequestBuilder().setTag(templateType);
        slot.applyAllParameters(requestBuilder);
        return slot.getRequestBuilder();
    }

    /** Adds target surfaces to the slot's builder. */
    private void addSurfaceTargets(@NonNull CameraSlot slot, @NonNull Surface... surfaces) {
        slot.getRequestBuilder().addTarget(slot.getSurface());
        if (imageSurface != null) slot.getRequestBuilder().addTarget(imageSurface);
        for (Surface surface : surfaces) {
            if (surface == null)
                throw new IllegalArgumentException("Should not add a null surface.");
            slot.getRequestBuilder().addTarget(surface);
        }
    }

    /** Removes target surfaces from the slot's builder. */
    private void removeSurfaceTargets(@NonNull CameraSlot slot) {
        slot.getRequestBuilder().removeTarget(slot.getSurface());
        if (imageSurface != null) {
            slot.getRequestBuilder().removeTarget(imageSurface);
        }
    }

    /** Sends the repeating request of the active camera. */
    @EngineThread
    protected void applyPreviewRepeating() {
        applyRepeatingRequest(getActiveSlot(), true, 3);
    }

    /**
     * Runs a repeating request with the slot's current builder.
     */
    @EngineThread
    private void applyRepeatingRequest(CameraSlot slot,
                                        boolean requireStarted,
                                        int errorReason) {
        if (slot == null) return;
        if (getState() == CameraState.PREVIEW && !isChangingState()
                || !requireStarted) {
            try {
                if (slot.getSession() != null) {
                    slot.getSession().setRepeatingRequest(slot.getRequestBuilder().build(), slot.getCaptureCallback(), null);
                }
            } catch (CameraAccessException e) {
                throw new CameraException(e, errorReason);
            } catch (IllegalStateException | IllegalArgumentException e) {
                LOG.e("applyRepeatingRequestBuilder: session is invalid!",
                        e, "checkStarted:", requireStarted,
                        "currentThread:", Thread.currentThread().getName(),
                        "state:", getState(),
                        "targetState:", getTargetState());
            }
        }
    }

    @NonNull
    @Override
    @EngineThread
    protected List<CameraSize> collectPreviewSizes() {
        try {
            List<CameraSize> finalSizes = null;
            for (CameraSlot slot : cameraSlots) {
                StreamConfigurationMap streamMap = cameraManager.getCameraCharacteristics(slot.getCameraId())
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (streamMap == null) {
                    throw new RuntimeException("StreamConfigurationMap is null. Should not happen.");
                }
                Size[] rawSizes = streamMap.getOutputSizes(preview.getSurfaceTextureClass());
                if (finalSizes == null) {
                    finalSizes = new ArrayList<>(rawSizes.length);
                    for (Size size: rawSizes) {
                        CameraSize cameraSize = new CameraSize(size.getWidth(), size.getHeight());
                        if (!finalSizes.contains(cameraSize)) {
                            finalSizes.add(cameraSize);
                        }
                    }
                } else {
                    List<CameraSize> thisSizes = new ArrayList<>(rawSizes.length);
                    for (Size size: rawSizes) {
                        CameraSize cameraSize = new CameraSize(size.getWidth(), size.getHeight());
                        if (!thisSizes.contains(cameraSize)) {
                            thisSizes.add(cameraSize);
                        }
                    }

                    // Keep only the sizes supported by every camera.
                    for (int i = 0; i < finalSizes.size();) {
                        CameraSize finalSize = finalSizes.get(i);
                        if (!thisSizes.contains(finalSize)) {
                            finalSizes.remove(i);
                        } else {
                            i++;
                        }
                    }
                }
            }

            return finalSizes;
        } catch (CameraAccessException e) {
            throw toEngineException(e);
        }
    }

    @NonNull
    @Override
    @EngineThread
    protected List<CameraSize> collectPictureSizes() {
        try {
            List<CameraSize> finalSizes = null;
            for (CameraSlot slot : cameraSlots) {
                StreamConfigurationMap streamMap = cameraManager.getCameraCharacteristics(slot.getCameraId())
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (streamMap == null) {
                    throw new RuntimeException("StreamConfigurationMap is null. Should not happen.");
                }
                Size[] rawSizes = streamMap.getOutputSizes(frameProcessingFormat);
                if (finalSizes == null) {
                    finalSizes = new ArrayList<>(rawSizes.length);
                    for (Size size: rawSizes) {
                        CameraSize cameraSize = new CameraSize(size.getWidth(), size.getHeight());
                        if (!finalSizes.contains(cameraSize)) {
                            finalSizes.add(cameraSize);
                        }
                    }
                } else {
                    List<CameraSize> thisSizes = new ArrayList<>(rawSizes.length);
                    for (Size size: rawSizes) {
                        CameraSize cameraSize = new CameraSize(size.getWidth(), size.getHeight());
                        if (!thisSizes.contains(cameraSize)) {
                            thisSizes.add(cameraSize);
                        }
                    }

                    // Keep only the sizes supported by every camera.
                    for (int i = 0; i < finalSizes.size();) {
                        CameraSize finalSize = finalSizes.get(i);
                        if (!thisSizes.contains(finalSize)) {
                            finalSizes.remove(i);
                        } else {
                            i++;
                        }
                    }
                }
            }

            return finalSizes;
        } catch (CameraAccessException e) {
            throw toEngineException(e);
        }
    }

    @Override
    @EngineThread
    protected void onPreviewSizeChanged() {
        LOG.e("onPreviewStreamSizeChanged:", "Calling restartBind().");
        restartBind();
    }

    @Override
    @EngineThread
    protected final boolean collectCameraInfo(@NonNull CameraFacing... facings) {
        final String[] cameraIdList;
        try {
            cameraIdList = cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            throw toEngineException(e);
        }

        // -1 means the mode has not been decided yet, so the count runs only once per engine.
        if (multiCameraMode == -1) {
            int cameraCount = 0;
            for (String id : cameraIdList) {
                try {
                    Log.e(TAG, "collectCameraInfo: cameraId == " + id);
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                    int internalFacing = getCharacteristicOrDefault(characteristics, CameraCharacteristics.LENS_FACING, -99);
                    if (CameraCharacteristics.LENS_FACING_BACK == internalFacing) {
                        cameraCount++;
                    } else {
                        cameraCount++;
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "collectCameraInfo: backCameraIds === " + cameraCount + ", frontCameraIds === 0");
            if (cameraCount >= 4 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                multiCameraMode = 1;
            } else {
                multiCameraMode = 0;
            }
        }

        cameraIds.clear();
        boolean found = false;
        for (CameraFacing facing : facings) {
            int internalFacing = parameterMapper.mapFacing(facing);
            LOG.e(TAG, "collectCameraInfo: facing = " + facing + ", internalFacing = " + internalFacing);
            for (String id : cameraIdList) {
                try {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                    if (internalFacing == getCharacteristicOrDefault(characteristics, CameraCharacteristics.LENS_FACING, -99)) {
                        if (facing != CameraFacing.FRONT) {
                            if (multiCameraMode == 1) {
                                switch (facing) {
                                    case BACK_NORMAL:
                                        cameraIds.add(cameraIdList[0]);
                                        break;
                                    case BACK_TELE:
                                        // 长焦
                                        cameraIds.add(findTeleCameraId(cameraIdList));
                                        break;
                                    case BACK_WIDE:
                                        //广角
                                        cameraIds.add(findWideCameraId(cameraIdList));
                                        break;
                                    default:
                                        cameraIds.add(cameraIdList[0]);
                                        break;
                                }
                            } else {
                                cameraIds.add(id);
                            }
                        } else {
                            cameraIds.add(id);
                        }

                        // The offset comes from the id that matched the facing, which in mode 1
                        // may differ from the id that was added.
                        int sensorOffset = getCharacteristicOrDefault(characteristics, CameraCharacteristics.SENSOR_ORIENTATION, 0);
                        LOG.e(TAG, "collectCameraInfo: facing = " + facing + ", internalFacing = " + internalFacing + ", sensorOffset = " + sensorOffset);
                        getAngles().setSensorOffset(facing, sensorOffset);
                        found = true;
                        break;
                    }
                } catch (CameraAccessException ignore) {
                }
            }
        }

        return found;
    }

    /**
     * Looks at back cameras from list index 1 onwards. For each, it computes the field of view as
     * 2*atan(size/(2f)) from the sensor's physical size and first focal length, and keeps the
     * largest width*height product among cameras that can output the picture format. For example,
     * a 6.4x4.8 mm sensor with f = 2.2 mm gives about 1.94 by 1.66 rad, a product near 3.21.
     * Returns null when no camera qualifies.
     */
    private String findWideCameraId(String[] cameraIds) throws CameraAccessException {
        if (wideCameraId != null) return wideCameraId;

        float fovSize = 0;
        //获取后置摄像头的FOV
        for (int i = 1; i < cameraIds.length; i++) {
            String cameraId = cameraIds[i];
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);//焦距
                Log.e(TAG, "getWideCameraId: " + Arrays.toString(focalLengths));
                SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);//sensor大小

                float x = sensorSize.getWidth();//x方向sensor大小
                float y = sensorSize.getHeight();//y方向sensor大小
                float d = focalLengths[0];
                float currentFovx = (float) (2 * Math.atan(x / (d * 2)));
                float currentFovy = (float) (2 * Math.atan(y / (d * 2)));
                float currentFovSize = currentFovx * currentFovy;
                Log.e(TAG, "getWideCameraId: cameraId === " + cameraId + ", horizontalAngle === " + currentFovx + ", verticalAngle === " + currentFovy + ", currentFovSize === " + currentFovSize);

                boolean isFormatSupported;

                StreamConfigurationMap streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (streamMap == null) {
                    throw new RuntimeException("StreamConfigurationMap is null. Should not happen.");
                }
                int[] outputFormats = streamMap.getOutputFormats();

                int formatToUse;
                // JPEG maps to ImageFormat.JPEG and DNG to RAW_SENSOR; any other picture format
                // throws.
                switch (pictureFormat) {
                    case JPEG:
                        formatToUse = ImageFormat.JPEG;
                        break;
                    case DNG:
                        formatToUse = ImageFormat.RAW_SENSOR;
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown format:" + pictureFormat);
                }

                isFormatSupported = false;
                for (int fmt : outputFormats) {
                    if (fmt == formatToUse) {
                        isFormatSupported = true;
                        break;
                    }
                }

                if (currentFovSize > fovSize && isFormatSupported) {
                    fovSize = currentFovSize;
                    wideCameraId = cameraId;
                }
            }
        }
        Log.e(TAG, "getWideCameraId: " + wideCameraId);
        return wideCameraId;
    }


    /**
     * Scans every back camera, including list index 0, and keeps the one whose last listed focal
     * length is largest; a tie keeps the earlier id. Returns null when there is no back camera.
     */
    private String findTeleCameraId(String[] cameraIds) throws CameraAccessException {
        if (teleCameraId != null) return teleCameraId;

        float maxFocalLength = 0;
        for (int i = 0; i < cameraIds.length; i++) {
            String cameraId = cameraIds[i];
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);//焦距
                float currentMaxLength = focalLengths[focalLengths.length - 1];
                Log.e(TAG, "getTeleCameraId: cameraId === " + cameraId + ", currentMaxLength === " + currentMaxLength);

                if (currentMaxLength > maxFocalLength) {
                    maxFocalLength = currentMaxLength;
                    teleCameraId = cameraId;
                }
            }
        }

        Log.e(TAG, "getTeleCameraId: " + teleCameraId);
        return teleCameraId;
    }

    @SuppressLint("MissingPermission")
    @NonNull
    @Override
    @EngineThread
    protected Task<CameraOptions> openCameras() {
        final TaskCompletionSource<CameraOptions> source = new TaskCompletionSource<>();
        try {
            // Cleared before opening so the first camera with an UNKNOWN timestamp source can set
            // it.
            sensorTimestampOffset = 0;

            for (String cameraId : cameraIds) {
                cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(@NonNull CameraDevice camera) {
                        CameraSlot slot = new CameraSlot();
                        slot.setCameraId(cameraId);
                        slot.setDevice(camera);
                        Log.e(TAG, "collectCameraInfo onOpened: " + camera.getId());
                        CameraCharacteristics property;
                        try {
                            LOG.e("onStartEngine:", "Opened camera device", cameraId);
                            property = cameraManager.getCameraCharacteristics(cameraId);

                            // Set a sensor timestamp offset once.
                            if (sensorTimestampOffset == 0
                                    && property.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE) == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN) {
                                // Records nanoTime minus elapsedRealtimeNanos at this moment.
                                // Because the check requires 0, only the first such camera sets
                                // it.
                                sensorTimestampOffset = System.nanoTime() - SystemClock.elapsedRealtimeNanos();
                            }

                            LOG.e(TAG, "SENSOR_INFO_TIMESTAMP_SOURCE == " + property.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE));

                        } catch (CameraAccessException e) {
                            source.setException(toEngineException(e));
                            return;
                        }
                        slot.setCharacteristics(property);

                        StreamConfigurationMap streamMap = property.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        boolean isToolEndSupport = false;
                        if (streamMap != null && featureChecker != null && featureChecker.isSupported(0)) {
                            isToolEndSupport = true;
                        }
                        featureSupported = isToolEndSupport;
                        // Whether the sensor-to-view angles swap width and height; Camera2Options
                        // receives it together with the output format.
                        boolean flip = getAngles().flip(Reference.SENSOR, Reference.VIEW);
                        int imageFormat;
                        switch (pictureFormat) {
                            case JPEG:
                                imageFormat = ImageFormat.JPEG;
                                break;
                            case DNG:
                                imageFormat = ImageFormat.RAW_SENSOR;
                                break;
                            default:
                                throw new IllegalArgumentException("Unknown format:" + pictureFormat);
                        }
                        Camera2Options currentConfig = new Camera2Options(cameraManager, cameraId, flip, imageFormat);
                        slot.setConfig(currentConfig);
                        cameraSlots.add(slot);

                        // The first camera to open sets the engine-wide options. selectCameraAt
                        // later switches them to whichever slot is tapped.
                        if (cameraOptions == null) {
                            cameraOptions = currentConfig;
                        }

                        try {
                            // Builds this slot's TEMPLATE_PREVIEW builder now, so settings can be
                            // written before a session exists.
                            createRequestBuilder(slot, CameraDevice.TEMPLATE_PREVIEW);
                        } catch (CameraAccessException e) {
                            source.setException(toEngineException(e));
                            return;
                        }

                        // Complete once every requested camera has opened.
                        if (cameraSlots.size() == cameraIds.size()) {
                            source.setResult(cameraOptions);
                        }
                    }

                    @Override
                    public void onDisconnected(@NonNull CameraDevice cameraDevice) {
                        getCallback().onCameraUnavailable();
                    }

                    @Override
                    public void onError(@NonNull CameraDevice cameraDevice, int error) {
                        // Before the open task completes, an error fails it. Afterwards the error
                        // is logged and a CameraException with reason 3 is thrown from the
                        // callback.
                        if (source.getTask().isComplete()) {
                            LOG.e("CameraDevice.StateCallback reported an error:", error);
                            throw new CameraException(3);
                        } else {
                            source.setException(toErrorException(error));
                        }
                    }
                }, null);
            }

        } catch (CameraAccessException e) {
            throw toEngineException(e);
        }
        return source.getTask();
    }

    /** Binds the preview outputs and creates a capture session for each camera. */
    @NonNull
    @EngineThread
    @Override
    protected Task<Void> startBinding() {
        LOG.i("onStartBind:", "Started");
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        captureSize = computeCaptureSize();
        previewStreamSize = computePreviewStreamSize();

        preview.reset();
        preview.setTimeOffset(sensorTimestampOffset);

        // With no opened camera there is nothing to bind, so the task completes at once.
        if (cameraSlots.size() == 0) {
            source.setResult(null);
            return source.getTask();
        }
        // Keeps the primary index inside the list; for example 3 with two slots becomes 1.
        primaryCameraIndex = primaryCameraIndex%cameraSlots.size();
        // The preview is told to draw the front camera first only when several cameras run and the
        // primary slot faces front.
        if (cameraSlots.size() > 1 && cameraSlots.get(primaryCameraIndex).getCharacteristics().get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
            preview.setFrontCameraFirst(true);
        } else {
            preview.setFrontCameraFirst(false);
        }

        for (int i = 0; i < cameraSlots.size(); i++) {
            CameraSlot slot = cameraSlots.get((primaryCameraIndex+i)%cameraSlots.size());
            final Object previewOutput = preview.getSurfaceTexture(i);
            if (previewOutput == null) {
                // no preview surface for this camera
                slot.getDevice().close();
                // Removing a slot shifts the later ones down, so i is decremented to retry the
                // same surface index with the next slot. If no slot is left at that index, the
                // task completes and binding stops.
                cameraSlots.remove(slot);
                if (i >= cameraSlots.size()) {
                    source.setResult(null);
                    break;
                } else {
                    i--;
                    continue;
                }
            }
            final List<Surface> outputs = new ArrayList<>();
            final Class<?> outputClass = preview.getSurfaceTextureClass();
            if (outputClass == SurfaceHolder.class) {
                try {
                    // Tasks.call without an executor runs on the main thread, where the
                    // SurfaceHolder size is set. Tasks.await blocks this engine thread until that
                    // finishes.
                    Tasks.await(Tasks.call(new Callable<Void>() {
                        @Override
                        public Void call() {
                            ((SurfaceHolder) previewOutput).setFixedSize(previewStreamSize.getWidth(), previewStreamSize.getHeight());
                            return null;
                        }
                    }));
                } catch (ExecutionException | InterruptedException e) {
                    throw new CameraException(e, 1);
                }
                Surface surface = ((SurfaceHolder) previewOutput).getSurface();
                outputs.add(surface);
                slot.setSurface(surface);
            } else if (outputClass == SurfaceTexture.class) {
                if (previewOutput == null) {
                    getCallback().onCameraUnavailable();
                    source.setResult(null);
                    return source.getTask();
                }
                ((SurfaceTexture) previewOutput).setDefaultBufferSize(previewStreamSize.getWidth(), previewStreamSize.getHeight());
                Surface surface = new Surface(((SurfaceTexture) previewOutput));
                outputs.add(surface);
                slot.setSurface(surface);
            } else {
                throw new RuntimeException("Unknown CameraPreview output class.");
            }
            // Links the slot to the preview rectangle of the same index, which getTextureRegion
            // reads.
            slot.setSurfaceIndex(i);
            // The first slot bound creates the Full2VideoRecorder for its own camera id and its
            // input surface; every later slot adds that same surface, so all sessions feed one
            // recorder.
            if (getMode() == Mode.VIDEO && pendingVideoCapture != null) {
                if (videoRecorder == null) {
                    Full2VideoRecorder fullVideoRecorder = new Full2VideoRecorder(this, slot.getCameraId());
                    try {
                        outputs.add(fullVideoRecorder.createInputSurface(pendingVideoCapture));
                    } catch (Full2VideoRecorder.PrepareException e) {
                        throw new CameraException(e, 1);
                    }
                    videoRecorder = fullVideoRecorder;

                } else {
                    outputs.add(((Full2VideoRecorder) videoRecorder).getInputSurface());
                }
            }

            if (getMode() == Mode.PICTURE) {
                int imageFormat;
                switch (pictureFormat) {
                    case JPEG:
                        imageFormat = ImageFormat.JPEG;
                        break;

                    case DNG:
                        imageFormat = ImageFormat.RAW_SENSOR;
                        break;

                    default:
                        throw new IllegalArgumentException("Unknown format:" + pictureFormat);
                }
                // One reader holding up to two images is created at the capture size and reused by
                // every slot bound in this pass.
                if (pictureReader == null) {
                    pictureReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), imageFormat, 2);
                }
                outputs.add(pictureReader.getSurface());
            }

            if (hasFrameProcessors()) {
                frameProcessingSize = computeFrameProcessingSize();
                // One reader is shared by all slots, with one more image than the frame pool so a
                // new image can be acquired while the pool is full.
                if (imageReader == null) {
                    imageReader = ImageReader.newInstance(frameProcessingSize.getWidth(), frameProcessingSize.getHeight(), frameProcessingFormat,
                            getFrameProcessingPoolSize() + 1);
                    imageReader.setOnImageAvailableListener(this, null);
                    imageSurface = imageReader.getSurface();
                }
                outputs.add(imageSurface);
            } else {
                imageReader = null;
                frameProcessingSize = null;
                imageSurface = null;
            }

            try {
                // The task completes when the slot bound last, at index (size+primary-1) mod size,
                // reports configured; with two slots and primary 0, that is slot 1. A failed
                // configuration also completes the task, with a null result rather than an error.
                slot.getDevice().createCaptureSession(outputs,
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(@NonNull CameraCaptureSession session) {
                                slot.setSession(session);
                                LOG.i(slot.getCameraId(), " onStartBind:", "Completed");
                                // Complete once the last bound camera is configured.
                                if ((cameraSlots.size() > 0) && (slot == cameraSlots.get((cameraSlots.size() + primaryCameraIndex - 1) % cameraSlots.size()))) {
                                    source.setResult(null);
                                }
                            }

                            @Override
                            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                                LOG.e("onConfigureFailed! Session", session);
                                source.setResult(null);
                            }

                            @Override
                            public void onReady(@NonNull CameraCaptureSession session) {
                                super.onReady(session);
                                LOG.i("CameraCaptureSession.StateCallback reported onReady.");
                            }
                        }, null);
            } catch (CameraAccessException e) {
                throw toEngineException(e);
            }
        }

        return source.getTask();
    }

    @NonNull
    @Override
    @EngineThread
    protected Task<Void> startPreviewInternal() {
        // Sets the view stream size and aspect ratio (1920x1080 gives 0.5625), adds targets to
        // every slot, and sends each repeating request with requireStarted false and reason 2,
        // because the state is not PREVIEW yet. The returned task completes on the first capture
        // result from any slot.
        getCallback().onPreviewStarting();

        CameraSize viewSize = getPreviewStreamSize(Reference.VIEW);
        if (viewSize == null) {
            throw new IllegalStateException("previewStreamSize should not be null at this point.");
        }
        detectedFaceCount = 0;
        preview.setStreamSize(viewSize.getWidth(), viewSize.getHeight());
        aspectRatio = viewSize.getWidth() > viewSize.getHeight() ? 1.0f * viewSize.getHeight() / viewSize.getWidth() : 1.0f * viewSize.getWidth() / viewSize.getHeight();
        preview.setDrawRotation(getAngles().offset(Reference.BASE, Reference.VIEW, Axis.ABSOLUTE));
        if (hasFrameProcessors()) {
            getFrameManager().setUp(frameProcessingFormat, frameProcessingSize, getAngles());
        }
        for (CameraSlot slot: cameraSlots) {
            addSurfaceTargets(slot);
            slot.applyRepeatingRequestBuilder(false, 2);
        }

        preview.startPreview();

        // The video request saved by onTakeVideo is consumed here and started once the engine
        // reaches PREVIEW.
        if (pendingVideoCapture != null) {
            final VideoCapture.Options options = pendingVideoCapture;
            pendingVideoCapture = null;
            getOrchestrator().scheduleStateful("do take video", CameraState.PREVIEW, new Runnable() {
                @Override
                public void run() {
                    doTakeVideo(options);
                }
            });
        }

        if (!isDualCamera()) {
            float scaleX = 1.0f;
            // For a single front camera, the recorder is mirrored horizontally with a scale of -1
            // on x.
            if (facings[0] == CameraFacing.FRONT) scaleX = -1.0f;
            if (videoRecorder != null) videoRecorder.setScale(scaleX, 1.0f);
        }

        // Complete when the first capture result arrives.
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (cameraSlots.size() > 0) {

            // Registered with the engine, this action sees results from every slot and completes
            // both itself and the task on the first completed capture.
            new BaseAction() {
                @Override
                public void onCaptureCompleted(@NonNull ActionHolder holder, @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(holder, request, result);
                    setState(STATE_COMPLETED);
                    source.setResult(null);
                }
            }.start(this);
        } else {
            source.setResult(null);
        }
        return source.getTask();
    }

    @NonNull
    @Override
    @EngineThread
    protected Task<Void> stopPreview() {
        LOG.e("onStopPreview:", "Started.");

        if (hasFrameProcessors()) {
            getFrameManager().release();
        }

        for (CameraSlot slot : cameraSlots) {
            removeSurfaceTargets(slot);
            slot.setLastResult(null);
        }
        LOG.e("onStopPreview:", "Returning.");
        return Tasks.forResult(null);
    }

    @NonNull
    @Override
    @EngineThread
    protected Task<Void> stopBinding() {
        LOG.e("onStopBind:", "About to clean up.");
        imageSurface = null;
        previewStreamSize = null;
        captureSize = null;
        frameProcessingSize = null;

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (pictureReader != null) {
            pictureReader.close();
            pictureReader = null;
        }
        for (CameraSlot slot: cameraSlots) {
            slot.setSurface(null);
            if (slot.getSession() != null) slot.getSession().close();
            slot.setSession(null);
        }

        preview.reset();
        LOG.e("onStopBind:", "Returning.");
        return Tasks.forResult(null);
    }

    @NonNull
    @Override
    @EngineThread
    protected Task<Void> stopEngine() {
        for (CameraSlot slot: cameraSlots) {
            try {
                LOG.i("onStopEngine:", "Clean up.", "Releasing camera.");
                slot.getDevice().close();
                LOG.i("onStopEngine:", "Clean up.", "Released camera.");

            } catch (Exception e) {
                LOG.w("onStopEngine:", "Clean up.", "Exception while releasing camera.", e);
            }
            slot.setDevice(null);

            LOG.i("onStopEngine:", "Aborting actions.");
            for (Action action: captureActions) {
                action.abort(this);
            }

            slot.setCharacteristics(null);
            slot.setRequestBuilder(null);
        }
        cameraSlots.clear();
        cameraOptions = null;
        LOG.w("onStopEngine:", "Returning.");
        return Tasks.forResult(null);
    }

    @EngineThread
    @Override
    protected void onTakePictureSnapshot(@NonNull final PictureCapture.Options options, @NonNull AspectRatio outputRatio,
                                     boolean doMetering) {
        if (doMetering) {
            Action action = Actions.timeout(
                    METERING_DELAY_MS,
                    createMeteringAction(null));
            action.addCallback(new CompletionCallback() {
                @Override
                protected void onActionCompleted(@NonNull Action action) {
                    setPictureSnapshotMetering(false);
                    takePictureSnapshot(options);
                    setPictureSnapshotMetering(true);
                }
            });
            action.start(this);
        } else {
            // The preview needs to be a GL preview.
            if (preview instanceof GlCameraPreview) {
                options.size = preview.getSurfaceSize();
                pictureRecorder = new Snapshot2PictureRecorder(
                        options,
                        this,
                        (GlCameraPreview) preview,
                        outputRatio);
                pictureRecorder.take();
            } else {
                throw new RuntimeException("takePictureSnapshot with Camera2 is only supported with Preview.GL_SURFACE");
            }
        }
    }

    @EngineThread
    @Override
    protected void onTakePicture(@NonNull final PictureCapture.Options options, boolean doMetering) {
        if (doMetering) {
            LOG.i("onTakePicture:", "doMetering is true. Delaying.");
            Action action = Actions.timeout(
                    METERING_DELAY_MS,
                    createMeteringAction(null));
            action.addCallback(new CompletionCallback() {
                @Override
                protected void onActionCompleted(@NonNull Action action) {
                    setPictureMetering(false); // Don't start another metering sequence
                    takePicture(options);
                    setPictureMetering(true); // Restore the flag
                }
            });
            action.start(this);
        } else {
            LOG.i("onTakePicture:", "doMetering is false. Performing.");
            // Rotation from the sensor to the output and the output picture size are fixed before
            // the request is built.
            options.rotation = getAngles().offset(Reference.SENSOR, Reference.OUTPUT, Axis.RELATIVE_TO_SENSOR);
            options.size = getPictureSize(Reference.OUTPUT);

            try {
                // The index is used as is, without the wrap that getActiveSlot applies.
                CameraSlot slot = cameraSlots.get(activeSlotIndex);
                if (slot != null) {
                    CaptureRequest.Builder builder = slot.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    applyAllParameters(builder, slot.getRequestBuilder());
                    pictureRecorder = new Full2PictureRecorder(options, this, builder, pictureReader);
                    pictureRecorder.take();
                }

            } catch (CameraAccessException e) {
                throw toEngineException(e);
            }
        }
    }

    @Override
    public void onPictureResult(@Nullable PictureCapture.Options options, @Nullable Exception exception) {
        boolean fullPicture = pictureRecorder instanceof Full2PictureRecorder;
        super.onPictureResult(options, exception);
        boolean reset = fullPicture
                ? getPictureMetering()
                : getPictureSnapshotMetering();
        if (reset) {
            getOrchestrator().scheduleStateful("reset metering after picture",
                    CameraState.PREVIEW,
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
        }
    }

    @Override
    @EngineThread
    protected void onTakeVideo(@NonNull VideoCapture.Options options) {
        LOG.i("onTakeVideo", "called.");
        options.rotation = getAngles().offset(Reference.SENSOR,
                Reference.OUTPUT, Axis.RELATIVE_TO_SENSOR);
        final boolean flip = getAngles().flip(Reference.SENSOR, Reference.OUTPUT);
        options.size = flip ? captureSize.flip() :  captureSize;

        LOG.w("onTakeVideo", "calling restartBind.");
        pendingVideoCapture = options;
        restartBind();
    }

    /**
     * Requires the Full2VideoRecorder created during binding. Each slot gets a RECORD template
     * with the recorder surface as a target and is sent as a repeating request before recording
     * starts. Failures are reported through onVideoResult and then rethrown.
     */
    private void doTakeVideo(@NonNull VideoCapture.Options options) {
        if (!(videoRecorder instanceof Full2VideoRecorder)) {
            throw new IllegalStateException("doTakeVideo called, but video recorder "
                    + "is not a Full2VideoRecorder! " + videoRecorder);
        }
        final Full2VideoRecorder full2 = (Full2VideoRecorder) videoRecorder;
        try {
            for (CameraSlot slot: cameraSlots) {
                createRequestBuilder(slot, CameraDevice.TEMPLATE_RECORD);
                addSurfaceTargets(slot, full2.getInputSurface());
                applyRepeatingRequest(slot, true, 3);
            }
            videoRecorder.start(options);
        } catch (CameraAccessException e) {
            onVideoResult(null, e);
            throw toEngineException(e);
        } catch (CameraException e) {
            onVideoResult(null, e);
            throw e;
        }
    }

    @Override
    @EngineThread
    protected void onTakeVideoSnapshot(@NonNull VideoCapture.Options options,
                                       @NonNull AspectRatio outputRatio,
                                       int rotation) {
        if (!(preview instanceof FrameListenerRegistry)) {
            throw new IllegalStateException("Video snapshots are only supported with GL_SURFACE.");
        }
        FrameListenerRegistry glPreview = (FrameListenerRegistry) preview;
        CameraSize outputSize = getUncroppedSnapshotSize(Reference.OUTPUT);
        if (outputSize == null) {
            throw new IllegalStateException("outputSize should not be null.");
        }
        options.rotation = rotation;
        options.videoFrameRate = Math.round(previewFrameRate);
        if (snapshotRotationMode == 2) {
            options.size = options.size.flip();
        }
        videoRecorder = new SnapshotVideoRecorder(this, glPreview, getOverlay());
        videoRecorder.start(options);
    }

    /**
     * Restores the preview template on LEGACY devices when a full video recorder was used.
     */
    @Override
    public void onVideoRecordingEnd() {
        super.onVideoRecordingEnd();
        boolean needed = false;
        // A single LEGACY slot is enough. The restore then runs on the calling thread, followed by
        // a 600 ms sleep of that thread.
        for (CameraSlot slot: cameraSlots) {
            if (!needed && ((videoRecorder instanceof Full2VideoRecorder)
                    && getCharacteristicOrDefault(slot.getCharacteristics(),
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                    -1)
                    == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)) {
                needed = true;
                break;
            }
        }

        if (needed) {
            LOG.w("Applying the Issue549 workaround.", Thread.currentThread());
            restorePreviewTemplate();
            LOG.w("Applied the Issue549 workaround. Sleeping...");
            try {
                Thread.sleep(600);
            } catch (InterruptedException ignored) { }
            LOG.w("Applied the Issue549 workaround. Slept!");
        }
    }

    @Override
    public void onVideoResult(@Nullable VideoCapture.Options options,
                                      @Nullable Exception exception) {
        super.onVideoResult(options, exception);
        getOrchestrator().scheduleStateful("restore preview template",
                CameraState.BIND,
                new Runnable() {
                    @Override
                    public void run() {
                        restorePreviewTemplate();
                    }
                });
    }

    @EngineThread
    private void restorePreviewTemplate() {
        for (CameraSlot slot: cameraSlots) {
            Integer tag = (Integer) slot.getRequestBuilder().build().getTag();
            if (tag != CameraDevice.TEMPLATE_PREVIEW) {
                try {
                    createRequestBuilder(slot, CameraDevice.TEMPLATE_PREVIEW);
                    addSurfaceTargets(slot);
                    applyRepeatingRequest(slot, true, 3);
                } catch (CameraAccessException e) {
                    throw toEngineException(e);
                }
            }
        }
    }

    @Override
    public void setAntishake(boolean enabled) {
        super.setAntishake(enabled);
        for (CameraSlot slot: cameraSlots) {
            slot.setAntishake(enabled);
        }
    }

    /**
     * Prepares the one-off still-capture builder from engine-level state and the active slot's
     * characteristics. The flash, white balance, HDR, zoom, exposure and frame-rate helpers below
     * read the engine fields, not their arguments, whenever the option is supported.
     */
    private void applyAllParameters(@NonNull CaptureRequest.Builder builder, @Nullable CaptureRequest.Builder oldBuilder) {
        LOG.i("applyAllParameters:", "called for tag", builder.build().getTag());
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        applyAutoFocus(builder);
        applyFlash(builder, Flash.OFF);
        applyLocation(builder, null);
        applyWhiteBalance(builder, WhiteBalance.AUTO);
        applyHdr(builder, Hdr.OFF);
        applyZoom(builder, 0);
        applyExposureCompensation(builder, 0);
        applyPreviewFrameRate(builder, previewFrameRate);
        if (antishakeEnabled && isAntishakeSupported()) {
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
        } else if(isAntishakeSupported()) {
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        }

        if (oldBuilder != null) {
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, oldBuilder.get(CaptureRequest.CONTROL_AF_REGIONS));
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, oldBuilder.get(CaptureRequest.CONTROL_AE_REGIONS));
            builder.set(CaptureRequest.CONTROL_AWB_REGIONS, oldBuilder.get(CaptureRequest.CONTROL_AWB_REGIONS));
            builder.set(CaptureRequest.CONTROL_AF_MODE, oldBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        }
    }

    /**
     * Same choice as the slot's applyAutoFocusMode, but it uses the active slot's characteristics
     * and writes into the given builder.
     */
    protected void applyAutoFocus(@NonNull CaptureRequest.Builder builder) {
        int[] value = getActiveCharacteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[0]);
        List<Integer> availableModes = new ArrayList<>();
        for (int val : value) availableModes.add(val);
        if (getMode() == Mode.VIDEO && availableModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            boolean focusLocked = Camera2Settings.getInstance(getCallback().getContext()).isFocusLocked();
            if (!focusLocked) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            }
        } else {
            if (availableModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else if (availableModes.contains(CaptureRequest.CONTROL_AF_MODE_AUTO)) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            } else if (availableModes.contains(CaptureRequest.CONTROL_AF_MODE_OFF)) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
            }
        }
    }

    /**
     * Prefers AUTO, where focus can be triggered, over the continuous modes. createMeteringAction
     * writes it into the active builder before metering, and nothing is written when no listed
     * mode is available.
     */
    protected void applyFallbackAutoFocus(@NonNull CaptureRequest.Builder builder) {
        int[] value = getActiveCharacteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[0]);
        List<Integer> availableModes = new ArrayList<>();
        for (int val : value) availableModes.add(val);
        if (availableModes.contains(CaptureRequest.CONTROL_AF_MODE_AUTO)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        } else if (getMode() == Mode.VIDEO && availableModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        } else if (availableModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
    }

    @Override
    public void setFlash(@NonNull final Flash flash) {
        final Flash old = this.flash;
        this.flash = flash;
        flashTask = getOrchestrator().scheduleStateful("flash (" + flash + ")",
                CameraState.ENGINE, new Runnable() {
            @Override
            public void run() {
                for (CameraSlot slot: cameraSlots) {
                    slot.setFlash(flash);
                }
            }
        });
    }

    /**
     * When cameraOptions supports the current flash field, the first mapped pair the active camera
     * lists is written. Otherwise, or when no pair matches, the flash field is set to the argument
     * and false is returned.
     */
    protected boolean applyFlash(@NonNull CaptureRequest.Builder builder, @NonNull Flash oldFlash) {
        if (cameraOptions.supports(flash)) {
            int[] value = getActiveCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[0]);
            List<Integer> availableModes = new ArrayList<>();
            for (int val : value) availableModes.add(val);
            List<Pair<Integer, Integer>> modes = parameterMapper.mapFlash(flash);
            for (Pair<Integer, Integer> mode : modes) {
                if (availableModes.contains(mode.first)) {
                    LOG.i("applyFlash: setting CONTROL_AE_MODE to", mode.first);
                    LOG.i("applyFlash: setting FLASH_MODE to", mode.second);
                    builder.set(CaptureRequest.CONTROL_AE_MODE, mode.first);
                    builder.set(CaptureRequest.FLASH_MODE, mode.second);
                    return true;
                }
            }
        }
        flash = oldFlash;
        return false;
    }

    @Override
    public void setLocation(@Nullable final Location location) {
        final Location old = this.location;
        this.location = location;
        locationTask = getOrchestrator().scheduleStateful("location",
                CameraState.ENGINE, new Runnable() {
            @Override
            public void run() {
                for (CameraSlot slot: cameraSlots) {
                    slot.setLocation(location);
                }
            }
        });
    }

    /**
     * Writes the engine's location when one is set and always reports success.
     */
    protected boolean applyLocation(@NonNull CaptureRequest.Builder builder, @Nullable Location oldLocation) {
        if (location != null) builder.set(CaptureRequest.JPEG_GPS_LOCATION, location);
        return true;
    }

    @Override
    public void setWhiteBalance(@NonNull final WhiteBalance wb) {
        WhiteBalance old = whiteBalance;
        whiteBalance = wb;
        whiteBalanceTask = getOrchestrator().scheduleStateful("white balance (" + wb + ")",
                CameraState.ENGINE, new Runnable() {
            @Override
            public void run() {
                for (CameraSlot slot: cameraSlots) {
                    slot.setWhiteBalance(wb);
                }
            }
        });
    }

    /**
     * Uses the engine's whiteBalance field when cameraOptions supports it; otherwise it stores the
     * argument in that field and returns false.
     */
    protected boolean applyWhiteBalance(@NonNull CaptureRequest.Builder builder, @NonNull WhiteBalance wb) {
        if (cameraOptions.supports(whiteBalance)) {
            int whiteBalanceValue = parameterMapper.mapWhiteBalance(whiteBalance);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalanceValue);
            return true;
        } else {
            whiteBalance = wb;
            return false;
        }
    }


    @Override
    public void setHdr(@NonNull final Hdr hdr) {
        Hdr old = this.hdr;
        this.hdr = hdr;
        hdrTask = getOrchestrator().scheduleStateful("hdr (" + hdr + ")",
                CameraState.ENGINE, new Runnable() {
            @Override
            public void run() {
                for (CameraSlot slot: cameraSlots) {
                    slot.setHdr(hdr);
                }
            }
        });
    }

    /**
     * Writes the scene mode for the engine's hdr field when supported; otherwise it stores the
     * argument in that field and returns false.
     */
    protected boolean applyHdr(@NonNull CaptureRequest.Builder builder, @NonNull Hdr hdr) {
        if (cameraOptions.supports(this.hdr)) {
            int sceneMode = parameterMapper.mapHdr(this.hdr);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
            return true;
        } else {
            this.hdr = hdr;
            return false;
        }
    }

    @Override
    public float getZoom() {
        CameraSlot slot = getActiveSlot();
        if (slot != null) {
            return slot.getZoom();
        } else {
            return 0;
        }
    }

    @Override
    public void setZoom(final float zoom, @Nullable final PointF[] points, boolean notify) {
        CameraSlot slot = getActiveSlot();
        if (slot != null) {
            zoomTask = getOrchestrator().scheduleStateful("zoom (" + zoom + ")",
                    CameraState.ENGINE, new Runnable() {
                @Override
                public void run() {
                    slot.setZoom(zoom, points, notify);
                }
            });
        }
    }

    /**
     * Builds the crop from the engine's zoomValue field, with the same 0..1 to 1..max mapping as
     * the slot version; when zoom is unsupported, the argument is stored in that field instead.
     */
    protected boolean applyZoom(@NonNull CaptureRequest.Builder builder, float zoom) {
        if (cameraOptions.isZoomSupported()) {
            float maxZoom = getActiveCharacteristic(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1F);
            Rect newRegion = computeCropRegion((zoomValue * (maxZoom - 1)) + 1, maxZoom);
            builder.set(CaptureRequest.SCALER_CROP_REGION, newRegion);
            return true;
        } else {
            zoomValue = zoom;
            return false;
        }
    }

    @NonNull
    private Rect computeCropRegion(float zoom, float maxZoom) {
        Rect sensor = getActiveCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect());
        int contentWidth = (int) (sensor.width() / maxZoom);
        int contentHeight = (int) (sensor.height() / maxZoom);
        int diffX = sensor.width() - contentWidth;
        int diffY = sensor.height() - contentHeight;
        float newZoom = zoom - 1;
        float maxOffset = maxZoom - 1;
        int cropX = (int) (diffX * newZoom / maxOffset / 2);
        int cropY = (int) (diffY * newZoom / maxOffset / 2);
        return new Rect(cropX, cropY, sensor.width() - cropX, sensor.height() - cropY);
    }

    // EXPOSURE CORRECTION ACTIONS
    @Override
    public void setExposureCorrection(final float EVvalue, @NonNull final float[] bounds, @Nullable final PointF[] points, final boolean notify) {
        CameraSlot slot = getActiveSlot();
        if (slot != null) {
            slot.setExposureCorrection(EVvalue, bounds, points, notify);
        }
    }

    @Override
    public void setExposureCorrectionAt(final float EVvalue, @NonNull final float[] bounds, @Nullable final PointF[] points, boolean notify, int position) {
        CameraSlot slot = null;
        // With two cameras and the secondary one drawn first, display position 0 is slot 1 and
        // vice versa.
        if (isDualCamera() && !preview.isPrimaryFirst()) position = 1 - position;
        // Positions past the last slot are ignored.
        if (position >= cameraSlots.size()) return;
        slot = cameraSlots.get(position);
        if (slot != null) {
            slot.setExposureCorrection(EVvalue, bounds, points, notify);
        }
    }

    @Override
    public float getExposureCorrectionValueAt(int position) {
        if (position >= cameraSlots.size()) return 0;
        return cameraSlots.get(position).getExposureValue();
    }

    @Override
    public final float getExposureCorrectionValue() {
        CameraSlot slot = null;
        if (getActiveSlot() != null) slot = getActiveSlot();
        if ( slot != null) {
            return slot.getExposureValue();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isAutoExposureEnabledAt(int position) {
        if (isDualCamera() && !preview.isPrimaryFirst()) position = 1 - position;
        if (position >= cameraSlots.size()) return true;
        CameraSlot slot = null;
        slot = cameraSlots.get(position);
        return slot.isAutoExposure();
    }

    @Override
    public boolean isAutoExposureEnabled() {
        CameraSlot slot = null;
        if (getActiveSlot() != null) slot = getActiveSlot();
        if (slot != null) {
            return slot.isAutoExposure();
        } else {
            return false;
        }
    }

    /**
     * Uses the engine's exposureCorrectionValue field multiplied by the active camera's step and
     * rounded; when unsupported, the argument is stored in that field instead.
     */
    protected boolean applyExposureCompensation(@NonNull CaptureRequest.Builder builder, float EVvalue) {
        if (cameraOptions.isExposureCorrectionSupported()) {
            Rational stepSize = getActiveCharacteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 1));
            int value = Math.round(exposureCorrectionValue * stepSize.floatValue());
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            return true;
        } else {
            exposureCorrectionValue = EVvalue;
            return false;
        }
    }

    @Override
    public void setPlaySounds(boolean playSounds) {
        this.playSounds = playSounds;
        playSoundsTask = Tasks.forResult(null);
    }

    @Nullable
    @Override
    public CameraOptions getCamera2Options() {
        if (cameraSlots.size() > 1) {
            return cameraSlots.get(1 - activeSlotIndex).getConfig();
        }
        return null;
    }

    @Override
    public void selectCameraAt(PointF point) {
        if (cameraSlots.size() > 0) {
            activeSlotIndex = -1;
            for (int i = cameraSlots.size() - 1; i >= 0; i--) {
                RectF rect = cameraSlots.get(i).getTextureRegion();
                if (rect.contains(point.x,point.y)) {
                    if (activeSlotIndex == -1) activeSlotIndex = i;
                    else if ((cameraSlots.get(activeSlotIndex).getTextureRegion()).contains(rect)) activeSlotIndex = i;
                }
            }
            if (activeSlotIndex == -1) {
                activeSlotIndex = 0;
            }
            this.cameraOptions = cameraSlots.get(activeSlotIndex).getConfig();
        }
    }

    @Override
    public int getFocusedPosition() {
        if (cameraSlots.size() > 1) {
            if ((preview.isPrimaryFirst() && activeSlotIndex == 0)
                    || (!preview.isPrimaryFirst() && activeSlotIndex == 1)) {
                return 0;
            } else {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public int getPositionAt(PointF point) {
        int position = -1;
        if (cameraSlots.size() > 0) {
            for (int i = cameraSlots.size() - 1; i >= 0; i--) {
                RectF rect = cameraSlots.get(i).getTextureRegion();
                if (rect.contains(point.x,point.y)) {
                    if (position == -1) position = i;
                    else if (cameraSlots.get(position).getTextureRegion().contains(rect)) position = i;
                }
            }
            if (position == -1) {
                position = 0;
            }
        }
        if (cameraSlots.size() > 1) {
            if ((preview.isPrimaryFirst() && position == 0)
                    || (!preview.isPrimaryFirst() && position == 1)) {
                return 0;
            } else {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public boolean setFaceDetectionEnabled(boolean enabled) {
        if (cameraSlots.size() > 0 && getFaceDetectionSupport() == BaseEngine.FaceDetectionSupport.support) {
            return cameraSlots.get(0).setFaceDetectionEnabled(enabled);
        }
        return false;
    }

    @Override
    public void setFaceDetectionListener(BaseEngine.FaceDetectionListener listener) {
        for (CameraSlot slot: cameraSlots) {
            slot.setFaceListener(listener);
        }
    }

    @Override
    public BaseEngine.FaceDetectionSupport getFaceDetectionSupport() {
        if (cameraSlots.size() > 0) {
            return cameraSlots.get(0).getFaceDetectMode() != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF ? BaseEngine.FaceDetectionSupport.support : BaseEngine.FaceDetectionSupport.unSupport;
        } else {
            return BaseEngine.FaceDetectionSupport.unKnown;
        }
    }

    @Override
    public int getSensorOrientation() {
        return cameraSlots.size() > 0 ? cameraSlots.get(0).getSensorOrientation() : 0;
    }

    @Override
    public void setPreviewFrameRate(final float fps) {
        final int old = previewFrameRate;
        previewFrameRate = (int) fps;
        previewFrameRateTask = getOrchestrator().scheduleStateful("preview fps (" + fps + ")",
                CameraState.ENGINE, new Runnable() {
            @Override
            public void run() {
                for (CameraSlot slot: cameraSlots) {
                    slot.setPreviewFrameRate(fps);
                }
            }
        });
    }

    /**
     * Same range choice as the slot version, driven by the engine's previewFrameRate field; when
     * no range contains 30 for a zero rate, the argument is stored in that field.
     */
    protected boolean applyPreviewFrameRate(@NonNull CaptureRequest.Builder builder, int fps) {
        Range<Integer>[] fpsRanges = getActiveCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[0]);
        for (Range<Integer> fpsRange : fpsRanges) {
            LOG.i("applyPreviewFrameRate: fpsRange = " + fpsRange);
        }
        if (previewFrameRate == 0) {
            for (Range<Integer> fpsRange : fpsRanges) {
                if (fpsRange.contains(30)) {
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                    return true;
                }
            }
            previewFrameRate = fps;
            return false;
        }
        Range<Integer> fixedRange = new Range<>(previewFrameRate, previewFrameRate);
        LOG.i("applyPreviewFrameRate: mPreviewFrameRate fpsRange = " + fixedRange);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fixedRange);
        return true;
    }


    @Override
    public void setPictureFormat(@NonNull final PictureFormat pictureFormat) {
        if (pictureFormat != this.pictureFormat) {
            this.pictureFormat = pictureFormat;
            getOrchestrator().scheduleStateful("picture format (" + pictureFormat + ")",
                    CameraState.ENGINE, new Runnable() {
                @Override
                public void run() {
                    restart();
                }
            });
        }
    }

    @NonNull
    @Override
    protected FrameManager createFrameBuffer(int bufferSize) {
        return new ImageFrameManager(bufferSize);
    }

    @EngineThread
    @Override
    public void onImageAvailable(ImageReader reader) {
        LOG.v("onImageAvailable:", "trying to acquire Image.");
        Image image = null;
        try {
            image = reader.acquireLatestImage();
        } catch (Exception ignored) { }
        if (image == null) {
            LOG.w("onImageAvailable:", "failed to acquire Image!");
        } else if (getState() != CameraState.PREVIEW || isChangingState()) {
            LOG.i("onImageAvailable:", "Image acquired in wrong state. Closing it now.");
            image.close();
        } else {
            Frame frame = getFrameManager().getFrame(image, System.currentTimeMillis());
            if (frame != null) {
                LOG.v("onImageAvailable:", "Image acquired, dispatching.");
                getCallback().dispatchFrame(frame);
            } else {
                LOG.i("onImageAvailable:", "Image acquired, but no free frames. DROPPING.");
            }
        }
    }

    @Override
    public void setHasFrameProcessors(final boolean hasFrameProcessors) {
        getOrchestrator().queue("has frame processors (" + hasFrameProcessors + ")",
                true, new Runnable() {
            @Override
            public void run() {
                if (getState().isAtLeast(CameraState.BIND) && isChangingState()) {
                    // Try again later.
                    Camera2Engine.this.setHasFrameProcessors(hasFrameProcessors);
                } else {
                    frameProcessorsEnabled = hasFrameProcessors;
                    if (getState().isAtLeast(CameraState.BIND)) {
                        restartBind();
                    }
                }
            }
        });
    }

    @Override
    public void setFrameProcessingFormat(final int format) {
        if (frameProcessingFormat == 0) frameProcessingFormat = DEFAULT_FRAME_FORMAT;
        getOrchestrator().queue("frame processing format (" + format + ")",
                true, new Runnable() {
            @Override
            public void run() {
                if (getState().isAtLeast(CameraState.BIND) && isChangingState()) {
                    setFrameProcessingFormat(format);
                } else {
                    frameProcessingFormat = format > 0 ? format : DEFAULT_FRAME_FORMAT;
                    if (getState().isAtLeast(CameraState.BIND)) {
                        restartBind();
                    }
                }
            }
        });
    }

    @Override
    public boolean isAutoFocusActive() {
        return false;
    }

    @Override
    public boolean isDualCamera() {
        return cameraSlots != null && cameraSlots.size() == 2;
    }

    @Override
    public void startAutoFocus(@Nullable final AutoFocusMarker marker,
                                     @NonNull final Gesture gesture,
                                     @NonNull final PointF point) {
        CameraSlot slot = getActiveSlot();
        if (slot != null) slot.startAutoFocus(marker, gesture, point);
    }

    /**
     * Scales a 0..1 rectangle to a size measured from the origin, using width-1 and height-1, and
     * clamps each edge. For a 4000x3000 array, (0.4, 0.4, 0.6, 0.6) becomes (1599, 1199, 2399,
     * 1799).
     */
    private static MeteringRectangle toMeteringRectangle(RectF normalizedRect, Rect rect,
                                                         @IntRange(from = 0, to = 1000) int meteringWeight) {
        int left = (int) (normalizedRect.left * (rect.width() - 1));
        int right = (int) (normalizedRect.right * (rect.width() - 1));
        int top = (int) (normalizedRect.top * (rect.height() - 1));
        int bottom = (int) (normalizedRect.bottom * (rect.height() - 1));
        left = Math.min(left, rect.width() - 1);
        right = Math.min(right, rect.width() - 1);
        top = Math.min(top, rect.height() - 1);
        bottom = Math.min(bottom, rect.height() - 1);
        return new MeteringRectangle(new Rect(left, top, right, bottom), meteringWeight);
    }

    @NonNull
    private MeteringAction createMeteringAction(@Nullable Gesture gesture) {
        if (meteringAction != null) meteringAction.abort(this);
        CameraSlot slot = getActiveSlot();
        if (slot != null) applyFallbackAutoFocus(slot.getRequestBuilder());

        meteringAction = new MeteringAction(this, gesture, gesture == null, meteringRectangles);
        return meteringAction;
    }

    /**
     * Cancels autofocus on the active camera and restores the metering defaults.
     */
    @EngineThread
    public void resetMetering() {
        CameraSlot slot = getActiveSlot();
        if (slot != null) {
            slot.cancelAutoFocus();
        }
        Actions.together(new BaseAction() {
            @Override
            protected void onStart(@NonNull ActionHolder holder) {
                super.onStart(holder);
                boolean focusLocked = Camera2Settings.getInstance(getCallback().getContext()).isFocusLocked();
                if (!focusLocked) {
                    applyAutoFocus(holder.getBuilder(this));

                    if (holder.getBuilder(this)!=null) {
                        holder.getBuilder(this).set(CaptureRequest.CONTROL_AE_LOCK, false);
                        holder.getBuilder(this).set(CaptureRequest.CONTROL_AWB_LOCK, false);
                    }
                    holder.applyBuilder(this);

                    setState(STATE_COMPLETED);
                }
            }
        }, new MeteringResetAction()).start(this);
    }

    /**
     * Locks auto exposure on the active camera.
     */
    @EngineThread
    public void lockAutoExposure() {
        Actions.together(new BaseAction() {
            @Override
            protected void onStart(@NonNull ActionHolder holder) {
                super.onStart(holder);
                if (holder.getBuilder(this) != null) {
                    CameraSlot slot = getActiveSlot();
                    if (slot != null) slot.setAutoExposure(false);
                    holder.getBuilder(this).set(CaptureRequest.CONTROL_AE_LOCK, true);
                }
            }
        }).start(this);
    }

    @EngineThread
    public void unlockAutoExposure() {
        Actions.together(new BaseAction() {
            @Override
            protected void onStart(@NonNull ActionHolder holder) {
                super.onStart(holder);
                if (holder.getBuilder(this) != null) {
                    CameraSlot slot = getActiveSlot();
                    if (slot != null) slot.setAutoExposure(true);
                    holder.getBuilder(this).set(CaptureRequest.CONTROL_AE_LOCK, false);
                }
            }
        }).start(this);
    }

    /**
     * Marks every slot as auto-exposed, but unlocks AE and sets a CANCEL trigger only in the
     * active builder, without sending it.
     */
    public void triggerAutoFocus() {
        Actions.together(new BaseAction() {
            @Override
            protected void onStart(@NonNull ActionHolder holder) {
                super.onStart(holder);
                if (holder.getBuilder(this) != null) {
                    for (CameraSlot slot: cameraSlots) {
                        slot.setAutoExposure(true);
                    }
                    holder.getBuilder(this).set(CaptureRequest.CONTROL_AE_LOCK, false);
                    holder.getBuilder(this).set(CaptureRequest.CONTROL_AF_TRIGGER,
                            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                }
            }
        }).start(this);
    }

    @EngineThread
    public void runAutoFocusSequence() {
        Actions.together(new BaseAction() {
            @Override
            protected void onStart(@NonNull ActionHolder holder) {
                super.onStart(holder);
                if (holder.getLastResult(this) == null) return;
                int afState = holder.getLastResult(this).get(CaptureResult.CONTROL_AF_STATE);
                switch (afState) {
                    case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED: {
                        holder.getBuilder(this).set(CaptureRequest.CONTROL_AF_TRIGGER,
                                CaptureRequest.CONTROL_AF_TRIGGER_START);
                        holder.getBuilder(this).set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        break;
                    }

                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                    case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED: {
                        holder.getBuilder(this).set(CaptureRequest.CONTROL_AF_TRIGGER,
                                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                        break;
                    }

                    default:
                        break;
                }
                applyPreviewRepeating();
            }
        }).start(this);
    }

    @EngineThread
    public void cancelAutoFocusTrigger() {
        Actions.together(new BaseAction() {
            @Override
            protected void onStart(@NonNull ActionHolder holder) {
                super.onStart(holder);
                if (holder.getBuilder(this) == null) return;
                holder.getBuilder(this).set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            }
        }).start(this);
    }

    // CAPTURE ACTIONS
    @Override
    public void addAction(@NonNull Action action) {
        if (!captureActions.contains(action)) captureActions.add(action);
    }

    @Override
    public void removeAction(@NonNull Action action) {
        captureActions.remove(action);
    }

    @NonNull
    @Override
    public CameraCharacteristics getCharacteristics(@NonNull Action action) {
        CameraSlot slot = getActiveSlot();
        return slot != null ? slot.getCharacteristics() : null;
    }

    @Nullable
    @Override
    public TotalCaptureResult getLastResult(@NonNull Action action) {
        CameraSlot slot = getActiveSlot();
        return slot != null ? slot.getLastResult() : null;
    }

    @NonNull
    @Override
    public CaptureRequest.Builder getBuilder(@NonNull Action action) {
        CameraSlot slot = getActiveSlot();
        return slot != null ? slot.getRequestBuilder() : null;
    }

    @Override
    @EngineThread
    public void applyBuilder(@NonNull Action action) {
        applyPreviewRepeating();
    }

    @Override
    public void capture(@NonNull Action action,
                               @NonNull CaptureRequest.Builder builder)
            throws CameraAccessException {
        // Only capture while previewing, when the session is open.
        if (getState() == CameraState.PREVIEW && !isChangingState()) {
            CameraSlot slot = getActiveSlot();
            // The capture goes through the active slot's session with its capture callback, so the
            // Actions see this capture's result.
            if (slot != null) slot.getSession().capture(builder.build(), slot.getCaptureCallback(), null);
        }
    }

    /**
     * Returns null with no slots and wraps an out-of-range index back to 0, so removed slots never
     * leave a dangling index.
     */
    private CameraSlot getActiveSlot() {
        if (cameraSlots.size() == 0) {
            return null;
        }

        if (activeSlotIndex >= cameraSlots.size()) activeSlotIndex = 0;

        return cameraSlots.get(activeSlotIndex);
    }

    /**
     * The engine-level override has no body; focus cancelling goes through
     * CameraSlot.cancelAutoFocus, which setExposureCorrection, startAutoFocus and resetMetering
     * call.
     */
    @Override
    public void cancelAutoFocus() {
    }
}

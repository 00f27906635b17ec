/*
 * Holds what every camera engine shares: the owner Callback that receives camera events and
 * errors, a named worker thread, and a CameraStateOrchestrator built on that worker. The
 * constructor wires the orchestrator's failure handler to the callback, so a failed job reaches
 * the owner through dispatchError as a CameraException. The state getters read straight from the
 * orchestrator, so no state is kept in this class itself. It also defines the face detection
 * result types and a Logger that writes every message under one tag.
 */
package com.torbelio.cameraview.engine;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.CameraException;
import com.torbelio.cameraview.CameraOptions;
import com.torbelio.cameraview.PictureCapture;
import com.torbelio.cameraview.VideoCapture;
import com.torbelio.cameraview.engine.orchestrator.CameraState;
import com.torbelio.cameraview.engine.orchestrator.CameraStateOrchestrator;
import com.torbelio.cameraview.frame.Frame;
import com.torbelio.cameraview.internal.WorkerHandler;
import com.torbelio.cameraview.markers.AutoFocusMarker;

/**
 * What every engine shares: its owner's callback, the worker thread with the job orchestrator,
 * the engine state, and the face detection types.
 */
public abstract class BaseEngine {
    protected static final String TAG = "CameraEngine";
    /**
     * One static logger shared by all engines and subclasses, writing under the TAG above.
     */
    protected static final Logger LOG = new Logger();

    /** The engine's owner, told about everything the camera does. */
    public interface Callback {
        @NonNull
        Context getContext();

        void dispatchOnCameraOpened(@NonNull CameraOptions options);

        void dispatchError(@NonNull CameraException exception);

        void onCameraUnavailable();

        void onPreviewStarting();

        void dispatchOnFocusStart(@Nullable AutoFocusMarker marker, @NonNull PointF point);

        void dispatchOnFocusEnd(@Nullable AutoFocusMarker marker, boolean success, @NonNull PointF point);

        void dispatchOnZoomChanged(float newValue, @Nullable PointF[] fingers);

        void dispatchOnExposureCorrectionChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers);

        void dispatchFrame(@NonNull Frame frame);

        void dispatchOnPictureTaken(@NonNull PictureCapture.Options result);

        void dispatchOnVideoTaken(@NonNull VideoCapture.Options result);

        void dispatchOnVideoRecordingStart(long startNanos);

        void dispatchOnVideoRecordingEnd();

        void dispatchOnVideoBitrateChanged(int bitrate);
    }

    public interface FaceDetectionListener {
        void onFacesDetected(@NonNull DetectedFace[] faces, boolean faceCountChanged);
    }

    /** A face with its detection score and bounds in -1000..1000 over the visible preview. */
    public static class DetectedFace {
        public final int score;
        public final Rect rect;

        public DetectedFace(int score, Rect rect) {
            this.score = score;
            this.rect = rect;
        }
    }

    public enum FaceDetectionSupport {
        support, unSupport, unKnown
    }

    /** Logs its arguments joined by spaces. */
    public static class Logger {
        /**
         * Appends a space after every part, the last one included, so the text ends in a space; a
         * null part is written as "null" by StringBuilder. For example join("job failed:", job, e)
         * gives "job failed: " then the job, a space, the exception and a trailing space.
         */
        private static String join(Object... parts) {
            StringBuilder builder = new StringBuilder();
            for (Object part : parts) builder.append(part).append(' ');
            return builder.toString();
        }

        public void i(Object... parts) {
            Log.i(TAG, join(parts));
        }

        public void e(Object... parts) {
            Log.e(TAG, join(parts));
        }

        public void w(Object... parts) {
            Log.w(TAG, join(parts));
        }

        public void v(Object... parts) {
            Log.v(TAG, join(parts));
        }
    }

    private final Callback callback;
    protected final WorkerHandler worker;
    private final CameraStateOrchestrator orchestrator;

    protected BaseEngine(@NonNull final Callback callback) {
        this.callback = callback;
        // The worker is looked up by name; its executor is the one CameraEngine runs its task
        // continuations on, so they all share this one thread.
        worker = WorkerHandler.get("CameraViewEngine");
        // Failure handler for every orchestrator job: the job and its exception are logged, then a
        // CameraException is passed on as it is and any other exception is wrapped with reason 0,
        // so the owner only ever gets a CameraException.
        orchestrator = new CameraStateOrchestrator(worker, (job, exception) -> {
            LOG.e("job failed:", job, exception);
            callback.dispatchError(exception instanceof CameraException
                    ? (CameraException) exception : new CameraException(exception, 0));
        });
    }

    @NonNull
    public Callback getCallback() {
        return callback;
    }

    @NonNull
    public CameraStateOrchestrator getOrchestrator() {
        return orchestrator;
    }

    @NonNull
    public CameraState getState() {
        // The state already reached, read from the orchestrator each call; compare getTargetState
        // for the state it is heading to.
        return orchestrator.getCurrentState();
    }

    @NonNull
    public CameraState getTargetState() {
        return orchestrator.getTargetState();
    }

    public boolean isChangingState() {
        // Read from the orchestrator, not tracked here.
        return orchestrator.hasPendingStateChange();
    }
}

package com.torbelio.cameraview.video;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.VideoCapture;
import com.torbelio.cameraview.engine.CameraEngine;

/**
 * Records one video and reports its start, end and result to the engine.
 */
public abstract class VideoRecorder {
    protected final CameraEngine engine;
    protected VideoCapture.Options options;
    protected float scaleX = 1f;
    protected float scaleY = 1f;

    protected VideoRecorder(@NonNull CameraEngine engine) {
        this.engine = engine;
    }

    /** Scales the recorded picture; -1 mirrors that axis. */
    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public abstract void start(@NonNull VideoCapture.Options options);

    public abstract void stop(boolean cameraClosing);

    /** Milliseconds recorded so far. */
    public abstract long getTimeStamp();
}

/*
 * Base for picture recorders: take fills the options, then dispatchResult hands the outcome to the
 * engine.
 */
package com.torbelio.cameraview.picture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.PictureCapture;
import com.torbelio.cameraview.engine.CameraEngine;

/**
 * Takes one picture into its options and hands them back to the engine.
 */
public abstract class PictureRecorder {
    protected final PictureCapture.Options options;
    protected final CameraEngine engine;

    protected PictureRecorder(@NonNull PictureCapture.Options options, @NonNull CameraEngine engine) {
        this.options = options;
        this.engine = engine;
    }

    public abstract void take();

    protected void dispatchResult(@Nullable Exception error) {
        // On success the engine gets the options and a null error; on failure it gets null options
        // and the exception.
        engine.onPictureResult(error == null ? options : null, error);
    }
}

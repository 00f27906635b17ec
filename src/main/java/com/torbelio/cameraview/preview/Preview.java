package com.torbelio.cameraview.preview;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.filter.GlFilter;

/**
 * A preview drawing one or two camera inputs: each input is a surface texture a camera streams
 * into, drawn into its own region of the view through a filter.
 */
public interface Preview {

    /** The class of the objects getSurfaceTexture returns. */
    @NonNull
    Class<?> getSurfaceTextureClass();

    /** The output of input index for a camera to stream into, or null while it cannot be made. */
    Object getSurfaceTexture(int inputIndex);

    void releaseSurfaceTexture(int inputIndex);

    int getSurfaceTextureCount();

    /** The view region input index is drawn into. */
    RectF getRect(int inputIndex);

    /** Moves each input to the next region. */
    void advanceRects();

    /** Drops all inputs, ready to be bound again. */
    void reset();

    /** Starts drawing the inputs. */
    void startPreview();

    /** Nanoseconds subtracted from the camera timestamps of drawn frames. */
    void setTimeOffset(long timeOffset);

    void setFpsListener(@NonNull FpsListener fpsListener);

    @NonNull
    GlFilter getFilter();

    void setFilter(@NonNull GlFilter filter);

    void setFilterLevel(float level);

    float getFilterLevel();

    void setBeauty(float smoothLevel, float whitenLevel);

    boolean isMirrored();

    boolean supportsFrameCallbacks();
}

/*
 * Declares the callbacks a GL renderer makes on its render thread. They report when the input
 * texture is ready, when each frame and its texture are available, when the filter changes, when a
 * texture is bound, and when a frame has been drawn.
 */
package com.torbelio.cameraview.preview;

import android.graphics.SurfaceTexture;

import androidx.annotation.NonNull;

import com.otaliastudios.opengl.texture.GlTexture;
import com.torbelio.cameraview.filter.GlFilter;

/**
 * Receives frame events from the GL renderer. See {@link FrameListenerRegistry}.
 */
public interface FrameListener {

    @RendererThread
    void onInputSurfaceReady(int textureId, boolean mirrored);

    @RendererThread
    void onFrameAvailable(@NonNull SurfaceTexture surfaceTexture, long timestamp, int rotation, float scaleX, float scaleY, GlTexture texture);

    @RendererThread
    void onFilterChanged(@NonNull GlFilter glFilter, float filterLevel);

    @RendererThread
    void onTextureBound(@NonNull int textureId);

    @RendererThread
    void onFrameDrawn();
}

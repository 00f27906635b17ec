package com.torbelio.cameraview.preview;

import androidx.annotation.NonNull;

/**
 * Classes that implement this interface can add or remove {@link FrameListener}s.
 */
public interface FrameListenerRegistry {

    /**
     * Adds a new listener.
     */
    void addFrameListener(@NonNull FrameListener frameListener);

    /**
     * Removes an existing listener.
     */
    void removeFrameListener(@NonNull FrameListener frameListener);
}

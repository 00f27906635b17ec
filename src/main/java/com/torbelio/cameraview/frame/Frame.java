package com.torbelio.cameraview.frame;

import android.media.Image;

import androidx.annotation.NonNull;

/**
 * A camera image handed to frame processors. It must be released after use so its buffer goes
 * back to the camera.
 */
public class Frame {
    private final FrameManager manager;
    private final Image image;

    Frame(@NonNull FrameManager manager, @NonNull Image image) {
        this.manager = manager;
        this.image = image;
    }

    public void release() {
        image.close();
        manager.onFrameReleased();
    }
}

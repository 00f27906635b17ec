package com.torbelio.cameraview.frame;

/**
 * The frame manager for Camera2 images.
 */
public class ImageFrameManager extends FrameManager {

    public ImageFrameManager(int poolSize) {
        super(poolSize);
    }
}

/*
 * Counts frames handed out: getFrame wraps an image and raises the count, and Frame.release closes
 * the image and lowers it through onFrameReleased. Both are synchronized, so frames may be
 * released on a thread other than the one that gets them.
 */
package com.torbelio.cameraview.frame;

import android.media.Image;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.engine.offset.Angles;
import com.torbelio.cameraview.size.CameraSize;

/**
 * Hands out at most poolSize frames at a time; an image that arrives while all are out is dropped.
 */
public abstract class FrameManager {
    private final int poolSize;
    private int outstanding;
    protected int format;
    protected CameraSize size;

    protected FrameManager(int poolSize) {
        this.poolSize = poolSize;
    }

    public void setUp(int format, @NonNull CameraSize size, @NonNull Angles angles) {
        this.format = format;
        this.size = size;
    }

    @Nullable
    public synchronized Frame getFrame(@NonNull Image image, long time) {
        // With poolSize 2 and two frames still held, a third image is closed here, so its buffer
        // goes back, and null is returned.
        if (outstanding >= poolSize) {
            image.close();
            return null;
        }
        outstanding++;
        return new Frame(this, image);
    }

    synchronized void onFrameReleased() {
        outstanding--;
    }

    public void release() {
        size = null;
    }
}

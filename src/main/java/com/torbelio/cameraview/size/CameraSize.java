/*
 * Immutable pixel dimensions compared by value, so sizes can be matched or used as keys; flip
 * yields the same area turned a quarter.
 */
package com.torbelio.cameraview.size;

import androidx.annotation.NonNull;

/**
 * A width and height in pixels.
 */
public class CameraSize {
    private final int width;
    private final int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The same size turned a quarter: width and height swapped. */
    public CameraSize flip() {
        return new CameraSize(height, width);
    }

    @Override
    public boolean equals(Object o) {
        // Only width and height count, so 1920x1080 and its flip 1080x1920 are not equal.
        return o instanceof CameraSize && ((CameraSize) o).width == width && ((CameraSize) o).height == height;
    }

    @Override
    public int hashCode() {
        // 31 times width plus height: 1920x1080 gives 60600.
        return width * 31 + height;
    }

    @NonNull
    @Override
    public String toString() {
        return width + "x" + height;
    }
}

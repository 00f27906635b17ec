package com.torbelio.cameraview.internal;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.size.AspectRatio;
import com.torbelio.cameraview.size.CameraSize;

/**
 * Centered crops of a size to an aspect ratio.
 */
public class CropHelper {

    /** The largest centered rectangle of the given ratio inside the size. */
    @NonNull
    public static Rect computeCrop(@NonNull CameraSize size, @NonNull AspectRatio ratio) {
        int width = size.getWidth();
        int height = size.getHeight();
        if ((float) width / height > ratio.getRatio()) {
            int cropWidth = Math.round(height * ratio.getRatio());
            int left = (width - cropWidth) / 2;
            return new Rect(left, 0, left + cropWidth, height);
        }
        int cropHeight = Math.round(width / ratio.getRatio());
        int top = (height - cropHeight) / 2;
        return new Rect(0, top, width, top + cropHeight);
    }
}

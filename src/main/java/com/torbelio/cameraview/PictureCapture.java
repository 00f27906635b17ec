package com.torbelio.cameraview;

import com.torbelio.cameraview.size.CameraSize;

/**
 * A picture taken: its encoded bytes, size and rotation.
 */
public class PictureCapture {

    /** What a picture recorder is asked for, and fills in with the result. */
    public static class Options {
        public CameraSize size;
        public int rotation;
        public byte[] data;
    }

    public final byte[] data;
    public final CameraSize size;
    public final int rotation;

    PictureCapture(Options options) {
        data = options.data;
        size = options.size;
        rotation = options.rotation;
    }
}

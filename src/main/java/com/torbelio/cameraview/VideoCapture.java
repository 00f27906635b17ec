package com.torbelio.cameraview;

import com.torbelio.cameraview.size.CameraSize;

import java.io.File;

/**
 * A video recorded: its file and size.
 */
public class VideoCapture {

    /** What a video recorder is asked to record. */
    public static class Options {
        public File file;
        public CameraSize size;
        public int rotation;
        public int videoBitRate;
        public int videoFrameRate;
    }

    public final File file;
    public final CameraSize size;

    VideoCapture(Options options) {
        file = options.file;
        size = options.size;
    }
}

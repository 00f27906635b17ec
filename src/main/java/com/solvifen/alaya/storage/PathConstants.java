package com.solvifen.alaya.storage;

import com.torbelio.record.RecordConfig;

import java.io.File;

/**
 * Folders of the recording library, all under RecordConfig.getRecordPath(). Each ends with the
 * separator, so callers append a file name directly.
 */
public class PathConstants {
    private static final String ROOT = RecordConfig.getRecordPath() + File.separator;

    public static final String AUDIO_DIR = ROOT + "audio" + File.separator;
    public static final String VIDEO_DIR = ROOT + "video" + File.separator;
    public static final String IMAGE_DIR = ROOT + "image" + File.separator;
    public static final String CACHE_DIR = ROOT + "cache" + File.separator;
    public static final String AUDIO_CACHE_WAV_DIR = CACHE_DIR + "wav" + File.separator;
}

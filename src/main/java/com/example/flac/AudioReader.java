/*
 * Closeable audio source opened from a path, reporting name, channels, sample rate and duration.
 */
package com.example.flac;

import java.io.Closeable;

public interface AudioReader extends Closeable {

    boolean open(String filePath);

    String getFileName();

    int getChannels();

    int getSampleRate();

    long getDuration();

}

package com.arthenica.mobileffmpeg;

/** Stand-in for mobile-ffmpeg's LogCallback: receives each output line of the ffmpeg program. */
public interface LogCallback {
    void apply(LogMessage message);
}

package com.arthenica.mobileffmpeg;

/** Stand-in for mobile-ffmpeg's StatisticsCallback: receives the progress the ffmpeg program prints. */
public interface StatisticsCallback {
    void apply(Statistics statistics);
}

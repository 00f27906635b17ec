package com.arthenica.mobileffmpeg;

/** Stand-in for mobile-ffmpeg's Statistics: the position ffmpeg has reached, in milliseconds. */
public class Statistics {
    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }
}

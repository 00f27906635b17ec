package com.arthenica.mobileffmpeg;

/** Stand-in for mobile-ffmpeg's LogMessage: one output line of the ffmpeg program. */
public class LogMessage {
    private final String text;

    LogMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

/*
 * Kinds of failure that subtitle and recognition work report to listeners.
 */
package com.example.flac;

public enum RecognizeError {

    INSUFFICIENT_MEMORY,
    UNKNOWN_ERROR,
    NO_SOUND,
    NETWORK_DIFFERENCE,
    WAV_COMPILE_FLAC_ERROR;

}

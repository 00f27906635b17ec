package com.example.flac;

public interface RecognizeListener {

    void onProgress(int progress, int total);

    /**
     * @param durationMs length of the recognised WAV file
     */
    void onFinished(long durationMs);

    void onError(RecognizeError errorType, String errMsg);

}

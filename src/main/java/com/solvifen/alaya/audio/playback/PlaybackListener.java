package com.solvifen.alaya.audio.playback;

/**
 * onProgress is called from the background task started by start().
 */
public interface PlaybackListener {
    /**
     * Notify for progress change during playback.
     *
     * @param progress Current progress.
     */
    void onProgress(long progress);

    /**
     * Notify for playback end.
     */
    void onPlaybackEnd();
}

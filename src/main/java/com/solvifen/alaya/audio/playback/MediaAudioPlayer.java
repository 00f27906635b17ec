/*
 * Plays a file through Android's MediaPlayer and polls its position on a TaskExecutor thread to
 * feed the listener. The constructor prepares the player synchronously. start() begins playback
 * and launches a ProgressReporter. The reporter sends getCurrentPosition every progressIntervalMs
 * until stop(), release() or completion clears isRunning, then sends a final 0.
 */
package com.solvifen.alaya.audio.playback;

import android.media.MediaPlayer;

import com.solvifen.alaya.audio.AudioPlayer;
import com.solvifen.alaya.util.TaskExecutor;

import java.io.IOException;

public class MediaAudioPlayer implements AudioPlayer {
    public static final int MILLIS_PER_SECOND = 1000;
    /**
     * Shared by all instances; a change applies to every reporter at its next sleep.
     */
    public static int progressIntervalMs = 20;

    private String filePath;
    private long duration = 0;
    private boolean isRunning = false;
    private MediaPlayer mediaPlayer;
    private PlaybackListener listener;

    public MediaAudioPlayer(String audioPath) {
        this.filePath = audioPath;
        init();
    }

    /**
     * If setting the source or preparing throws IOException, duration stays 0.
     */
    private void init() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setOnCompletionListener(this::onPlaybackComplete);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the flag also ends the reporter, which then sends a progress of 0.
     */
    private void onPlaybackComplete(MediaPlayer mp) {
        isRunning = false;
        if (listener != null) {
            listener.onPlaybackEnd();
        }
    }

    @Override
    public void start() {
        mediaPlayer.start();
        isRunning = true;
        TaskExecutor.getInstance().execute(new ProgressReporter());
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void seekTo(long progress) {
        // Progress is per-mille: 250 of a 60000 ms file seeks to 15000 ms, cast to int for
        // MediaPlayer.
        long dest = duration * progress / MILLIS_PER_SECOND;
        mediaPlayer.seekTo((int) dest);
    }

    @Override
    public void stop() {
        isRunning = false;
        mediaPlayer.pause();
    }

    @Override
    public void release() {
        isRunning = false;
        mediaPlayer.release();
    }

    @Override
    public long getDuration() {
        // Asks the player each time instead of returning the value cached in init.
        return mediaPlayer.getDuration();
    }

    public class ProgressReporter implements Runnable {

        @Override
        public void run() {
            while (isRunning) {
               long progress =  mediaPlayer.getCurrentPosition();
                if (listener != null) {
                    listener.onProgress(progress);
                }
                try {
                    Thread.sleep(progressIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (listener != null) {
                listener.onProgress(0L);
            }
        }
    }
}

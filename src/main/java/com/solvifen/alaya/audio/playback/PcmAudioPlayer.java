/*
 * Plays a WAV file by reading raw PCM in chunkSize blocks on a TaskExecutor thread and writing
 * them into an AudioTrackPlayer. The constructor opens the file once to take its duration, sample
 * rate and channels, and builds the track in that format. Each start() launches a ReadTask that
 * reopens the file, seeks to readPosition and loops: read, write, report progress, sleep. Tasks
 * run holding the player's monitor, so a new task waits until an older one leaves its loop, which
 * happens once currentTask points elsewhere. seekTo and stop only change fields the loop checks.
 */
package com.solvifen.alaya.audio.playback;

import com.solvifen.alaya.audio.AudioPlayer;
import com.solvifen.alaya.reader.WavFileReader;
import com.solvifen.alaya.util.LogUtils;
import com.solvifen.alaya.util.TaskExecutor;
import com.solvifen.audio.core.AudioTrackPlayer;

import java.io.IOException;
import java.util.Arrays;

/**
 * WAV player
 */
public class PcmAudioPlayer implements AudioPlayer {
    public static final String TAG = "e";
    public static final int MILLIS_PER_SECOND = 1000;

    private String path;
    private PlaybackListener listener;
    private WavFileReader pcmReader;
    private AudioTrackPlayer trackPlayer;

    private int sampleRate = 48000;
    private volatile boolean isRunning = false;
    private volatile ReadTask currentTask;
    private long duration = 0;
    /**
     * Start position in ms; progress reports add elapsed time to it.
     */
    private long readPosition = 0;
    private long bytesRead = 0;
    private long lastReportedBytes = 0;
    private int channels = 2;
    /**
     * Bytes in 500 ms of the file's 16-bit PCM (96000 for 48 kHz stereo). The formula below counts
     * that as 500 ms.
     */
    private long reportIntervalBytes = sampleRate * 2; // 500 ms progress
    /**
     * Bytes per read, the track's minimum buffer, which AudioTrackPlayer.writeAudio takes whole.
     */
    private int chunkSize = 4096;
    /**
     * False tells the loop to seek to readPosition before its next read; seekTo clears it.
     */
    private boolean seekPending = false;

    public PcmAudioPlayer(String filename) {
        this.path = filename;

        // Init file reader
        pcmReader = new WavFileReader();
        pcmReader.openFile(filename);
        // Init duration
        duration = pcmReader.getDuration();
        sampleRate = pcmReader.getSampleRate();
        channels = pcmReader.getChannels();
        // Half a second of 16-bit audio: 48000 Hz × 2 channels = 96000 bytes.
        reportIntervalBytes = (long) sampleRate * channels;
        pcmReader.setReadListener(this::onReadFinished);

        // Init audio track player in the file's format
        trackPlayer = new AudioTrackPlayer();
        chunkSize = trackPlayer.initTrack(channels, sampleRate);
    }

    /**
     * Called by the reader at end of data: resets position and counters so the next start plays
     * from the beginning, then notifies the listener; the track stays open.
     */
    private void onReadFinished() {
        LogUtils.error(TAG, "onReadEnd");
        isRunning = false;
        readPosition = 0;
        bytesRead = 0;
        lastReportedBytes = 0;
        if (listener != null) {
            listener.onPlaybackEnd();
        }
    }

    @Override
    public void start() {
        LogUtils.error(TAG, "start");
        // Each call launches a new task; replacing currentTask makes a running task leave its loop
        // and free the monitor that the new one waits on.
        isRunning = true;
        ReadTask readTask = new ReadTask();
        currentTask = readTask;
        TaskExecutor.getInstance().execute(readTask);
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void seekTo(long progress) {
        LogUtils.error(TAG, "seek = " + progress);
        bytesRead = 0;
        lastReportedBytes = 0;
        // Per-mille of the duration: 500 of 60000 ms gives 30000 ms, clamped below to the end.
        readPosition = progress * duration / MILLIS_PER_SECOND;
        seekPending = false;
        LogUtils.error(TAG, "readDuration = " + readPosition);
        if (readPosition > duration) {
            readPosition = duration;
        }
    }

    @Override
    public void stop() {
        LogUtils.error(TAG, "stop");
        // The loop sees the cleared flag at its next check, then stops the reader and keeps the
        // track.
        isRunning = false;
    }

    @Override
    public void release() {
        LogUtils.error(TAG, "release");
        closeResources(true);
    }

    /**
     * releaseAll true closes track and reader; false only stops the reader so the track can be
     * reused.
     */
    private void closeResources(boolean releaseAll) {
        isRunning = false;
        if (trackPlayer != null && releaseAll) {
            try {
                trackPlayer.close();
                trackPlayer = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (pcmReader != null) {
            try {
                if (releaseAll) {
                    pcmReader.close();
                } else {
                    pcmReader.stop();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public long getDuration() {
        return duration;
    }

    private class ReadTask implements Runnable {

        @Override
        public void run() {
            // Holding the player's monitor makes tasks run one after another: the next starts only
            // after this one returns.
            synchronized (PcmAudioPlayer.this) {
                try {
                    if (pcmReader == null) {
                        return;
                    }

                    // The file is reopened for every run; if it fails to open, the task ends
                    // quietly.
                    if (!pcmReader.openFile(path)) {
                        return;
                    }

                    // Seek to position
                    if (readPosition > 0) {
                        seekPending = true;
                        pcmReader.seek(readPosition);
                    }

                    // Rebuilt after release() using the format read in the constructor.
                    if (trackPlayer == null) {
                        trackPlayer = new AudioTrackPlayer();
                        chunkSize = trackPlayer.initTrack(channels, sampleRate);
                    }

                    while (isRunning && currentTask == this) {
                        if (readPosition >= 0 && !seekPending) {
                            seekPending = true;
                            pcmReader.seek(readPosition);
                        }

                        // Every pass counts a full chunk toward progress.
                        byte[] dest = new byte[chunkSize];
                        pcmReader.read(dest);
                        bytesRead += dest.length;
                        trackPlayer.writeAudio(dest);
                        // Reports once more than half a second has been written since the last
                        // report.
                        if (bytesRead - lastReportedBytes > reportIntervalBytes) {
                            // Report duration progress when a listener is set.
                            if (listener != null) {
                                // bytesRead × 500 / reportIntervalBytes gives ms: 192000 bytes at
                                // 96000 per half second is 1000 ms, added to the seek position.
                                listener.onProgress(
                                        readPosition + bytesRead * 500L / reportIntervalBytes);
                            }
                            lastReportedBytes = bytesRead;
                        }
                        // Pace reading to roughly real time
                        Thread.sleep(pcmReader.getSampleRate() == 48000 ? 14 : 18);
                    }
                    // Close resources
                    if (currentTask == this) {
                        closeResources(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the current task stops the reader and tells the listener playback
                    // ended; a replaced task leaves cleanup to its successor.
                    if (currentTask == this) {
                        closeResources(false);
                        PlaybackListener l = listener;
                        if (l != null) {
                            l.onPlaybackEnd();
                        }
                    }
                }
            }
        }
    }
}

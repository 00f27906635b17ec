/*
 * Plays an AAC file by having AacRandomAccessReader decode it frame by frame on a TaskExecutor
 * thread and writing the PCM into an AudioTrackPlayer. start() launches a ReadTask that opens the
 * reader, seeks to readPosition, builds the track in the file's format if none exists, then loops:
 * read, write in chunkSize pieces, report progress, sleep. The control methods only change shared
 * fields (isRunning, readPosition, seekPending, currentTask), and the task checks these on each
 * pass, so stop and seek take effect on the next loop. When the reader signals the end,
 * onReadFinished resets the counters, notifies the listener and closes the track, so the next
 * start builds a fresh one.
 */
package com.solvifen.alaya.audio.playback;

import android.media.MediaPlayer;

import com.torbelio.cameraview.log.CameraLog;
import com.solvifen.alaya.audio.AudioPlayer;
import com.solvifen.alaya.reader.AacRandomAccessReader;
import com.solvifen.alaya.util.LogUtils;
import com.solvifen.alaya.util.TaskExecutor;
import com.solvifen.audio.core.AudioTrackPlayer;

import java.io.IOException;
import java.util.Arrays;

/**
 * AAC player
 */
public class AacPlayer implements AudioPlayer {
    private static final String TAG = "AacPlayHelper";
    public static final int MILLIS_PER_SECOND = 1000;

    private String path;
    private PlaybackListener listener;

    private AacRandomAccessReader aacReader;
    private AudioTrackPlayer trackPlayer;

    private int sampleRate = 48000;
    /**
     * Written by control calls and read by the task thread on every pass; volatile so the task
     * sees a cleared flag without locking.
     */
    private volatile boolean isRunning = false;
    /**
     * The task that owns playback; start() replaces it, and an older task then leaves its loop and
     * skips cleanup.
     */
    private volatile ReadTask currentTask;
    private long duration = 0;
    /**
     * Start position in ms; progress reports add elapsed time to it.
     */
    private long readPosition = 0;
    /**
     * Bytes written since start or the last seek, turned into elapsed ms for progress.
     */
    private long bytesRead = 0;
    private long lastReportedBytes = 0;
    /**
     * Bytes in 500 ms of decoded 16-bit PCM (96000 for 48 kHz stereo), set from the file by ReadTask
     * and counted as 500 ms by the progress formula below.
     */
    private long reportIntervalBytes = sampleRate * 2; // 0.5s progress
    /**
     * The track's minimum buffer: AudioTrackPlayer.writeAudio takes at most this much (plus one
     * byte) a call, so a decoded frame is written in pieces of this size.
     */
    private int chunkSize = 4096;
    /**
     * False tells the task to seek to readPosition before its next read; seekTo clears it and the
     * task sets it once the seek is issued.
     */
    private boolean seekPending = false;

    public AacPlayer(String filename, long duration) {
        this.path = filename;

        // Init duration
        if (duration == 0) {
            // A zero duration means the caller gave none, so the file is probed with MediaPlayer.
            this.duration = getFileDuration(path);
        } else {
            this.duration = duration;
        }

        // Init file reader
        aacReader = new AacRandomAccessReader();
        aacReader.setDuration(this.duration);
        // The reader's end-of-data callback resets playback state through onReadFinished.
        aacReader.setReadListener(this::onReadFinished);
        // The audio track is opened by ReadTask in the format of the file it reads.
    }

    /**
     * Runs when the reader reports end of data: clears the flag and counters so the next start
     * plays from the beginning, notifies the listener, then closes the track; the next ReadTask
     * sees a null trackPlayer and builds a new one.
     */
    private void onReadFinished() {
        isRunning = false;
        readPosition = 0;
        bytesRead = 0;
        lastReportedBytes = 0;
        if (listener != null) {
            listener.onPlaybackEnd();
        }

        if (trackPlayer != null) {
            try {
                trackPlayer.close();
                trackPlayer = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
        // Keeps the reader's copy equal to the player's.
        aacReader.setDuration(duration);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    /**
     * Seek to progress
     *
     * @param progress 0~1000
     */
    @Override
    public void seekTo(long progress) {
        LogUtils.error(TAG, "seek = " + progress);
        bytesRead = 0;
        lastReportedBytes = 0;
        // Progress is per-mille of the duration: 500 of a 60000 ms file gives 30000 ms; a result
        // past the end is clamped below.
        readPosition = progress * duration / MILLIS_PER_SECOND;
        // Makes the running or next task seek to the new position before its next read.
        seekPending = false;
        CameraLog.e(TAG, "readDuration = " + readPosition);
        if (readPosition > duration) {
            readPosition = duration;
        }
    }

    @Override
    public void start() {
        CameraLog.e(TAG, "start");
        // The check and the set share one lock, so two concurrent start() calls launch one task.
        synchronized (this) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        ReadTask readTask = new ReadTask();
        // Set before execution so a task left from an earlier start sees it is no longer current.
        currentTask = readTask;
        TaskExecutor.getInstance().execute(readTask);
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void stop() {
        CameraLog.e(TAG, "stop");
        // Only clears the flag; the task finishes its current pass, then stops the reader but
        // keeps the track.
        isRunning = false;
    }

    @Override
    public void release() {
        CameraLog.e(TAG, "release");
        closeResources(true);
    }

    /**
     * releaseAll true closes the track and reader; false only stops the reader and leaves the
     * track for reuse.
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
        if (aacReader != null) {
            try {
                if (releaseAll) {
                    aacReader.close();
                } else {
                    aacReader.stop();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares a throwaway MediaPlayer to read the file's length in ms; returns 0 if setting the
     * source or preparing throws IOException. The player is reset and released in every case.
     */
    public static long getFileDuration(String path) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        long dur = 0;
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            dur = mediaPlayer.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        return dur;
    }

    /**
     * One playback run on the executor thread, working directly on the outer player's fields.
     */
    private class ReadTask implements Runnable {

        @Override
        public void run() {
            try {
                if (aacReader == null) {
                    return;
                }

                // A file that fails to open ends the task before any track is touched.
                if (!aacReader.openFile(path)) {
                    return;
                }

                // Seek to position
                if (readPosition > 0) {
                    // Marks the seek as issued so the loop below doesn't repeat it.
                    seekPending = true;
                    aacReader.seek(readPosition);
                }

                if (trackPlayer == null) {
                    // The track is built only here, once the file's own rate and channel count are
                    // known; reportIntervalBytes becomes half a second of 16-bit audio, e.g. 48000
                    // × 2 = 96000 bytes.
                    sampleRate = aacReader.getSampleRate();
                    reportIntervalBytes = (long) sampleRate * aacReader.getChannels();
                    trackPlayer = new AudioTrackPlayer();
                    chunkSize = trackPlayer.initTrack(aacReader.getChannels(), sampleRate);
                }

                // Ends on stop(), on end of data via onReadFinished, or when a newer start() has
                // replaced this task.
                while (isRunning && currentTask == this) {
                    // Seeks again only after seekTo has cleared seekPending; a negative
                    // readPosition is never sought.
                    if (readPosition >= 0 && !seekPending) {
                        seekPending = true;
                        aacReader.seek(readPosition);
                    }

                    byte[] dest = aacReader.readFrame();
                    if (dest != null && dest.length > 0) {
                        bytesRead += dest.length;
                        // The track takes at most chunkSize bytes a write, so a 5000-byte frame
                        // with chunkSize 4096 goes out as 4096 then 904 bytes.
                        for (int off = 0; off < dest.length; off += chunkSize) {
                            trackPlayer.writeAudio(Arrays.copyOfRange(dest, off, Math.min(dest.length, off + chunkSize)));
                        }

                        // Reports once more than half a second has been written since the last
                        // report; bytesRead × 1000 / 2 / reportIntervalBytes turns bytes into ms,
                        // so 192000 bytes at 96000 per half second is 1000 ms, added to
                        // readPosition.
                        if (bytesRead - lastReportedBytes > reportIntervalBytes) {
                            // A missing listener only skips the progress report.
                            if (listener != null) {
                                // Report duration progress
                                listener.onProgress(readPosition +
                                        bytesRead * MILLIS_PER_SECOND / 2 / reportIntervalBytes);
                            }
                            // The next interval is measured from this report.
                            lastReportedBytes = bytesRead;
                        }

                        // Pace reading to roughly real time
                        Thread.sleep(aacReader.getSampleRate() == 48000 ? 14 : 18);
                    }
                }
                // Close resources, unless a newer start() has taken the reader over
                if (currentTask == this) {
                    closeResources(false);
                }
            } catch (Exception e) {
                // Any exception ends this run after printing the trace.
                e.printStackTrace();
            }
        }
    }
}

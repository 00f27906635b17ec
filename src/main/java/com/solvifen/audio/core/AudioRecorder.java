/*
 * A lazily created singleton that wraps one SwissRecordDevice engine. prepare builds the engine,
 * start pushes the stored quality into it and starts it, and stop halts it. Listener and capture
 * queries forward to the engine only when it exists. The paused flag is only stored and reported,
 * and loopEnabled mirrors the last start argument.
 */
package com.solvifen.audio.core;

import com.solvifen.swiss.config.BitRate;

/**
 * 录音机
 */
public class AudioRecorder {
    public static boolean enableDebugLog;
    public static boolean enableMonitor;

    private SwissRecordDevice engine;

    /**
     * Holder idiom: the instance is built when this class is first initialized, on the first
     * getInstance call, and JVM class initialization makes that thread-safe.
     */
    private static class INSTANCE_HOLDER {
        private final static AudioRecorder INSTANCE = new AudioRecorder();
    }

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        return INSTANCE_HOLDER.INSTANCE;
    }

    public interface AudioDataListener {
        void onAudioData(byte[] buffer);

        void onReadEnd();

        void onLevelChanged(int leftLevel, int rightLevel);
    }

    protected boolean recording = false;
    private boolean paused = false;

    private AudioDataListener dataListener;
    private BitRate quality = BitRate.HIGH_BITRATE;
    private boolean loopEnabled = false;

    /**
     * 设置即时音频数据监听
     */
    public void setListener(AudioDataListener listener) {
        // Before prepare has created an engine, the listener is stored nowhere, so prepare must
        // come first.
        if (engine != null) {
            engine.setListener(listener);
        }
    }

    public void prepare(String deviceName) {
        // This is ignored while recording. Otherwise each call releases and replaces the engine.
        if (recording) return;

        if (engine != null) {
            engine.release();
        }
        engine = new SwissRecordDevice();
    }

    /**
     * 开始音频采集
     */
    public void start(boolean isVideo) {
        // Set even when no engine exists, so isLoopEnabled reflects the last request rather than
        // an actual start.
        loopEnabled = isVideo;

        if (engine == null) {
            return;
        }
        recording = true;

        // Quality is applied right before each start, so a setQuality call takes effect only on
        // the next start.
        engine.setQuality(quality);
        engine.start(isVideo);
    }

    public void stop() {
        // The guard makes repeated stop calls no-ops; the flag clears before the engine stops.
        if (recording) {
            recording = false;
            if (engine != null) {
                engine.stop();
            }
        }
    }

    public void reset() {
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isCapturing() {
        if (engine == null) {
            return false;
        }
        return engine.isCapturing();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean pause) {
        paused = pause;
    }

    public void setQuality(BitRate quality) {
        this.quality = quality;
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }
}

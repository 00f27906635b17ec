/*
 * Shared state and lifecycle for the recorder managers. init binds the activity and listener and
 * sets the channel mode to STEREO. startRecordUi marks recording as running, and stopRecordUi
 * clears the flag, stops the sound recorder and reports to the listener whether the recording
 * ended without stop(). stop() clears the running mark first, so a later stopRecordUi reports
 * false.
 */
package com.solvifen.recorder;

import android.app.Activity;
import android.text.TextUtils;

import com.solvifen.alaya.util.LogUtils;
import com.solvifen.alaya.util.SoundRecorder;
import com.solvifen.audio.core.AudioRecorder;

/**
 * RecorderManager 抽象接口的基类，实现不同录制模式（音频/屏幕录制）需继承此类。
 * 提供录制状态管理、时间计算等基础能力
 */
public abstract class BaseRecorderManager implements RecorderManager {

    // 调试日志标签
    private String TAG = "AbsRecorderManager";
    /**
     * 录制状态。
     * true：正在录制；false：停止录制
     */
    public static boolean recordingFlag = false;
    protected SoundRecorder soundRecorder;
    protected Activity activity;
    protected RecordStateListener listener;
    /**
     * Starts true; stop() sets it false, and stopRecordUi passes its value to onRecordStopped.
     */
    protected boolean running = true;
    protected String filePath = "";
    protected String channelMode = "";
    protected String recordFilePath = "";
    /**
     * Milliseconds, filled in by updateDurationFromBytes.
     */
    protected long totalDuration = 0;

    @Override
    public long getTotalTime() {
        return totalDuration;
    }

    /**
     * Treats 192000 bytes as one second and truncates: 384000 bytes gives 2000 ms, and 100000
     * bytes gives 520.8, stored as 520.
     */
    public void updateDurationFromBytes(long totalRecordedBytes) {
        totalDuration = (long) ((totalRecordedBytes / 192000.0) * 1000);
    }

    @Override
    public String getChannelMode() {
        return channelMode;
    }

    /**
     * 初始化录制管理器，绑定Activity和录制状态回调监听器。
     *
     * @param activity 当前Activity实例
     * @param listener 录制状态变化回调
     */
    public void init(Activity activity, RecordStateListener listener) {
        this.activity = activity;
        this.listener = listener;
        channelMode = "STEREO";
    }

    /**
     * 录制启动的通用UI层逻辑，标记录制状态。
     */
    protected void startRecordUi() {
        LogUtils.error(TAG, "_ui_startRecord");
        running = true;
        recordingFlag = true;
    }

    /**
     * 录制停止的通用UI层逻辑，重置状态并通知监听器。
     */
    public void stopRecordUi() {
        LogUtils.error(TAG, "_ui_stopRecord");
        recordingFlag = false;
        // Passing 0 resets the reported total time to 0 ms.
        updateDurationFromBytes(0);
        stopSoundRecorder();
        if (listener != null) {
            listener.onRecordStopped(running);
        }
    }

    /**
     * 初始化声音录制器（SoundRecorder）。
     */
    protected void initSoundRecorder() {
        // With no file path set, no SoundRecorder is created, so setFilePath must run before the
        // timer tick calls this.
        if (TextUtils.isEmpty(filePath)) return;
        soundRecorder = new SoundRecorder();
        soundRecorder.start(activity, filePath);
    }

    /**
     * 停止声音录制器。
     */
    protected void stopSoundRecorder() {
        if (soundRecorder != null) {
            soundRecorder.stop();
        }
    }

    @Override
    public void stop() {
        running = false;
        recordingFlag = false;
        stopSoundRecorder();
        // Unlike stopRecordUi, this does not notify the listener.
        AudioRecorder.getInstance().stop();
    }

    @Override
    public boolean isRecording() {
        return recordingFlag;
    }

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}

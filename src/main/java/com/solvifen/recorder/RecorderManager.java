/*
 * Contract for the recorder managers: start, resume and stop, state, duration and output path
 * queries, and forwarding of activity results.
 */
package com.solvifen.recorder;

import android.content.Intent;

import com.torbelio.cameraview.size.CameraSize;

/**
 * 录制管理器通用接口，定义音频/屏幕录制等多种录制模式的统一方法。
 * 提供录制的启动、停止、继续录制等核心方法
 * 支持获取录制文件路径、录制时长等信息
 * 与 BaseRecorderManager 抽象基类配合使用，由具体实现类填充具体逻辑
 */
public interface RecorderManager {
    String getChannelMode();

    String getRecordFilePath();

    boolean startRecording(int channelCount, CameraSize rateSize);

    boolean resumeRecording();

    void onRecordFile(String filePath, long fileSize);

    /**
     * The hosting activity must forward its results here for screen capture to start.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean isRecording();

    void stop();

    long getTotalTime();

    void setFilePath(String filePath);
}

/*
 * Contract for a capture device fixed at 48000 Hz stereo: start, stop, release, capture query and
 * quality setting.
 */
package com.solvifen.audio.core;

import com.solvifen.swiss.config.BitRate;

/**
 * 音频数据采集设备
 */
interface AudioCaptureDevice {
    int sampleRate = 48000;
    int channelCount = 2;

    public void start(boolean loopback);

    public void stop();

    public void release();

    public boolean isCapturing();

    public void setQuality(BitRate quality);
}

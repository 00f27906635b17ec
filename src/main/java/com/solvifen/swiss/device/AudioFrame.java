/*
 * Carries one audio packet: a payload byte array plus two long timestamps, deviceTime and
 * hostTime, each with one setter and one getter. setData and getData are aliases of the frame-data
 * pair.
 */
package com.solvifen.swiss.device;

import java.util.Arrays;

public class AudioFrame {

    private long deviceTime;

    private long hostTime;

    private byte[] frameData;

    /**
     * Keeps the caller's array reference, so later edits to that array show through here.
     */
    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

    public void setTimeOffset(long deviceTime) {
        this.deviceTime = deviceTime;
    }

    public void setTimestamp(long hostTime) {
        this.hostTime = hostTime;
    }

    public long getTimestampOffset() {
        return deviceTime;
    }

    public long getTimestamp() {
        return hostTime;
    }

    public byte[] getFrameData() {
        return frameData;
    }

    public void setData(byte[] data) {
        setFrameData(data);
    }

    public byte[] getData() {
        return getFrameData();
    }

    @Override
    public String toString() {
        // Prints every payload byte, so long frames give long strings.
        return "AudioFrame{" +
                "deviceTime=" + deviceTime +
                ", hostTime=" + hostTime +
                ", frameData=" + Arrays.toString(frameData) +
                '}';
    }
}

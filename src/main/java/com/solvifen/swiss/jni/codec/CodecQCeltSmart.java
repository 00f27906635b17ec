/*
 * Drives a native decoder that takes timestamped frames and hands back PCM per frame. init creates
 * the handle, dispatchStream2 pushes each incoming frame, getPcm pulls decoded audio, and close
 * frees the handle. dispatchStream2, getPcm and close do nothing while the handle is still -1, and
 * the two that return a value return 0.
 */
package com.solvifen.swiss.jni.codec;

import android.os.SystemClock;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.sdk.module.DualDeviceManager;

public class CodecQCeltSmart {

    static {
        System.loadLibrary("jni-smartdecoder");
    }

    private long handle = -1;

    public static native long initSmartDecode(int bandwidth, int frameByteSize);

    public static native void closeDecode(long handle);

    public static native int getNativeSmaplerate();

    public static native int getNativeTimestamp();

    public static native int dispatchStream(long handle, byte[] frame, int length, long timestamp, long frame_duration , boolean isPlc);

    public static native int getPcmWithPerframe(long handle, byte[] pcm, int length);

    public int init(int bandwidth, int frameByteSize) {
        this.handle = initSmartDecode(bandwidth, frameByteSize);
        return (int) this.handle;
    }

    public int dispatchStream2(AudioFrame frame, int length, boolean isPlc) {
        if (this.handle != -1) {
            long nowTime = SystemClock.elapsedRealtimeNanos();
            long offset = DualDeviceManager.timeOffset;
            long delayNanos = (nowTime - DualDeviceManager.timeBase) / 1000;
            // The decode timestamp is the frame timestamp plus its offset plus 1000, sent with a
            // fixed frame duration of 1000. For example, timestamp 5000 and offset 200 give 6200.
            long timestamp4Decode =  frame.getTimestamp() + frame.getTimestampOffset() + 1000;
            return CodecQCeltSmart.dispatchStream(this.handle, frame.getData(), length, timestamp4Decode, 1000L , isPlc);
        }
        return 0;
    }

    public int getPcm(byte[] pcm, int length) {
        if (this.handle != -1) {
            return getPcmWithPerframe(this.handle, pcm, length);
        }
        return 0;
    }

    public void close() {
        if (this.handle != -1) {
            closeDecode(this.handle);
        }
    }

    public int getDelay() {
        return 0;
    }

    /**
     * The timestamp and sample rate come from static native calls that take no handle.
     */
    public int getTimestamp() {
        return getNativeTimestamp();
    }

    public int getSampleRate() {
        return getNativeSmaplerate();
    }

}

/*
 * Adapts CodecBase to the Codec interface, calling its protected methods from the same package
 * after a null check. processBytes chains the native expansion into resample. Each getter falls
 * back to -1 or 0 when there is no base codec.
 */
package com.solvifen.swiss.sdk.module.codec;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.jni.JitterCodec.CodecType;

public class CodecImpl implements Codec {

    private CodecBase codec;

    public CodecImpl() {
        codec = new CodecBase();
    }

    @Override
    public int decode(AudioFrame frame, boolean fidelity) {
        return codec != null ? codec.decode(frame, fidelity) : 0;
    }

    @Override
    public void release() {
        if (null != codec) {
            codec.release();
        }
    }

    @Override
    public void init(int sampleRate, int channels) {
        if (codec != null) {
            codec.init(sampleRate, channels);
        }
    }

    @Override
    public void configure(CodecType type, int frameCounts, int packetSize) {
        if (codec != null) {
            codec.configure(type, frameCounts, packetSize);
        }
    }

    @Override
    public byte[] processBytes(byte[] buf) {
        if (null != codec) {
            // The expanded bytes are re-encoded at the base codec's current sample rate and output
            // channel count. A null or empty intermediate result yields null.
            byte[] data = codec.processBytes(buf);
            return codec.resample(data);
        }
        return null;
    }

    @Override
    public int getStatus() {
        if (codec != null) {
            return codec.getStatus();
        }
        return -1;
    }

    @Override
    public long getPosition() {
        if (codec != null) {
            return codec.getPosition();
        }
        return -1;
    }

    @Override
    public int getLatency() {
        if (codec != null) {
            return codec.getLatency();
        }
        return 0;
    }
}

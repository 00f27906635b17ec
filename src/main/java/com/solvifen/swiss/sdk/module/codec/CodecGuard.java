/*
 * Guards a CodecImpl behind CheckUtils.isValid and a started flag. configure sets the flag and
 * release clears it, so processBytes returns null unless configure has been called since the last
 * release. decode does not set the flag, even though the base codec configures itself while
 * decoding.
 */
package com.solvifen.swiss.sdk.module.codec;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.jni.JitterCodec.CodecType;
import com.solvifen.swiss.sdk.util.CheckUtils;

public class CodecGuard implements Codec {

    private Codec codec;
    /**
     * True only between a configure call and the next release.
     */
    private boolean started;

    public CodecGuard() {
        this.started = false;
        this.codec = new CodecImpl();
    }

    @Override
    public int decode(AudioFrame frame, boolean fidelity) {
        // When the codec is rejected, the fallbacks match CodecImpl's: 0 for decode and latency,
        // -1 for status and position.
        return CheckUtils.isValid(codec) ? codec.decode(frame, fidelity) : 0;
    }

    @Override
    public void release() {
        if (CheckUtils.isValid(codec)) {
            started = false;
            codec.release();
        }
    }

    @Override
    public void init(int sampleRate, int channels) {
        if (CheckUtils.isValid(codec)) {
            codec.init(sampleRate, channels);
        }
    }

    @Override
    public void configure(CodecType type, int frameCounts, int packetSize) {
        if (CheckUtils.isValid(codec)) {
            codec.configure(type, frameCounts, packetSize);
            started = true;
        }
    }

    @Override
    public byte[] processBytes(byte[] buf) {
        return (CheckUtils.isValid(codec) && started) ? codec.processBytes(buf) : null;
    }

    @Override
    public int getStatus() {
        return CheckUtils.isValid(codec) ? codec.getStatus() : -1;
    }

    @Override
    public long getPosition() {
        if (CheckUtils.isValid(codec)) {
            return codec.getPosition();
        }
        return -1;
    }

    @Override
    public int getLatency() {
        if (CheckUtils.isValid(codec)) {
            return codec.getLatency();
        }
        return 0;
    }
}

/*
 * Contract for audio codec wrappers that create a codec of a chosen type, encode and decode
 * frames, and conceal missing or last frames through the expand methods, with flush, reset, stop
 * and close for the lifecycle.
 */
package com.solvifen.swiss.jni;

import com.solvifen.swiss.device.AudioFrame;

public interface JitterCodec {
    enum CodecType {
        SBC,
        OPUS,
        QCELT,
        SMARTQCELT,
    }

    boolean create(CodecType ct, int channel, int synthSenList, int sampleRate, int frameSize, int enLength, int frameDuration);

    byte[] encode(byte[] pcm, int offset, int length);

    byte[] expandNoReceived(byte[] pcm);

    byte[] decode(byte[] frame, int offset, int length, int seq);

    byte[] expandWithReceived(byte[] pcm);

    int decodeFrame(AudioFrame frame, boolean seq);

    void flush();

    void close();

    void reset();

    void stop();

    int getFrameSize();

    long getDelayNanos();

    int getTimestamp();
}

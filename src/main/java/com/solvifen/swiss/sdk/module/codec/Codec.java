/*
 * Contract shared by the codec wrappers: init and configure set rates and codec type, decode feeds
 * frames, processBytes yields output, and the getters report native state.
 */
package com.solvifen.swiss.sdk.module.codec;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.jni.JitterCodec.CodecType;

public interface Codec {
    int decode(AudioFrame frame, boolean fidelity);

    void release();

    void init(int sampleRate, int channels);

    void configure(CodecType type, int frameCounts, int packetSize);

    byte[] processBytes(byte[] buf);

    int getStatus();

    long getPosition();

    int getLatency();
}

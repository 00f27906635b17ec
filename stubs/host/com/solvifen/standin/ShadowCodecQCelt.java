package com.solvifen.standin;

import com.solvifen.swiss.jni.codec.CodecQCelt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for jni-qcelt. QCelt is a proprietary codec no package decodes: every block becomes
 * one block of silence of the real size, 512 stereo 16-bit frames (2048 bytes) at 44.1 kHz.
 */
@Implements(value = CodecQCelt.class, isInAndroidSdk = false)
public class ShadowCodecQCelt {
    @Implementation
    protected static int getSampleRate() {
        return 44100;
    }

    @Implementation
    protected static long initDecode(int sampleRate, int channel, int frameByteSize, int offset) {
        return 1;
    }

    @Implementation
    protected static void closeDecode(long handle) {
    }

    @Implementation
    protected static int decode(long handle, byte[] frame, int length, byte[] pcm) {
        java.util.Arrays.fill(pcm, 0, 2048, (byte) 0);
        return 2048;
    }
}

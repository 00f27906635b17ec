package com.solvifen.standin;

import com.solvifen.swiss.jni.codec.CodecQCeltSmart;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for jni-smartdecoder (QCelt with its own jitter buffer, a proprietary codec no package
 * decodes): each pushed frame is queued by its device timestamp (the frame's first 4 bytes, ms) and
 * pulled as one 2048-byte block of silence (512 stereo frames, 44.1 kHz); the timestamp of the
 * block last pulled is the native timestamp.
 */
@Implements(value = CodecQCeltSmart.class, isInAndroidSdk = false)
public class ShadowCodecQCeltSmart {
    private static final ConcurrentLinkedQueue<Integer> frames = new ConcurrentLinkedQueue<>();
    private static int timestamp;

    @Implementation
    protected static long initSmartDecode(int bandwidth, int frameByteSize) {
        frames.clear();
        return 1;
    }

    @Implementation
    protected static void closeDecode(long handle) {
        frames.clear();
    }

    @Implementation
    protected static int getNativeSmaplerate() {
        return 44100;
    }

    @Implementation
    protected static int getNativeTimestamp() {
        return timestamp;
    }

    @Implementation
    protected static int dispatchStream(long handle, byte[] frame, int length, long time, long duration, boolean isPlc) {
        frames.offer(((frame[0] & 0xff) << 24) | ((frame[1] & 0xff) << 16) | ((frame[2] & 0xff) << 8) | (frame[3] & 0xff));
        return length;
    }

    @Implementation
    protected static int getPcmWithPerframe(long handle, byte[] pcm, int length) {
        Integer next = frames.poll();
        if (next == null) return 0;
        timestamp = next;
        java.util.Arrays.fill(pcm, 0, Math.min(length, 2048), (byte) 0);
        return 2048;
    }
}

package com.solvifen.standin;

import com.solvifen.swiss.jni.buffer.ExpendBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for jni-jitterbuffer (packet-loss concealment on 16-bit PCM): a lost packet is the last
 * good one repeated, halved for every further loss; the first good packet after a loss fades in
 * from that repetition over its first quarter.
 */
@Implements(value = ExpendBuffer.class, isInAndroidSdk = false)
public class ShadowExpendBuffer {
    private byte[] last;
    private int lost;

    @Implementation
    protected long create(int rate, int channels, int frameDuration) {
        return 1;
    }

    @Implementation
    protected int backup(long handle, byte[] input, int length) {
        last = java.util.Arrays.copyOf(input, length);
        lost = 0;
        return length;
    }

    @Implementation
    protected int expandNoRecived(long handle, byte[] output, int length) {
        lost++;
        for (int i = 0; i + 1 < length; i += 2) {
            output[i] = output[i + 1] = 0;
            if (last != null) put(output, i, concealed(i));
        }
        return length;
    }

    @Implementation
    protected int expandWithRecived(long handle, byte[] output, int length) {
        if (lost > 0 && last != null) {
            int fade = length / 4 & ~1;
            for (int i = 0; i + 1 < fade; i += 2) {
                double w = (double) i / fade;
                put(output, i, (int) (concealed(i) * (1 - w) + get(output, i) * w));
            }
        }
        lost = 0;
        last = java.util.Arrays.copyOf(output, length);
        return length;
    }

    private int concealed(int i) {
        return get(last, i % (last.length & ~1)) >> lost;
    }

    private static int get(byte[] b, int i) {
        return (short) ((b[i + 1] << 8) | (b[i] & 0xff));
    }

    private static void put(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
    }

    @Implementation
    protected void destory(long handle) {
    }
}

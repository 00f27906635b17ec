/*
 * Each call emits frames at input positions 0, step, 2·step and on up to the last input frame,
 * then subtracts the frame count from position so the leftover fraction starts the next call.
 */
package com.solvifen.standin;

import com.solvifen.swiss.jni.resample.Resample;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for jni-resample: a stateful linear-interpolation resampler of interleaved 16-bit PCM.
 * The length argument is the byte count callers pass.
 */
@Implements(value = Resample.class, isInAndroidSdk = false)
public class ShadowResample {
    private double step;
    private int channels;
    private double position;
    private short[] last;

    @Implementation
    protected long init(int ifs, int ofs, int channels) {
        this.step = (double) ifs / ofs;
        this.channels = channels;
        this.last = new short[channels];
        return 1;
    }

    @Implementation
    protected void close(long handle) {
    }

    @Implementation
    protected byte[] resample(long handle, byte[] src, int length) {
        int frames = length / (2 * channels);
        // Frame -1 is the last frame of the previous call, so interpolation runs across calls.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (; position <= frames - 1; position += step) {
            int i = (int) Math.floor(position);
            double f = position - i;
            for (int c = 0; c < channels; c++) {
                double a = i < 0 ? last[c] : sample(src, i, c);
                double b = f > 0 ? sample(src, i + 1, c) : a;
                int v = (int) Math.round(a + (b - a) * f);
                out.write(v);
                out.write(v >> 8);
            }
        }
        if (frames > 0) {
            position -= frames;
            for (int c = 0; c < channels; c++) last[c] = sample(src, frames - 1, c);
        }
        return out.toByteArray();
    }

    private short sample(byte[] src, int frame, int channel) {
        int i = (frame * channels + channel) * 2;
        return (short) ((src[i + 1] << 8) | (src[i] & 0xff));
    }
}

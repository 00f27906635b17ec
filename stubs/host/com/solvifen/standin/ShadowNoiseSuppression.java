package com.solvifen.standin;

import com.solvifen.swiss.jni.noisesuppression.NoiseSuppression;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for jni-noisesuppression: a per-channel noise gate on blocks of 16-bit interleaved PCM.
 * It follows each channel's noise floor (the quietest recent block energy) and scales a block by
 * 1 - k * floor / energy (at least 0.1), k growing with the strength parameter; the ignored channel
 * (-1: none) passes unchanged. A block is mode * rate / 800 frames (mode 4 at 48 kHz stereo: 960
 * bytes), the same length in and out.
 */
@Implements(value = NoiseSuppression.class, isInAndroidSdk = false)
public class ShadowNoiseSuppression {
    private int channels;
    private int blockBytes;
    private float strength;
    private int ignored = -1;
    private double[] floor;
    private double[] gain;

    @Implementation
    protected long nativeInit(int mode, int sampleRate, int channels) {
        this.channels = channels;
        this.blockBytes = mode * sampleRate / 800 * channels * 2;
        this.floor = new double[channels];
        this.gain = new double[channels];
        return 1;
    }

    @Implementation
    protected byte[] nativeProcess(long instance, byte[] data, int length) {
        byte[] out = new byte[length];
        int frames = length / (2 * channels);
        for (int c = 0; c < channels; c++) {
            double energy = 1;
            for (int i = 0; i < frames; i++) energy += Math.pow(sample(data, i, c), 2) / frames;
            floor[c] = floor[c] == 0 || energy < floor[c] ? energy : floor[c] * 1.05;
            double k = 1 + 10 * strength;
            double target = c == ignored ? 1 : Math.max(0.1, 1 - k * floor[c] / energy);
            for (int i = 0; i < frames; i++) {
                double g = gain[c] + (target - gain[c]) * (i + 1) / frames;
                int v = (int) Math.max(-32768, Math.min(32767, Math.round(sample(data, i, c) * g)));
                out[(i * channels + c) * 2] = (byte) v;
                out[(i * channels + c) * 2 + 1] = (byte) (v >> 8);
            }
            gain[c] = target;
        }
        return out;
    }

    private short sample(byte[] data, int frame, int channel) {
        int i = (frame * channels + channel) * 2;
        return (short) ((data[i + 1] << 8) | (data[i] & 0xff));
    }

    @Implementation
    protected void nativeRelease(long instance) {
    }

    @Implementation
    protected boolean nativeSetIgnoreChannel(long instance, short ignoreChannel) {
        ignored = ignoreChannel;
        return true;
    }

    @Implementation
    protected boolean nativeSetParameter(long instance, float value) {
        strength = value;
        return true;
    }

    @Implementation
    protected int nativeGetBlockSize(long instance) {
        return blockBytes;
    }
}

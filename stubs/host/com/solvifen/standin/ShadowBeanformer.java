package com.solvifen.standin;

import com.solvifen.swiss.jni.beamformer.Beanformer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for jni-beamformer: two microphones (interleaved 16-bit stereo) summed into one mono
 * channel (delay-and-sum with no delay), half the bytes out.
 */
@Implements(value = Beanformer.class, isInAndroidSdk = false)
public class ShadowBeanformer {
    @Implementation
    protected long open(int rate, int blockLength) {
        return 1;
    }

    @Implementation
    protected byte[] nativeProcess(long handle, byte[] pcm, int length) {
        byte[] out = new byte[length / 2];
        for (int i = 0; i + 3 < length; i += 4) {
            int mix = ((short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff)) + (short) ((pcm[i + 3] << 8) | (pcm[i + 2] & 0xff))) / 2;
            out[i / 2] = (byte) mix;
            out[i / 2 + 1] = (byte) (mix >> 8);
        }
        return out;
    }

    @Implementation
    protected void nativeClose(long handle) {
    }
}

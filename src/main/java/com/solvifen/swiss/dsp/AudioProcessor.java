/*
 * A single process-wide instance wraps one JitterCodecImpl and forwards each call to it. process
 * goes to expandWithReceived, processBlock to decode and filterBlock to encode, while open, close
 * and reset call flush, reset and stop respectively. Each method that returns bytes gives an empty
 * array when codec is null, but codec is only assigned, to a new object, in the constructor.
 */
package com.solvifen.swiss.dsp;

import com.solvifen.swiss.jni.JitterCodec;
import com.solvifen.swiss.jni.JitterCodecImpl;

public class AudioProcessor {
    private JitterCodec codec;

    private AudioProcessor() {
        this.codec = new JitterCodecImpl();
    }

    /**
     * The holder class is initialized on the first getInstance call, so the instance and its codec
     * are created lazily and only once, through JVM class initialization.
     */
    private static class InstanceHolder {
        private static final AudioProcessor instance;
        static {
            instance = new AudioProcessor();
        }
    }

    public static AudioProcessor getInstance() {
        return InstanceHolder.instance;
    }

    public byte[] process(final byte[] array) {
        if (this.codec == null) {
            return new byte[0];
        }
        return this.codec.expandWithReceived(array);
    }

    public void open() {
        if (this.codec != null) {
            this.codec.flush();
        }
    }

    public void close() {
        if (this.codec != null) {
            this.codec.reset();
        }
    }

    public void reset() {
        if (this.codec != null) {
            this.codec.stop();
        }
    }

    public byte[] processBlock(final byte[] array, final int offset, final int length, final int mode) {
        if (this.codec == null) {
            return new byte[0];
        }
        return this.codec.decode(array, offset, length, mode);
    }

    public byte[] filterBlock(final byte[] array, final int offset, final int length) {
        if (this.codec == null) {
            return new byte[0];
        }
        return this.codec.encode(array, offset, length);
    }
}

package com.solvifen.swiss.jni.codec;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Opus decoding through the served concentus decoder: one packet in, 16-bit little-endian
 * interleaved PCM out.
 */
public class CodecOpus {
    private OpusDecoder decoder;
    private int channels;

    /** Returns 0, or a negative Opus error code (for example a rate Opus does not decode at). */
    public int initDecode(int sampleRate, int channels, int frameSize) {
        try {
            decoder = new OpusDecoder(sampleRate, channels);
            this.channels = channels;
            return 0;
        } catch (OpusException e) {
            decoder = null;
            return -1;
        }
    }

    /** Returns the PCM bytes written, or a negative value when the packet does not decode. */
    public int decode(byte[] in, int length, byte[] pcm) {
        if (decoder == null) return -1;
        try {
            int maxSamples = Math.min(pcm.length / (2 * channels), decoder.getSampleRate() * 120 / 1000);
            return decoder.decode(in, 0, length, pcm, 0, maxSamples, false) * 2 * channels;
        } catch (OpusException e) {
            return -1;
        }
    }

    public void closeDecode() {
        decoder = null;
    }
}

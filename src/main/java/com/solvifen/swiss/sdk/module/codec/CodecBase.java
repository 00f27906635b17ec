/*
 * Wraps a native JitterCodecImpl and picks its codec type for each frame. decode reads the frame's
 * sample-rate bits and signature bytes, recreates the native codec through configure with the
 * stored frame and packet sizes, then decodes. processBytes and resample supply output bytes.
 * release closes the native codec and also releases the shared JitterProvider singleton.
 */
package com.solvifen.swiss.sdk.module.codec;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.dsp.log.Logger2;
import com.solvifen.swiss.jni.JitterCodec;
import com.solvifen.swiss.jni.JitterCodec.CodecType;
import com.solvifen.swiss.jni.JitterCodecImpl;
import com.solvifen.swiss.jni.JitterProvider;
import com.solvifen.swiss.sdk.product.SdkConfig;

public class CodecBase {

    private JitterCodec nativeCodec;
    /**
     * Nothing in this class assigns it, so the native codec is always created here with 1 channel.
     */
    private int channels = 1;
    private int sampleRate = SdkConfig.sampleRate;
    private int outputChannels = SdkConfig.channelCount;
    private int frameSize = 512;
    private int packetSize = SdkConfig.defaultPacketSize;

    public CodecBase() {
        nativeCodec = new JitterCodecImpl();
    }

    /**
     * Reads the sample rate code from the frame header.
     *
     * @param frameData data
     */
    private void parseSampleRate(byte[] frameData) {
        // Frames shorter than 6 bytes leave the previous rate in place.
        if (frameData == null || frameData.length < 6) {
            return;
        }

        // The mask strips the sign extension from the shifted byte. For example, 0xBD gives code
        // 2, which falls to the 44100 default like any unmatched code.
        int sampleRateCode = (frameData[5] >> 6) & 0x03;
        int sampleRate = 44100;
        switch (sampleRateCode) {
            case 0:
                sampleRate = 16000;
                break;
            case 1:
                sampleRate = 32000;
                break;
            case 3:
                sampleRate = 48000;
                break;
        }

        this.sampleRate = sampleRate;
    }

    /**
     * Each call reconfigures the native codec before decoding, using the sample rate just parsed
     * from this frame. Returns 0 when there is no native codec.
     */
    public int decode(AudioFrame frame, boolean fidelity) {
        byte[] rawdata = frame.getData();
        parseSampleRate(rawdata);
        CodecType type;
        if ((rawdata[4] & 0xFF) == 0x9C && (rawdata[5] & 0xFF) == 0xBD) {
            type = CodecType.SBC;
            configure(type, frameSize, packetSize);
        } else if ((rawdata[4] & 0xFF) == 0x9E && ((rawdata[5] & 0xFF) == 0x92 || (rawdata[5] & 0xFF) == 0xD2)) {
            type = CodecType.SMARTQCELT;
            configure(type, frameSize, packetSize);
        } else if (((rawdata[0] & 0xFF) != 0x9D || (rawdata[1] & 0xFF) != 0x97)
                && (rawdata[1] & 0xFF) == 0xBD && (rawdata[2] & 0xFF) == 0x37) {
            rawdata[0] = (byte) 0x9C;
            type = CodecType.SBC;
            configure(type, frameSize, packetSize);
            Logger2.i("decode", "MODIFY [0]");
        } else {
            // A frame that matches none of the signatures is treated as Opus.
            type = CodecType.OPUS;
            configure(type, frameSize, packetSize);
        }
        if (nativeCodec != null) {
            return nativeCodec.decodeFrame(frame, fidelity);
        }
        return 0;
    }

    /**
     * Closes and then flushes the native codec. The provider is released even when there is no
     * native codec.
     */
    protected void release() {
        if (nativeCodec != null) {
            nativeCodec.close();
            nativeCodec.flush();
        }
        JitterProvider.getInstance().release();
    }

    protected void init(int sampleRate, int channels) {
        Logger2.i("CodecFactory", "init");
        // Non-positive values are ignored, keeping the SdkConfig defaults or earlier values.
        if (sampleRate > 0) {
            this.sampleRate = sampleRate;
        }
        if (channels > 0) {
            this.outputChannels = channels;
        }
    }

    /**
     * The sizes are stored first so later decode calls reuse them. The provider is configured only
     * when native creation succeeds.
     */
    protected void configure(CodecType type, int frameCounts, int packetSize) {
        this.frameSize = frameCounts;
        this.packetSize = packetSize;
        if (nativeCodec != null && nativeCodec.create(type,
                sampleRate,
                SdkConfig.channelCount,
                SdkConfig.frameSize,
                frameCounts,
                channels,
                packetSize)) {
            JitterProvider.getInstance().configure(type);
        }
    }

    protected byte[] processBytes(byte[] buf) {
        if (nativeCodec != null) {
            return nativeCodec.expandNoReceived(buf);
        }
        return null;
    }

    /**
     * -1 signals that there is no native codec; getPosition uses the same sentinel, and getLatency
     * uses 0.
     */
    public int getStatus() {
        return nativeCodec != null ? nativeCodec.getFrameSize() : -1;
    }

    /**
     * Returns null for null or empty input, so a null from processBytes passes straight through.
     */
    protected byte[] resample(byte[] rawdata) {
        return (nativeCodec == null || rawdata == null || rawdata.length <= 0) ?
                null : nativeCodec.encode(rawdata, sampleRate, outputChannels);
    }

    public long getPosition() {
        return nativeCodec != null ? nativeCodec.getDelayNanos() : -1;
    }

    public int getLatency() {
        return nativeCodec != null ? nativeCodec.getTimestamp() : 0;
    }
}

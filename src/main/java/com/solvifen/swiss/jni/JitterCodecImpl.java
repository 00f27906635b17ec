package com.solvifen.swiss.jni;

import android.os.SystemClock;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.jni.codec.adapter.AudioCodec;
import com.solvifen.swiss.jni.codec.adapter.OpusCodec;
import com.solvifen.swiss.jni.codec.adapter.QCeltCodec;
import com.solvifen.swiss.jni.codec.adapter.SbcCodec;
import com.solvifen.swiss.jni.codec.adapter.SmartQCeltCodec;
import com.solvifen.swiss.sdk.protocol.PacketFactory;
import com.solvifen.swiss.sdk.util.ByteUtils;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Dispatches to the codec adapter of the stream's CodecType. SmartQCelt keeps its own jitter
 * buffer (frames pushed with timestamps, PCM pulled). For the other codecs a pushed frame (a 4-byte
 * device timestamp, ms since PacketFactory.baseTime, then codec frames) is decoded into a queue
 * that expandNoReceived drains; without pushed frames expandNoReceived decodes the codec bytes it
 * is given.
 */
public class JitterCodecImpl implements JitterCodec {
    private AudioCodec codec;
    private CodecType type;
    private int sampleRate;
    private int packetSize;
    private boolean pushed;
    private int pcmChannels = 2;
    private long timestamp;
    private final ConcurrentLinkedQueue<long[]> times = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<byte[]> pcmQueue = new ConcurrentLinkedQueue<>();

    /**
     * Arguments as CodecBase passes them: type, stream sample rate, channels, frame size, frame
     * count, (unused) and packet size. Returns true only when a codec was (re)built. Opus is always
     * decoded at 48 kHz, the rate bits CodecBase reads belong to SBC headers.
     */
    @Override
    public boolean create(CodecType ct, int rate, int channels, int frameSize, int frameCounts, int unused, int packet) {
        if (ct == CodecType.OPUS) rate = 48000;
        if (codec != null && ct == type && rate == sampleRate && packet == packetSize) return false;
        close();
        switch (ct) {
            case SBC:
                codec = new SbcCodec();
                break;
            case OPUS:
                codec = new OpusCodec();
                break;
            case QCELT:
                codec = new QCeltCodec(packet);
                break;
            default:
                codec = new SmartQCeltCodec();
                break;
        }
        type = ct;
        sampleRate = rate;
        packetSize = packet;
        codec.create();
        codec.configure(rate, channels, packet, packet + 4, frameSize);
        return true;
    }

    @Override
    public int decodeFrame(AudioFrame frame, boolean fidelity) {
        if (codec == null || frame.getData() == null) return 0;
        if (type == CodecType.SMARTQCELT) return codec.encode(frame, fidelity);
        byte[] data = frame.getData();
        if (data.length <= 4) return 0;
        byte[] pcm = decodePcm(Arrays.copyOfRange(data, 4, data.length));
        if (pcm == null) return 0;
        pushed = true;
        times.offer(new long[]{PacketFactory.baseTime + ByteUtils.readInt(data, 0, 3)});
        pcmQueue.offer(pcm);
        return pcm.length;
    }

    @Override
    public byte[] expandNoReceived(byte[] buf) {
        if (codec == null) return null;
        if (type == CodecType.SMARTQCELT) return codec.decode(buf);
        if (pushed) {
            byte[] pcm = pcmQueue.poll();
            long[] time = times.poll();
            if (time != null) timestamp = time[0];
            return pcm;
        }
        timestamp = SystemClock.elapsedRealtime();
        return decodePcm(buf);
    }

    private byte[] decodePcm(byte[] encoded) {
        byte[] pcm = codec.decode(encoded);
        // SBC frames carry their channel mode; the other decoders are opened for two channels.
        if (pcm != null) pcmChannels = type == CodecType.SBC && (encoded[1] & 0x0C) == 0 ? 1 : 2;
        return pcm;
    }

    /** Decoded PCM converted to the caller's channel count (the sample rate stays the codec's). */
    @Override
    public byte[] encode(byte[] pcm, int sampleRate, int channels) {
        if (pcm == null || channels == pcmChannels) return pcm;
        if (channels == 2) {
            byte[] out = new byte[pcm.length * 2];
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                out[2 * i] = out[2 * i + 2] = pcm[i];
                out[2 * i + 1] = out[2 * i + 3] = pcm[i + 1];
            }
            return out;
        }
        byte[] out = new byte[pcm.length / 2];
        for (int i = 0; i + 3 < pcm.length; i += 4) {
            int mix = ((short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff)) + (short) ((pcm[i + 3] << 8) | (pcm[i + 2] & 0xff))) / 2;
            out[i / 2] = (byte) mix;
            out[i / 2 + 1] = (byte) (mix >> 8);
        }
        return out;
    }

    @Override
    public byte[] decode(byte[] frame, int offset, int length, int mode) {
        return codec == null ? null : decodePcm(Arrays.copyOfRange(frame, offset, offset + length));
    }

    @Override
    public byte[] expandWithReceived(byte[] pcm) {
        return JitterBufferManager.getInstance().expandWithReceived(pcm);
    }

    /** The output sample rate of the current codec. */
    @Override
    public int getFrameSize() {
        int rate = codec == null ? -1 : codec.getSampleRate();
        return rate > 0 ? rate : sampleRate;
    }

    /** Capture time (ms, elapsedRealtime base) of the PCM last handed out. */
    @Override
    public long getDelayNanos() {
        return type == CodecType.SMARTQCELT && codec != null ? codec.getLatency() : timestamp;
    }

    @Override
    public int getTimestamp() {
        return codec == null ? 0 : codec.getFrameSize();
    }

    @Override
    public void flush() {
        pcmQueue.clear();
        times.clear();
    }

    @Override
    public void reset() {
        flush();
        pushed = false;
    }

    @Override
    public void stop() {
        close();
    }

    @Override
    public void close() {
        if (codec != null) codec.close();
        codec = null;
        reset();
    }
}

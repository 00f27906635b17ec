/*
 * Runs each coder as its own ffmpeg process, found by a handle in a shared map. A daemon thread
 * copies the process output into a buffer. exchange writes one call's input, then waits up to
 * WAIT_MS for one whole frame, which is measured by the ADTS length field when encoding or by the
 * PCM frame size taken from the first ADTS header when decoding.
 */
package com.solvifen.standin;

import com.solvifen.alaya.audio.coder.FdkAacCoder;
import com.solvifen.alaya.audio.coder.param.AacCoderParam;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native library jni-fdkaaccoder behind FdkAacCoder (FDK AAC): AAC-LC in ADTS,
 * encoded and decoded by Debian's ffmpeg program, one ffmpeg process per coder streaming through
 * pipes. Like FDK, the encoder takes 1024 samples per channel a call and gives back at most one
 * ADTS frame, lagging its input by two frames; the decoder gives back one frame's PCM a call,
 * lagging by one frame.
 */
@Implements(value = FdkAacCoder.class, isInAndroidSdk = false)
public class ShadowFdkAacCoder {
    private static final long WAIT_MS = 3000;
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Pipe> pipes = new ConcurrentHashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long nativeInitAACEncoder(int sampleRate, int channelCount, int bitRate, int transMux, AacCoderParam param) {
        if (transMux != 2) return -1; // only ADTS (TT_MP4_ADTS)
        param.maxInputByteLen = 1024 * channelCount * 2;
        param.maxOutputByteLen = 768 * channelCount;
        return open(true, 1024 * channelCount * 2, "-f", "s16le", "-ar", "" + sampleRate, "-ac", "" + channelCount,
                "-i", "pipe:0", "-c:a", "aac", "-b:a", "" + bitRate, "-f", "adts", "pipe:1");
    }

    @Implementation
    protected long nativeInitAACDecoder() {
        return open(false, 0, "-f", "aac", "-i", "pipe:0", "-f", "s16le", "pipe:1");
    }

    @Implementation
    protected int nativeEncoder(long pointer, byte[] pcm, int pcmLen, byte[] output, int outLen) {
        Pipe p = pipes.get(pointer);
        return p == null ? -1 : p.exchange(pcm, pcmLen, output, outLen);
    }

    @Implementation
    protected int nativeDecoder(long pointer, byte[] buffer, int bufferLen, byte[] output, int outLen) {
        Pipe p = pipes.get(pointer);
        if (p == null) return -1;
        if (p.frameBytes == 0 && bufferLen >= 7) {
            // PCM bytes of one frame: 1024 samples per channel, channels from the ADTS header
            int channels = ((buffer[2] & 0x1) << 2) | ((buffer[3] & 0xC0) >> 6);
            p.frameBytes = 1024 * Math.max(1, channels) * 2;
        }
        return p.exchange(buffer, bufferLen, output, outLen);
    }

    @Implementation
    protected void nativeEncoderExit(long pointer) {
        close(pointer);
    }

    @Implementation
    protected void nativeDecoderExit(long pointer) {
        close(pointer);
    }

    private static long open(boolean encoder, int frameBytes, String... args) {
        String[] cmd = new String[8 + args.length];
        String[] head = {"ffmpeg", "-hide_banner", "-loglevel", "error", "-probesize", "32", "-fflags", "nobuffer"};
        System.arraycopy(head, 0, cmd, 0, head.length);
        System.arraycopy(args, 0, cmd, head.length, args.length);
        try {
            Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            long handle = handles.incrementAndGet();
            pipes.put(handle, new Pipe(process, encoder, frameBytes));
            return handle;
        } catch (IOException e) {
            return -1;
        }
    }

    private static void close(long pointer) {
        Pipe p = pipes.remove(pointer);
        if (p != null) p.process.destroy();
    }

    private static class Pipe {
        final Process process;
        final boolean encoder;
        final OutputStream in;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int frameBytes;
        long framesIn;
        long framesOut;

        Pipe(Process process, boolean encoder, int frameBytes) {
            this.process = process;
            this.encoder = encoder;
            this.frameBytes = frameBytes;
            this.in = process.getOutputStream();
            Thread reader = new Thread(this::read, "ffmpeg-aac");
            reader.setDaemon(true);
            reader.start();
        }

        private void read() {
            byte[] b = new byte[8192];
            try (InputStream is = process.getInputStream()) {
                for (int n; (n = is.read(b)) > 0; ) {
                    synchronized (out) {
                        out.write(b, 0, n);
                        out.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        }

        /** Feeds one frame's input and takes one frame of output once ffmpeg has caught up. */
        int exchange(byte[] data, int len, byte[] output, int cap) {
            try {
                in.write(data, 0, len);
                in.flush();
            } catch (IOException e) {
                return -1;
            }
            framesIn++;
            long due = framesIn - (encoder ? 2 : 1);
            long end = System.currentTimeMillis() + WAIT_MS;
            synchronized (out) {
                while (framesOut < due && nextFrameLength() == 0 && process.isAlive()) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) break;
                    try {
                        out.wait(left);
                    } catch (InterruptedException e) {
                        return -1;
                    }
                }
                int n = framesOut < due ? Math.min(nextFrameLength(), cap) : 0;
                if (n == 0) return 0;
                byte[] all = out.toByteArray();
                System.arraycopy(all, 0, output, 0, n);
                out.reset();
                out.write(all, n, all.length - n);
                framesOut++;
                return n;
            }
        }

        /** Length of the first complete frame waiting in out, or 0. */
        private int nextFrameLength() {
            byte[] b = out.toByteArray();
            if (!encoder) return frameBytes > 0 && b.length >= frameBytes ? frameBytes : 0;
            if (b.length < 7) return 0;
            int len = ((b[3] & 0x3) << 11) | ((b[4] & 0xFF) << 3) | ((b[5] & 0xE0) >> 5);
            return len >= 7 && b.length >= len ? len : 0;
        }
    }
}

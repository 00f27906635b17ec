package com.solvifen.standin;

import android.media.AudioFormat;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * The sound side of {@link StandInMic}, the stand-in mic: what its microphone hears (a tone, a
 * WAV file, silence, the phone's own speaker after a delay) as 48 kHz stereo 16-bit PCM, and the
 * Opus encoder (concentus) that turns each 20 ms of it into the packet the device streams.
 */
final class StandInMicAudio {
    static final int RATE = 48000;
    /** Samples per channel in one 20 ms packet. */
    static final int FRAME = 960;

    private StandInMicAudio() {
    }

    /** Fills interleaved stereo samples, one packet's worth at a time. */
    interface Source {
        void read(short[] stereo);
    }

    static Source silence() {
        return stereo -> java.util.Arrays.fill(stereo, (short) 0);
    }

    static Source tone(double hz) {
        return new Source() {
            private long n;

            @Override
            public void read(short[] stereo) {
                for (int i = 0; i < stereo.length / 2; i++, n++) {
                    short s = (short) (Math.sin(2 * Math.PI * hz * n / RATE) * 16000);
                    stereo[2 * i] = s;
                    stereo[2 * i + 1] = s;
                }
            }
        };
    }

    /** A 16-bit PCM WAV, converted to 48 kHz stereo, played once and then silence. */
    static Source wav(File file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0;
        int rate = 0;
        short[] pcm = null;
        b.position(12);
        while (b.remaining() >= 8) {
            int id = b.getInt();
            int len = b.getInt();
            int next = b.position() + len + (len & 1);
            if (id == 0x20746d66) { // "fmt "
                b.getShort();
                channels = b.getShort();
                rate = b.getInt();
            } else if (id == 0x61746164) { // "data"
                pcm = new short[Math.min(len, b.remaining()) / 2];
                b.asShortBuffer().get(pcm);
            }
            if (next > b.limit()) break;
            b.position(next);
        }
        if (pcm == null || channels == 0) throw new IOException("not a PCM WAV: " + file);
        short[] data = toStereo48k(pcm, channels, rate);
        return new Source() {
            private int pos;

            @Override
            public void read(short[] stereo) {
                for (int i = 0; i < stereo.length; i++) {
                    stereo[i] = pos < data.length ? data[pos++] : 0;
                }
            }
        };
    }

    /** Interleaved PCM at any rate and channel count to interleaved 48 kHz stereo (linear). */
    static short[] toStereo48k(short[] pcm, int channels, int rate) {
        int frames = pcm.length / channels;
        int out = (int) ((long) frames * RATE / rate);
        short[] res = new short[out * 2];
        for (int i = 0; i < out; i++) {
            double pos = (double) i * rate / RATE;
            int j = (int) pos;
            double f = pos - j;
            for (int c = 0; c < 2; c++) {
                int ch = Math.min(c, channels - 1);
                int a = pcm[Math.min(j, frames - 1) * channels + ch];
                int z = pcm[Math.min(j + 1, frames - 1) * channels + ch];
                res[2 * i + c] = (short) Math.round(a + (z - a) * f);
            }
        }
        return res;
    }

    /**
     * The phone's speaker as the mic hears it: PCM written to any AudioTrack is laid end to end
     * from the mic sample it was written at, and heard delayMs later.
     */
    static Speaker listen(int delayMs) {
        Speaker s = new Speaker(delayMs * (RATE / 1000));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> s.play(data, format));
        return s;
    }

    static final class Speaker {
        private final long delay;
        private final TreeMap<Long, short[]> played = new TreeMap<>();
        private long end;
        private long micAt;

        Speaker(long delaySamples) {
            delay = delaySamples;
        }

        synchronized void play(byte[] data, AudioFormat format) {
            if (format.getEncoding() != AudioFormat.ENCODING_PCM_16BIT) return;
            short[] pcm = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            short[] st = toStereo48k(pcm, format.getChannelCount(), format.getSampleRate());
            long at = Math.max(end, micAt);
            played.put(at, st);
            end = at + st.length / 2;
        }

        /** Adds what the mic hears over the packet that starts at mic sample micPos. */
        synchronized void mixInto(short[] stereo, long micPos) {
            micAt = micPos;
            long from = micPos - delay;
            for (Map.Entry<Long, short[]> e : played.headMap(from + stereo.length / 2).entrySet()) {
                short[] st = e.getValue();
                for (int i = 0; i < stereo.length / 2; i++) {
                    long k = from + i - e.getKey();
                    if (k < 0 || k >= st.length / 2) continue;
                    for (int c = 0; c < 2; c++) {
                        int v = stereo[2 * i + c] + st[(int) (2 * k + c)];
                        stereo[2 * i + c] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                    }
                }
            }
            played.headMap(from - 10L * RATE).clear();
        }
    }

    /** 48 kHz stereo Opus at a constant 128 kbit/s, one packet per 20 ms. */
    static final class Encoder {
        private final OpusEncoder opus;
        private final byte[] out = new byte[1500];

        Encoder() {
            try {
                opus = new OpusEncoder(RATE, 2, OpusApplication.OPUS_APPLICATION_AUDIO);
                opus.setBitrate(128000);
                // Constant size (320 bytes), as a Bluetooth mic sends: no tiny packets for silence.
                opus.setUseVBR(false);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }

        byte[] encode(short[] stereo) {
            try {
                int n = opus.encode(stereo, 0, FRAME, out, 0, out.length);
                return java.util.Arrays.copyOf(out, n);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

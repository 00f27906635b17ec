package com.solvifen.standin;

import android.media.AudioFormat;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * The sound side of {@link StandInMic}, the stand-in mic: what its microphone hears (a tone, a
 * WAV file, silence, the phone's own speaker after a delay) as 48 kHz stereo 16-bit PCM, and the
 * encoders that turn it into the packets the device streams: Opus (concentus) for each 20 ms, or,
 * when the app asks for SBC, SBC frames (written here from the A2DP specification).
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
     * The phone's speaker as the mic hears it, delayMs later: PCM written to any AudioTrack is laid
     * end to end from the mic sample the app had read up to when the track was made (the phone
     * playing at once, its playback head standing as Robolectric's does), never before the mic
     * hears it.
     */
    static Speaker listen(int delayMs) {
        Speaker s = new Speaker(delayMs * (RATE / 1000));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (format.getEncoding() != AudioFormat.ENCODING_PCM_16BIT) return;
            short[] pcm = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            s.play(Shadow.extract(track), pcm, format.getChannelCount(), format.getSampleRate());
        });
        return s;
    }

    static final class Speaker {
        private final long delay;
        private final TreeMap<Long, short[]> played = new TreeMap<>();
        private final Map<Object, Long> made = new WeakHashMap<>();
        private long end;
        private long readTo;
        private long heardTo;

        Speaker(long delaySamples) {
            delay = delaySamples;
        }

        /** The app has read the stream up to this mic sample. */
        synchronized void read(long micPos) {
            readTo = micPos;
        }

        synchronized void trackMade(Object track) {
            made.put(track, readTo);
        }

        synchronized void play(Object track, short[] pcm, int channels, int rate) {
            short[] st = toStereo48k(pcm, channels, rate);
            long at = Math.max(Math.max(end, made.getOrDefault(track, readTo)), heardTo - delay);
            played.put(at, st);
            end = at + st.length / 2;
        }

        /** Adds what the mic hears over the packet that starts at mic sample micPos. */
        synchronized void mixInto(short[] stereo, long micPos) {
            heardTo = micPos + stereo.length / 2;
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

    /**
     * SBC as a mic on old firmware sends it when asked for SBC: 44.1 kHz, joint stereo (no subband
     * joined), 16 blocks, 8 subbands, loudness allocation, the bitpool asked for; four frames (512
     * samples) a packet, made from the 48 kHz the mic hears (sample j at 48 kHz sample j × 480/441).
     */
    static final class Sbc {
        static final int RATE = 44100, SAMPLES = 512;
        static final int M = 8, BLOCKS = 16;
        private static final int[] LOUDNESS_44K = {-3, 0, 0, 0, 0, 0, 1, 2};
        private static final double[] WINDOW = new double[80];
        private static final double[][] COS = new double[M][16];

        static {
            double[] half = {
                    0.00000000E+00, 1.56575398E-04, 3.43256425E-04, 5.54620202E-04, 8.23919506E-04,
                    1.13992507E-03, 1.47640169E-03, 1.78371725E-03, 2.01182542E-03, 2.10371989E-03,
                    1.99454554E-03, 1.61656283E-03, 9.02154502E-04, -1.78805361E-04, -1.64973098E-03,
                    -3.49717454E-03, -5.65949473E-03, -8.02941163E-03, -1.04584443E-02, -1.27472335E-02,
                    -1.46525263E-02, -1.59045603E-02, -1.62208471E-02, -1.53184106E-02, -1.29371806E-02,
                    -8.85757540E-03, -2.92408442E-03, 4.91578024E-03, 1.46404076E-02, 2.61098752E-02,
                    3.90751381E-02, 5.31873032E-02, 6.79989431E-02, 8.29847578E-02, 9.75753918E-02,
                    1.11196689E-01, 1.23264548E-01, 1.33264415E-01, 1.40753505E-01, 1.45389847E-01,
                    1.46955068E-01};
            for (int i = 0; i < 80; i++) {
                double p = half[i <= 40 ? i : 80 - i];
                WINDOW[i] = (i / 16) % 2 == 0 ? p : -p;
            }
            for (int k = 0; k < M; k++) {
                for (int i = 0; i < 16; i++) COS[k][i] = Math.cos((k + 0.5) * (i - 4) * Math.PI / M);
            }
        }

        private final int bitpool;
        private final double[][] x = new double[2][80];

        private final Supplier<short[]> mic;
        private short[] prev, cur = new short[FRAME * 2];
        private long curStart = -FRAME;
        private long j;

        /** mic gives the next 20 ms the mic hears (48 kHz stereo). */
        Sbc(int bitpool, Supplier<short[]> mic) {
            this.bitpool = bitpool;
            this.mic = mic;
        }

        /** The next packet's four frames. */
        byte[] next() {
            short[] pcm = new short[SAMPLES * 2];
            for (int i = 0; i < SAMPLES; i++, j++) {
                long q = j * 480 / 441;
                double f = j * 480 % 441 / 441.0;
                for (int c = 0; c < 2; c++) {
                    int a = heard(q, c);
                    pcm[2 * i + c] = (short) Math.round(a + (heard(q + 1, c) - a) * f);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int f = 0; f < SAMPLES / BLOCKS / M; f++) out.writeBytes(encode(pcm, f * BLOCKS * M * 2));
            return out.toByteArray();
        }

        private int heard(long q, int c) {
            while (q >= curStart + FRAME) {
                prev = cur;
                cur = mic.get();
                curStart += FRAME;
            }
            return q >= curStart ? cur[(int) (q - curStart) * 2 + c] : prev[(int) (q - curStart + FRAME) * 2 + c];
        }

        /** 128 interleaved stereo frames in, one frame out. */
        private byte[] encode(short[] pcm, int off) {
            double[][][] s = new double[BLOCKS][2][M];
            for (int b = 0; b < BLOCKS; b++) {
                for (int ch = 0; ch < 2; ch++) {
                    double[] h = x[ch];
                    System.arraycopy(h, 0, h, M, 80 - M);
                    for (int i = 0; i < M; i++) h[M - 1 - i] = pcm[off + 2 * (b * M + i) + ch];
                    double[] y = new double[16];
                    for (int i = 0; i < 80; i++) y[i % 16] += WINDOW[i] * h[i];
                    for (int k = 0; k < M; k++) {
                        for (int i = 0; i < 16; i++) s[b][ch][k] += COS[k][i] * y[i];
                    }
                }
            }
            int[][] sf = new int[2][M];
            for (int ch = 0; ch < 2; ch++) {
                for (int k = 0; k < M; k++) {
                    double max = 0;
                    for (int b = 0; b < BLOCKS; b++) max = Math.max(max, Math.abs(s[b][ch][k]));
                    while (sf[ch][k] < 15 && max >= 2 << sf[ch][k]) sf[ch][k]++;
                }
            }
            int[][] bits = allocate(sf);
            byte[] f = new byte[13 + 2 * bitpool];
            Bits out = new Bits(f);
            out.put(0x9C, 8);
            out.put(0xBD, 8); // 44.1 kHz, 16 blocks, joint stereo (nothing joined), loudness, 8 subbands
            out.put(bitpool, 8);
            out.put(0, 8); // CRC, below
            out.put(0, M); // join flags
            for (int ch = 0; ch < 2; ch++) {
                for (int k = 0; k < M; k++) out.put(sf[ch][k], 4);
            }
            for (int b = 0; b < BLOCKS; b++) {
                for (int ch = 0; ch < 2; ch++) {
                    for (int k = 0; k < M; k++) {
                        int n = bits[ch][k];
                        if (n == 0) continue;
                        int levels = (1 << n) - 1;
                        int q = (int) ((s[b][ch][k] / (2 << sf[ch][k]) + 1) * levels / 2);
                        out.put(Math.max(0, Math.min(levels - 1, q)), n);
                    }
                }
            }
            int crc = 0x0F;
            // Over the header's 2nd and 3rd bytes, the join flags and the scale factors.
            for (int i = 8; i < 32 + M + 8 * M; i++) {
                if (i >= 24 && i < 32) continue;
                int bit = (f[i >> 3] >> (7 - (i & 7))) & 1;
                crc = ((crc << 1) ^ (((crc >> 7) ^ bit) == 1 ? 0x1D : 0)) & 0xFF;
            }
            f[3] = (byte) crc;
            return f;
        }

        /** The spec's loudness bit allocation over both channels together (stereo modes). */
        private int[][] allocate(int[][] sf) {
            int[][] need = new int[2][M];
            int max = 0;
            for (int ch = 0; ch < 2; ch++) {
                for (int k = 0; k < M; k++) {
                    int loud = sf[ch][k] - LOUDNESS_44K[k];
                    need[ch][k] = sf[ch][k] == 0 ? -5 : loud > 0 ? loud / 2 : loud;
                    max = Math.max(max, need[ch][k]);
                }
            }
            int slice = max + 1, count = 0, step = 0;
            do {
                slice--;
                count += step;
                step = 0;
                for (int[] n : need) {
                    for (int v : n) step += v == slice + 1 ? 2 : v > slice + 1 && v < slice + 16 ? 1 : 0;
                }
            } while (count + step < bitpool);
            if (count + step == bitpool) {
                count += step;
                slice--;
            }
            int[][] bits = new int[2][M];
            for (int ch = 0; ch < 2; ch++) {
                for (int k = 0; k < M; k++) bits[ch][k] = need[ch][k] < slice + 2 ? 0 : Math.min(need[ch][k] - slice, 16);
            }
            for (int i = 0; count < bitpool && i < 2 * M; i++) {
                int ch = i % 2, k = i / 2;
                if (bits[ch][k] >= 2 && bits[ch][k] < 16) {
                    bits[ch][k]++;
                    count++;
                } else if (need[ch][k] == slice + 1 && bitpool > count + 1) {
                    bits[ch][k] = 2;
                    count += 2;
                }
            }
            for (int i = 0; count < bitpool && i < 2 * M; i++) {
                int ch = i % 2, k = i / 2;
                if (bits[ch][k] < 16) {
                    bits[ch][k]++;
                    count++;
                }
            }
            return bits;
        }

        private static final class Bits {
            final byte[] b;
            int pos;

            Bits(byte[] b) {
                this.b = b;
            }

            void put(int value, int n) {
                for (int i = n - 1; i >= 0; i--, pos++) {
                    if (((value >> i) & 1) != 0) b[pos >> 3] |= (byte) (0x80 >> (pos & 7));
                }
            }
        }
    }
}

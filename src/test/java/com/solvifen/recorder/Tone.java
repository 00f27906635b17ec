package com.solvifen.recorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/** Test helper: makes a sine as 16-bit PCM, decodes a file to PCM (ffmpeg), measures a pitch. */
public class Tone {
    public static byte[] pcm(double hz, int rate, int channels, int ms) {
        int n = rate * ms / 1000;
        byte[] b = new byte[n * channels * 2];
        for (int i = 0; i < n; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
            for (int c = 0; c < channels; c++) {
                b[(i * channels + c) * 2] = (byte) s;
                b[(i * channels + c) * 2 + 1] = (byte) (s >> 8);
            }
        }
        return b;
    }

    /** The file decoded by ffmpeg to 48 kHz stereo 16-bit PCM. */
    public static byte[] decode(File file) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-i", file.getPath(),
                "-f", "s16le", "-ar", "48000", "-ac", "2", "pipe:1").redirectErrorStream(false)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        p.waitFor();
        return out.toByteArray();
    }

    /** Frequency of one channel in the middle half, from its upward zero crossings. */
    public static double frequency(byte[] pcm, int rate, int channels, int channel) {
        int frames = pcm.length / (channels * 2);
        int crossings = 0;
        int first = -1, last = -1;
        short prev = 0;
        for (int i = frames / 4; i < frames * 3 / 4; i++) {
            int at = (i * channels + channel) * 2;
            short s = (short) ((pcm[at] & 0xFF) | (pcm[at + 1] << 8));
            if (prev < 0 && s >= 0) {
                if (first < 0) first = i;
                else crossings++;
                last = i;
            }
            prev = s;
        }
        return crossings == 0 ? 0 : crossings * (double) rate / (last - first);
    }
}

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

    private static short sample(byte[] pcm, int channels, int frame, int channel) {
        int at = (frame * channels + channel) * 2;
        return (short) ((pcm[at] & 0xFF) | (pcm[at + 1] << 8));
    }

    /** First and last frame of one channel louder than near-silence ({0, -1} if none). */
    private static int[] sound(byte[] pcm, int channels, int channel) {
        int frames = pcm.length / (channels * 2);
        int first = -1, last = -1;
        for (int i = 0; i < frames; i++) {
            if (Math.abs(sample(pcm, channels, i, channel)) > 1000) {
                if (first < 0) first = i;
                last = i;
            }
        }
        return first < 0 ? new int[]{0, -1} : new int[]{first, last};
    }

    /** How long one channel sounds, in ms (silence the recorder put before or after left out). */
    public static long soundMs(byte[] pcm, int rate, int channels, int channel) {
        int[] range = sound(pcm, channels, channel);
        return (range[1] - range[0] + 1) * 1000L / rate;
    }

    /** Frequency of one channel in the middle half of its sound, from its upward zero crossings. */
    public static double frequency(byte[] pcm, int rate, int channels, int channel) {
        int[] range = sound(pcm, channels, channel);
        int length = range[1] - range[0] + 1;
        int crossings = 0;
        int first = -1, last = -1;
        short prev = 0;
        for (int i = range[0] + length / 4; i < range[0] + length * 3 / 4; i++) {
            short s = sample(pcm, channels, i, channel);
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

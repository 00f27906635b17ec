package com.example.flac;

import android.app.Activity;
import android.content.Context;

import com.solvifen.alaya.storage.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Makes an SRT file from a 16-bit PCM WAV: finds the stretches with sound, has the selected
 * engine's Recognizer transcribe each stretch, and writes one cue per stretch, wrapped at
 * maxCharsPerLine. The work runs on its own thread; the listener is called from worker threads.
 */
public class SubtitleMaker {

    public interface SubtitleCallback {
        void onProgress(int done, int total);

        /**
         * One map per segment, in segment order, each holding transcript to [start, end] seconds.
         */
        void onComplete(List<Map<String, List<Double>>> results);

        void onError(RecognizeError errorType, String errMsg);
    }

    private static final int WINDOW_MS = 20;
    // About -40 dBFS: quieter windows never count as sound.
    private static final double MIN_LEVEL = 330;
    // A quiet stretch this long ends a segment.
    private static final int MAX_GAP_MS = 500;
    private static final int MIN_SEGMENT_MS = 200;
    private static final int MAX_SEGMENT_MS = 10000;

    private final Context context;
    private SpeechEngine engine = SpeechEngine.google;
    private int maxCharsPerLine = 18;

    public SubtitleMaker(Activity activity) {
        this.context = activity;
    }

    public void selectEngine(SpeechEngine engine) {
        this.engine = engine;
    }

    public void setMaxCharsPerLine(int maxCharsPerLine) {
        this.maxCharsPerLine = maxCharsPerLine;
    }

    public void generateSubtitle(String wavPath, String srtPath, String lang, RecognizeListener listener) {
        new Thread(() -> {
            // Only the google engine has a Recognizer in this app.
            if (engine != SpeechEngine.google) {
                listener.onError(RecognizeError.UNKNOWN_ERROR, "No recognizer for engine " + engine);
                return;
            }
            WavReader reader = new WavReader();
            if (!reader.open(wavPath)) {
                reader.close();
                listener.onError(RecognizeError.UNKNOWN_ERROR, "Cannot read " + wavPath);
                return;
            }
            long duration = reader.getDuration();
            List<List<Double>> segments = findSegments(reader);
            reader.close();
            if (segments.isEmpty()) {
                listener.onError(RecognizeError.NO_SOUND, "No sound in " + wavPath);
                return;
            }
            new SpeechRecognizer(context).recognize(wavPath, segments, lang, new SubtitleCallback() {
                @Override
                public void onProgress(int done, int total) {
                    listener.onProgress(done, total);
                }

                @Override
                public void onComplete(List<Map<String, List<Double>>> results) {
                    writeSrt(srtPath, results);
                    listener.onFinished(duration);
                }

                @Override
                public void onError(RecognizeError errorType, String errMsg) {
                    listener.onError(errorType, errMsg);
                }
            });
        }).start();
    }

    /**
     * Segments in seconds: runs of windows at least as loud as an eighth of the loudest window,
     * split at quiet gaps of MAX_GAP_MS and at MAX_SEGMENT_MS.
     */
    private List<List<Double>> findSegments(WavReader reader) {
        int channels = reader.getChannels();
        int bytes = reader.getBytesPerSample();
        int window = reader.getSampleRate() * WINDOW_MS / 1000;
        long frames = (long) reader.getFrameCount();
        List<Double> levels = new ArrayList<>();
        double loudest = 0;
        for (long pos = 0; pos < frames; pos += window) {
            int n = (int) Math.min(window, frames - pos) * channels;
            byte[] pcm = reader.read(n * bytes);
            double sum = 0;
            for (int i = 0; i < n; i++) {
                // The two most significant bytes of each little-endian sample.
                int o = i * bytes + bytes - 2;
                int v = (short) ((pcm[o + 1] << 8) | (pcm[o] & 0xff));
                sum += (double) v * v;
            }
            double level = Math.sqrt(sum / n);
            levels.add(level);
            loudest = Math.max(loudest, level);
        }
        double threshold = Math.max(MIN_LEVEL, loudest / 8);
        List<List<Double>> segments = new ArrayList<>();
        int start = -1;
        int lastLoud = -1;
        for (int w = 0; w <= levels.size(); w++) {
            boolean loud = w < levels.size() && levels.get(w) >= threshold;
            if (loud) {
                if (start < 0) start = w;
                lastLoud = w;
            }
            if (start >= 0 && (w == levels.size() || (!loud && (w - lastLoud) * WINDOW_MS >= MAX_GAP_MS)
                    || (loud && (w - start + 1) * WINDOW_MS >= MAX_SEGMENT_MS))) {
                if ((lastLoud - start + 1) * WINDOW_MS >= MIN_SEGMENT_MS) {
                    segments.add(Arrays.asList(start * WINDOW_MS / 1000.0, (lastLoud + 1) * WINDOW_MS / 1000.0));
                }
                start = -1;
            }
        }
        return segments;
    }

    /**
     * Cues are numbered from 1. A transcript is cut into lines of maxCharsPerLine characters; an
     * empty one still gets its (empty) text line.
     */
    private void writeSrt(String srtPath, List<Map<String, List<Double>>> results) {
        StringBuilder srt = new StringBuilder();
        int number = 1;
        for (Map<String, List<Double>> result : results) {
            for (Map.Entry<String, List<Double>> cue : result.entrySet()) {
                srt.append(number++).append('\n').append(formatTime(cue.getValue().get(0))).append(" --> ")
                        .append(formatTime(cue.getValue().get(1))).append('\n');
                String text = cue.getKey();
                int i = 0;
                do {
                    srt.append(text, i, Math.min(text.length(), i + maxCharsPerLine)).append('\n');
                    i += maxCharsPerLine;
                } while (i < text.length());
                srt.append('\n');
            }
        }
        FileUtils.writeText(srtPath, srt.toString());
    }

    private static String formatTime(double seconds) {
        long ms = Math.round(seconds * 1000);
        return String.format(Locale.US, "%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }
}

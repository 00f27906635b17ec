/*
 * Turns an audio file into 16 kHz mono WAV with FFmpeg, then passes the WAV to a SubtitleMaker
 * that writes an SRT file, and reports percent progress, finish and errors to a ProgressListener.
 * convertToWav handles one track. splitChannels writes the first two input channels to separate
 * WAVs, and recognition runs on channel one and then channel two, with progress mapped to 0–50 and
 * 50–100. When FFmpeg succeeds, its callback posts a message to the handler, and the handler
 * starts recognition. After the finish or an error, the temporary WAVs are deleted on a background
 * thread. setCallback must be called first, because several paths use the callback without a null
 * check.
 */
package com.torbelio.subtitle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.Config;
import com.example.flac.RecognizeError;
import com.example.flac.RecognizeListener;
import com.example.flac.SpeechEngine;
import com.example.flac.SubtitleMaker;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.storage.PathConstants;
import com.solvifen.audiowow.R;
import com.solvifen.swiss.dsp.util.WeakHandler;

import java.io.File;
import java.math.BigDecimal;

public class AudioConverter {

    final String TAG = AudioConverter.class.getSimpleName();

    /**
     * Handler message codes: the whole file, then channel one and channel two of a split.
     */
    private final int messageFull = 1200;
    private final int messageChannelOne = 1201;
    private final int messageChannelTwo = 1202;
    /**
     * Set by convertToWav; splitWavPaths is set by splitChannels, and deleteTempFiles reads both.
     */
    private String outputPath;
    private String[] splitWavPaths;

    private Activity activity;
    private String lang;
    private ProgressListener callback;
    private String srtPath;
    private String[] splitSrtPaths;
    private long duration = 0;
    private SpeechEngine engine;
    private Toast toast;

    @SuppressLint("HandlerLeak")
    private Handler handler = new WeakHandler<AudioConverter>(this) {
        @Override
        public void handleMessage(Message msg, AudioConverter owner) {
            switch (msg.what) {
                case messageFull:
                    encodeAudio(outputPath, srtPath, engine, true, true);
                    break;
                case messageChannelOne:
                    encodeAudio(splitWavPaths[0], splitSrtPaths[0], engine, true, false);
                    break;
                case messageChannelTwo:
                    encodeAudio(splitWavPaths[1], splitSrtPaths[1], engine, false, true);
                    break;
            }
        }
    };

    public AudioConverter(Activity activity, String lang, long duration, SpeechEngine engine) {
        this.activity = activity;
        this.lang = lang;
        this.duration = duration;
        this.engine = engine;
    }

    public void setCallback(ProgressListener callback) {
        this.callback = callback;
    }

    public void convertToWav(String audioPath, String srtPath) {
        // buildWavPath creates the file in advance; the -y option lets FFmpeg overwrite it.
        outputPath = buildWavPath(audioPath);
        this.srtPath = srtPath;
        //Storage check
        if (!hasEnoughSpace()) {
            callback.onError(RecognizeError.INSUFFICIENT_MEMORY, activity.getString(R.string.speech_not_enough_storage));
            return;
        }
        Config.resetStatistics();
        // Arguments are joined by double spaces so that split("  ") yields the argument array;
        // single spaces inside a path survive, so paths must not contain two spaces in a row.
        String cmd = String.format("-y  -i  %s  -ac  1  -ar  %s  -f  %s  %s", audioPath, "16000", "wav", outputPath);
        new com.torbelio.subtitle.FfmpegAsyncTask((code, out) -> {
            // Exit code 0 reports 0 % and queues recognition; any other code passes the FFmpeg
            // output on as the error text.
            if (code == 0) {
                callback.onProgress(0);
                handler.sendEmptyMessage(messageFull);
            } else {
                callback.onError(RecognizeError.UNKNOWN_ERROR, out);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd.split("  "));
    }

    public void splitChannels(String audioPath, String srtPathOne, String srtPathTwo) {
        splitWavPaths = buildChannelPaths(audioPath);
        splitSrtPaths = new String[2];
        splitSrtPaths[0] = srtPathOne;
        splitSrtPaths[1] = srtPathTwo;

        Config.resetStatistics();
        // One input, two outputs: -map_channel 0.0.0 sends channel 0 of stream 0 of input 0 to the
        // first WAV, and 0.0.1 sends channel 1 to the second; each output is 1-channel, 16 kHz
        // WAV.
        String cmd = String.format("-y  -i  %s  -ac  1  -ar  %s  -f  %s  -map_channel  0.0.0  %s  -ac  1  -ar  %s  -f  %s  -map_channel  0.0.1  %s",
                audioPath, "16000", "wav", splitWavPaths[0], "16000", "wav", splitWavPaths[1]);
        new com.torbelio.subtitle.FfmpegAsyncTask((code, out) -> {
            if (code == 0) {
                // Only channel one is queued here; channel two is queued from channel one's
                // onFinished.
                handler.sendEmptyMessage(messageChannelOne);
            } else {
                callback.onError(RecognizeError.UNKNOWN_ERROR, out);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd.split("  "));
        // Config.enableLogCallback is static, so this logcat forwarding applies to all FFmpeg runs
        // in the process, not just this converter.
        Config.enableLogCallback(AudioConverter::logFfmpegOutput);
    }

    private static void logFfmpegOutput(com.arthenica.mobileffmpeg.LogMessage log) {
        Log.d("AudioWow", "FFmpeg: " + log.getText());
    }

    private void encodeAudio(String srcPath, String srtPath, SpeechEngine engine, boolean isChannelOne, boolean isChannelTwo) {
        SubtitleMaker subtitleMaker = new SubtitleMaker(activity);
        subtitleMaker.selectEngine(engine);
        subtitleMaker.setMaxCharsPerLine(18);
        subtitleMaker.generateSubtitle(srcPath, srtPath, lang, new RecognizeListener() {
            @Override
            public void onProgress(int progress, int total) {
                // Computes progress*100/total rounded half-up to whole units (rounding mode 4).
                // For example, 7 of 9 gives 78; channel one reports 39 and channel two reports 89.
                // A total of 0 makes divide throw.
                String percent = new BigDecimal(progress).multiply(new BigDecimal(100)).divide(new BigDecimal(total), 0, 4).toString();
                if (isChannelOne && isChannelTwo) {
                    callback.onProgress(Integer.valueOf(percent));
                } else if (isChannelOne) {
                    callback.onProgress(Integer.valueOf(percent) / 2);
                } else if (isChannelTwo) {
                    callback.onProgress(Integer.valueOf(percent) / 2 + 50);
                }
            }

            @Override
            public void onFinished(long duration) {
                // The end of channel one only triggers channel two, so the listener gets a single
                // onFinished carrying channel two's duration.
                if (isChannelOne && !isChannelTwo) {
                    handler.sendEmptyMessage(messageChannelTwo);
                } else {
                    if (callback != null) callback.onFinished(duration);
                    scheduleCleanup();
                }
            }

            @Override
            public void onError(RecognizeError errorType, String errMsg) {
                if (callback != null) {
                    callback.onError(errorType, errMsg);
                }
                // An error on channel one ends the chain, and channel two is never queued.
                scheduleCleanup();
            }
        });
    }

    private String buildWavPath(String audioPath) {
        // Drops the directory and the extension. For example, "/x/take1.aac" gives "take1".
        String name = FileUtils.getFileName(audioPath);
        // Only the base name is kept, so two inputs with the same base name share one cache WAV.
        File output = new File(PathConstants.AUDIO_CACHE_WAV_DIR + name + ".wav");
        FileUtils.createFile(output);
        return output.getPath();
    }

    private String[] buildChannelPaths(String audioPath) {
        String[] paths = new String[2];
        String name = FileUtils.getFileName(audioPath);
        // The suffixes _0 and _1 match the order of the -map_channel outputs.
        paths[0] = PathConstants.AUDIO_CACHE_WAV_DIR + name + "_0.wav";
        FileUtils.createFile(new File(paths[0]));
        paths[1] = PathConstants.AUDIO_CACHE_WAV_DIR + name + "_1.wav";
        FileUtils.createFile(new File(paths[1]));
        return paths;
    }

    private void scheduleCleanup() {
        // Deletion runs on its own thread so the callback thread isn't blocked by file I/O.
        Thread cleaner = new Thread(this::deleteTempFiles);
        cleaner.start();
    }

    private void deleteTempFiles() {
        FileUtils.deleteFile(outputPath);
        if (splitWavPaths != null) {
            FileUtils.deleteFile(splitWavPaths[0]);
            FileUtils.deleteFile(splitWavPaths[1]);
        }
    }

    public interface ProgressListener {
        void onProgress(int percent);

        void onFinished(long duration);

        void onError(RecognizeError errorType, String errMsg);
    }

    private boolean hasEnoughSpace() {
        // Treats duration as milliseconds at 16 000 samples/s and 2 bytes per sample. For example,
        // 60 000 ms gives 1 920 000 bytes. Only convertToWav performs this check.
        long pcmSize = duration * 16000 / 1000 * 2;
        long freeSize = Environment.getExternalStorageDirectory().getUsableSpace();
        return pcmSize < freeSize;
    }

    private void discardPath(String path) {
    }
}

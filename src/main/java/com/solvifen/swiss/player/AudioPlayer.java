/*
 * Declares a media player contract covering source loading from a resource id or file path, a
 * prepare, start, pause, stop, seek and release lifecycle, looping, volume and output setup.
 * Callers observe it through four callbacks: completion, preparation, errors, and raw 16-bit PCM
 * sample buffers.
 */
package com.solvifen.swiss.player;

import android.content.Context;

import java.io.IOException;

public interface AudioPlayer {
    void setDataSource(Context context, int resId) throws IOException;

    void addOnCompletionListener(CompletionListener listener);

    void setOnPcmDataListener(PcmListener listener);

    void setOnErrorListener(ErrorListener listener);

    public interface ErrorListener {
        void onError(AudioPlayer player, int what, int extra);
    }

    void setOnPreparedListener(PreparedListener listener);

    void flush();

    void configureOutput(int sampleRate, int channels);

    int getCurrentPosition();

    int getDuration();

    float getVolume();

    /**
     * Interface fields are implicitly public static final, so these codes are shared constants for
     * every implementation.
     */
    int ERROR_SERVER_DIED = -100;
    int ERROR_MALFORMED = -200;
    int ERROR_UNSUPPORTED = -201;
    int ERROR_IO = -202;

    void setDataSourceFromPath(String filePath, boolean useConfiguredOutput) throws IOException;

    boolean isLooping();

    boolean isPlaying();

    void pause();

    void prepare();

    void prepareAsync();

    void release();

    void reset();

    void seekTo(int msec);

    void setLooping(boolean looping);

    void setVolume(float vol);

    void start();

    void stop();

    interface CompletionListener {
        void onCompletion(AudioPlayer player);
    }

    interface PreparedListener {
        void onPrepared(AudioPlayer player);
    }

    interface PcmListener {
        /**
         * The buffer and a separate length are both passed, so the count and the array size are
         * not assumed equal.
         */
        void onPcmData(short[] samples, int length);
    }
}

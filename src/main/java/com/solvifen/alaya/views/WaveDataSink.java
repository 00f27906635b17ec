/*
 * Receives recorded audio for display: start sets the rate and channel count, feedData passes raw
 * bytes, and reset ends the session.
 */
package com.solvifen.alaya.views;

public interface WaveDataSink {

    void start(int rate, int channels);

    void feedData(byte[] audioData);

    int getIndex();

    void reset();

    void setDataTime(long startTime);

    void setShowTimeProgress(boolean showTime);

    void setTimerListener(TimerListener l);

    interface TimerListener {
        void onTick();
    }

}

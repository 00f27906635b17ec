package com.solvifen.swiss.sdk.common.stats;

/**
 * Keeps the capture time (ms, elapsedRealtime base) of the newest audio packet of one device.
 * DeviceControllerImpl compares it with the sync threshold, the recording start time.
 */
public class StatisticsCounter {
    private volatile long timestamp;

    public void onTimestamp(long time) {
        timestamp = time;
    }

    public void record(long time) {
        timestamp = time;
    }

    public long getCount() {
        return timestamp;
    }

    public void reset() {
        timestamp = 0;
    }
}

/*
 * A reader thread that, once started, pulls buffers from a DeviceApi at one device index as fast
 * as readBufferAt returns them. It passes each non-empty buffer to a ReadListener with the running
 * byte total. startReading applies setEqualizer and starts the thread. stopReading clears the
 * flag, so the loop exits after its current read, and run() then calls onReadEnd and setVolume
 * with the last bitrate and index given.
 */
package com.solvifen.swiss.sdk.async.worker;

import android.os.Process;

import com.solvifen.swiss.config.BitRate;
import com.solvifen.swiss.listener.ReadListener;
import com.solvifen.swiss.sdk.upgrade.DeviceApi;

/**
 * 轮询
 */

public class PollingReadThread extends Thread implements ReadController {
    private ReadListener listener;
    private DeviceApi source;

    private long bytesRead = 0;
    private volatile boolean running = true;


    private int index;
    private BitRate bitrate = BitRate.HIGH_BITRATE;

    public PollingReadThread(DeviceApi source, ReadListener listener) {
        this.listener = listener;
        this.source = source;

        setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public synchronized void startReading(BitRate bitrate, int deviceIndex) {
        if (source != null) {
            this.index = deviceIndex;
            this.bitrate = bitrate;
            source.setEqualizer(bitrate, deviceIndex);
            // A Thread starts only once, so a second startReading call throws
            // IllegalThreadStateException.
            start();
        }
    }

    @Override
    public void stopReading(BitRate bitrate, int deviceIndex) {
        this.bitrate = bitrate;
        this.index = deviceIndex;
        this.running = false;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            while (running && source.isDeviceOpen(index)) {
                byte[] buffer = source.readBufferAt(index);
                if (buffer != null && buffer.length > 0) {
                    bytesRead += buffer.length;
                    listener.onData(buffer, bytesRead, source.getLength());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept apart from the read loop's try so the end callback and setVolume still run after a
        // read throws.
        try {
            bytesRead = 0L;
            listener.onReadEnd();

            source.setVolume(bitrate, index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * A reader thread like the polling one, but paced: it reads one buffer from the DeviceApi per
 * frame interval of JitterProvider.frameDurationNanos. It passes non-empty buffers to the
 * ReadListener with a running byte total. It keeps going while running is set and the source
 * reports connected, then calls onReadEnd and setVolume with the last bitrate and index given.
 */
package com.solvifen.swiss.sdk.async.worker;

import android.os.Process;

import com.solvifen.swiss.config.BitRate;
import com.solvifen.swiss.listener.ReadListener;
import com.solvifen.swiss.jni.JitterProvider;
import com.solvifen.swiss.sdk.upgrade.DeviceApi;

public class TimedReadThread extends Thread implements ReadController {
    private ReadListener listener;
    private DeviceApi source;

    private long bytesRead = 0;
    private volatile boolean running = true;
    /**
     * Absolute nanoTime deadline for the next read, advanced by a fixed step rather than from when
     * a read finished. After a late read, the loop reads back to back until the deadline passes
     * the clock again.
     */
    private long nextReadTime = 0;

    private int index;
    private BitRate bitrate = BitRate.HIGH_BITRATE;

    public TimedReadThread(DeviceApi source, ReadListener listener) {
        this.listener = listener;
        this.source = source;

        setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public synchronized void startReading(BitRate bitrate, int deviceIndex) {
        if (source != null) {
            this.bitrate = bitrate;
            this.index = deviceIndex;
            source.setEqualizer(bitrate, deviceIndex);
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
            nextReadTime = System.nanoTime();
            // Unlike the polling thread, the exit check is isConnected() rather than
            // isDeviceOpen(index).
            while (running && source.isConnected()) {
                // Busy-waits until the next frame is due, then reads one buffer.
                if (System.nanoTime() >= nextReadTime) {
                    byte[] buffer = source.readBufferAt(index);
                    if (buffer != null && buffer.length > 0) {
                        bytesRead += buffer.length;
                        listener.onData(buffer, bytesRead, source.getLength());
                    }
                    nextReadTime += JitterProvider.frameDurationNanos;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            bytesRead = 0;
            listener.onReadEnd();

            source.setVolume(bitrate, index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

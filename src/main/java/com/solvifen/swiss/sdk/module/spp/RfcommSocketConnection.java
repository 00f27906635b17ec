/*
 * Owns one RFCOMM socket to a device. connect opens it with SdkConfig.sppUuid and keeps its
 * streams. On success it starts writeLoop on TaskScheduler to drain queued reliable writes every
 * 50 ms. readInto fills packet buffers, close tears everything down, and every result goes to the
 * listener with index 0. Two connected signals exist: the connected flag set by onConnectResult,
 * which bounds readInto, and the socket's own state, used by isConnected and writeLoop.
 */
package com.solvifen.swiss.sdk.module.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.solvifen.swiss.dsp.log.Logger;
import com.solvifen.swiss.dsp.log.Logger2;
import com.solvifen.swiss.sdk.product.SdkConfig;
import com.solvifen.swiss.sdk.util.ErrorReporter;
import com.solvifen.swiss.sdk.util.IoUtils;
import com.solvifen.swiss.sdk.async.worker.TaskScheduler;
import com.solvifen.swiss.sdk.upgrade.DeviceSyncController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class RfcommSocketConnection {
    private final String TAG = RfcommSocketConnection.class.getSimpleName();
    /**
     * Blocks overlapping connect calls; every onConnectResult clears it.
     */
    private boolean connecting = false;
    private Queue<byte[]> writeQueue = new LinkedBlockingQueue<>();
    protected volatile InputStream inputStream;
    protected volatile OutputStream outputStream;
    private volatile BluetoothSocket socket;
    private volatile boolean connected = false;
    private ConnectStateListener stateListener;

    private void onConnectResult(boolean connState) {
        Logger.e(TAG, "setConnectBack: connstate === " + connState);
        connected = connState;
        connecting = false;
        if (null != stateListener) {
            stateListener.onConnectChanged(connected, 0);
        }
    }

    /**
     * Fills the buffer from offset to its end and returns the count added, or 0 if it is already
     * full. It returns -1 for four cases: no stream, no waiting data at offset 0, connected
     * dropping mid-read, or an IOException. For example, a 20-byte buffer at offset 4 returns 16
     * once filled.
     */
    protected final int readInto(byte[] to, int offset) {
        try {
            // Only a read from the start of a packet waits for data; the rest of a started packet
            // is read as it arrives.
            if ((null == inputStream) || (offset == 0 && inputStream.available() <= 0)) {
                return -1;
            }

            int len = to.length;
            int blen = len - offset;
            if (offset >= len) {
                return 0;
            }

            do {
                int a = inputStream.read(to, offset, len - offset);
                if (a > 0) {
                    offset += a;
                }
            } while (connected && offset < len);
            return offset < len ? -1 : blen;
        } catch (IOException e) {
            ErrorReporter.report(100402, e.toString());
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reports disconnected first, then closes and nulls the socket and streams. With the socket
     * null, writeLoop ends and readInto returns -1.
     */
    protected void close() {
        onConnectResult(false);
        IoUtils.closeQuietly(socket);
        IoUtils.closeQuietly(inputStream);
        IoUtils.closeQuietly(outputStream);
        socket = null;
        inputStream = null;
        outputStream = null;
    }

    protected final void connect(BluetoothDevice device) {
        if (null == device) {
            return;
        }
        Logger2.e(TAG, "connectDevice: " + device.getName());

        // A connect arriving while one is in progress is dropped; every exit path below resets the
        // flag through onConnectResult.
        if (connecting) {
            return;
        }
        connecting = true;

        try {
            Logger2.e(TAG, "connectDevice: " + device.getAddress());
            socket = device.createRfcommSocketToServiceRecord(SdkConfig.sppUuid);
            Logger2.i(TAG, "create socket");
        } catch (Exception e) {
            e.printStackTrace();
            if (null != socket) {
                IoUtils.closeQuietly(socket);
            }
            onConnectResult(false);
            return;
        }

        try {
            Logger.e(TAG, "创建socket连接 : " + device.getName());
            socket.connect();
            Logger2.i(TAG, "socket connect");
        } catch (Exception ce) {
            Logger.e(TAG, "创建socket连接失败 : " + ce.toString());
            ErrorReporter.report(100103, ce.toString());
            ce.printStackTrace();
            IoUtils.closeQuietly(socket);
            onConnectResult(false);
            return;
        }

        try {
            Logger.e(TAG, "获取socket输入输出流");
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            Logger.e(TAG, "获取socket输入输出流失败 ： "+e.toString());
            ErrorReporter.report(100106, e.toString());
            e.printStackTrace();
            // Uses close so the opened socket and any stream already obtained are released
            // together.
            close();
            return;
        }

        onConnectResult(true);
        // The write loop starts only after success has been reported.
        TaskScheduler.getInstance().execute(writeLoop);
    }

    protected void setStateListener(final ConnectStateListener listener) {
        stateListener = listener;
    }

    protected boolean isConnected() {
        BluetoothSocket s = socket;
        return null != s && s.isConnected();
    }

    protected void write(byte[] message, boolean reliable) {
        // Reliable messages are queued for writeLoop and held while
        // DeviceSyncController.ntpSyncing is set. Other messages go straight to the output stream.
        if (null != writeQueue && reliable) {
            writeQueue.offer(message);
        } else {
            IoUtils.writeQuietly(outputStream, message);
        }
    }

    // Sends queued messages while the socket stays connected
    private Runnable writeLoop = new Runnable() {
        @Override
        public void run() {

            if (null == writeQueue) {
                writeQueue = new LinkedBlockingQueue<>();
            }

            BluetoothSocket s;
            // Runs until close nulls the socket or the socket reports disconnected. It sends at
            // most one message per 50 ms tick, so 10 queued messages take about half a second.
            while (null != (s = socket) && s.isConnected()) {
                if (null != writeQueue && !writeQueue.isEmpty() && !DeviceSyncController.ntpSyncing) {
                    byte[] message = writeQueue.poll();
                    IoUtils.writeQuietly(outputStream, message);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops the loop.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    };
}

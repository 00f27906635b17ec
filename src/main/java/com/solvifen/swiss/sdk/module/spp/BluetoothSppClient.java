/*
 * Implements SppClient over one RfcommSocketConnection. Connecting is scheduled on TaskScheduler
 * after a delay, and writes and state queries pass straight through. readPacket parses one framed
 * packet and wraps it in an AudioFrame carrying timing from DualDeviceManager.
 */
package com.solvifen.swiss.sdk.module.spp;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.sdk.util.BroadcastUtils;
import com.solvifen.swiss.sdk.util.ByteUtils;
import com.solvifen.swiss.sdk.async.worker.TaskScheduler;
import com.solvifen.swiss.sdk.module.DualDeviceManager;

public class BluetoothSppClient implements SppClient {
    private RfcommSocketConnection connection = new RfcommSocketConnection();
    private BluetoothDevice device;

    @Override
    public void close() {
        if (null == connection) {
            return;
        }
        connection.close();
    }

    @Override
    public AudioFrame readPacket() {
        if (null == connection) {
            return null;
        }
        AudioFrame frame = new AudioFrame();

        byte headdata[] = new byte[4];
        // readInto returns -1 when no data is waiting at offset 0, so a poll with nothing pending
        // returns null at once.
        int n = connection.readInto(headdata, 0);
        if (n != 4 || (headdata[0] & 0xFF) != 0xFF || (headdata[1] & 0xFF) != 0x5A) {
            return null;
        }
        frame.setTimeOffset(DualDeviceManager.timeOffset);
        // Microseconds since DualDeviceManager.timeBase, taken right after the header arrives and
        // before the body is read.
        frame.setTimestamp((SystemClock.elapsedRealtimeNanos() - DualDeviceManager.timeBase) / 1000);

        // The length read from index 2 covers the whole packet including the 4 header bytes, which
        // are copied into the front of data.
        int packetLen = ByteUtils.readInt(headdata, 2, 3);
        if (packetLen < headdata.length) {
            return null;
        }
        byte data[] = new byte[packetLen];
        System.arraycopy(headdata, 0, data, 0, headdata.length);
        n = connection.readInto(data, headdata.length);
        // A packet needs at least 13 bytes to hold the check bytes at indexes 11 and 12, and both
        // must be 0x53.
        if (n <= 0 || packetLen < 13) {
            return null;
        }
        if ((0xFF & data[11]) != 0x53 || (0xFF & data[12]) != 0x53) {
            return null;
        }
        frame.setData(data);
        return frame;
    }

    @Override
    public void connectDelayed(BluetoothDevice device, long delay) {
        if (device != null) {
            this.device = device;
        }
        if (null == connection) {
            return;
        }

        Runnable command = new Runnable() {
            @Override
            public void run() {
                if (null != BluetoothSppClient.this.device) {
                    // The connect broadcast goes out before the socket connect is attempted.
                    BroadcastUtils.sendConnectBroadcast();
                    connection.connect(BluetoothSppClient.this.device);
                }
            }
        };

        TaskScheduler.getInstance().schedule(command, delay);
    }

    @Override
    public void setStateListener(ConnectStateListener listener) {
        if (null == connection) {
            return;
        }
        connection.setStateListener(listener);
    }

    @Override
    public boolean isConnected() {
        if (null == connection) {
            return false;
        }
        return connection.isConnected();
    }

    @Override
    public void write(byte[] message, boolean reliable) {
        if (null == connection) {
            return;
        }
        connection.write(message, reliable);
    }
}

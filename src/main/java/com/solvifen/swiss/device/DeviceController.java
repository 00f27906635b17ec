/*
 * Declares what callers use on one controller, which DeviceControllerImpl in this package
 * implements: choosing a device and connecting, sending keyed commands, pulling or receiving
 * decoded audio, and feeding the jitter buffer manager, then release. Extending Serializable makes
 * every implementation serializable by type.
 */
package com.solvifen.swiss.device;

import android.bluetooth.BluetoothDevice;

import com.solvifen.swiss.listener.ReadListener;
import com.solvifen.swiss.sdk.common.stats.StatisticsCounter;
import com.solvifen.swiss.sdk.parser.PacketDispatcher;
import com.solvifen.swiss.sdk.module.spp.ConnectStateListener;

import java.io.Serializable;

/**
 * One Bluetooth audio link. It covers connecting, the command channel through send, reading
 * and decoding frames, and jitter buffer access.
 */
public interface DeviceController extends Serializable {

    void setDevice(BluetoothDevice device);

    void connect(BluetoothDevice device, long delay);

    void setReadListener(ReadListener readListener);

    DeviceInfo getDeviceInfo();

    byte[] getBuffer();

    /**
     * In DeviceControllerImpl this needs only a device and a connected SPP client, while
     * isConnected also needs a device name and the ready flag.
     */
    boolean isActive();

    BluetoothDevice getBoundDevice();

    StatisticsCounter getStatistics();

    void disconnect();


    void setEnabled(boolean dumpEnabled);

    void setEnabledState(boolean ready);

    String getMacAddress();

    int getPos();

    String getSn();

    boolean isConnected();

    boolean isConnecting();


    <T> void send(int key, T param);

    void backupData(byte[] buffer, int length);

    void setSensitivity(int mode);


    /**
     * DeviceControllerImpl returns a new array of this length filled by the jitter buffer
     * manager's no-received-data expansion.
     */
    byte[] readExpanded(int length);

    void setIndex(int pos);

    PacketDispatcher getSettings(int num);

    byte[] expandReceived(byte[] receivedBuffer, int decodedLength);

    void setConnectionListener(ConnectStateListener listener);

    void release();

    void setSampleRate(int sampleRate);

    void setChannels(int channel);

    void setSn(String sn);

    void setTimeOffset(long syncThreshold);

    void setVolume(double gain);

    void write(byte[] frameData);
}

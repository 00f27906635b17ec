package com.solvifen.swiss.device;

import android.bluetooth.BluetoothDevice;

import com.solvifen.swiss.listener.ReadListener;
import com.solvifen.swiss.sdk.common.stats.StatisticsCounter;
import com.solvifen.swiss.sdk.parser.PacketDispatcher;
import com.solvifen.swiss.sdk.module.spp.ConnectStateListener;

import java.io.Serializable;

/**
 * One Bluetooth audio link. It covers connecting, the command channel through sendParam, reading
 * and decoding frames, and jitter buffer access.
 */
public interface DeviceController extends Serializable {

    void setDevice(BluetoothDevice device);

    void connect(BluetoothDevice device, long delay);

    void setReadListener(ReadListener readListener);

    DeviceInfo getDeviceInfo();

    byte[] readFrame();

    boolean isDeviceLinked();

    BluetoothDevice getDevice();

    StatisticsCounter getStatisticsCounter();

    void disconnect();


    void setDumpEnabled(boolean dumpEnabled);

    void setReady(boolean ready);

    String getMacAddress();

    int getPos();

    String getSn();

    boolean isConnected();

    boolean isConnecting();


    <T> void sendParam(int key, T param);

    void backupData(byte[] buffer, int length);

    void setSuppressionMode(int mode);


    byte[] readExpanded(int length);

    void setPosition(int pos);

    PacketDispatcher getPacketDispatcher(int num);

    /**
     * Fills receivedBuffer in place and returns that same array.
     */
    byte[] expandReceived(byte[] receivedBuffer, int decodedLength);

    void setConnectStateListener(ConnectStateListener listener);

    void release();

    void setSampleRate(int sampleRate);

    void setChannels(int channel);

    void setSn(String sn);

    void setSyncThreshold(long syncThreshold);

    void setGain(double gain);

    void write(byte[] frameData);
}

/*
 * Declares the device control surface: connection and scanning, sample rate, channels, volume and
 * sensitivity, command sending, data reads and time sync. Most methods take an index that selects
 * one device slot. Those without one act on a primary device or on all devices.
 */
package com.solvifen.swiss.sdk.module;

import android.os.Handler;

import com.solvifen.swiss.device.DeviceController;
import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.listener.ReadListener;
import com.solvifen.swiss.sdk.common.stats.StatisticsCounter;
import com.solvifen.swiss.sdk.module.spp.ConnectStateListener;
import com.solvifen.swiss.sdk.parser.PacketDispatcher;

public interface SwissDevice {

    void setSampleRate(int sampleRate);

    void setSampleRate(int sampleRate,int index);

    <T> void sendCommand(int command, T value, int index);

    /**
     * DualDeviceManager implements this by calling its scanner's resume().
     */
    void stopScanning(long timeoutMillis);

    <T> void sendCommandTo(DeviceController controller, int command, T value);

    void init(ConnectStateListener connectStateListener, Handler handler, Handler workHandler);

    /**
     * 保存设备的SN 到控制器中
     * @param sn
     */
    void setSerialNumber(String sn, int index);

    /**
     * 是否启用设备
     * @param enabled
     */
    void setEnabledAll(boolean enabled);

    void setEnabled(boolean enabled, int index);

    void writeData(byte[] bytes, int index);

    /**
     * 声道
     * @param channels
     */
    void setChannelCount(int channels);

    /**
     * DualDeviceManager passes millis to every controller's setTimeOffset.
     */
    void syncTime(long millis);

    void applyConfig(ReadListener readListener, int index);

    /**
     * 设置音量大小
     * @param db
     */
    void setVolume(double db, int index);

    /**
     * 获取读取到的数据
     */
    byte[]  getData();

    //判断是否已经连接
    boolean isConnected();

    //取消连接
    void disconnect(int index);

    //查看是否活动状态
    boolean isActive();

    //取消主设备的连接
    void disconnectActive();

    //释放连接
    void release();

    //获取数据
    byte[] getBuffer(int index);

    /**
     * 设置时间基准.
     *
     * @param offset The time offset
     * @param base The device base time.
     */
    void setTimeBase(long offset, long base);


    /**
     * 设置输入增益.
     *
     * @param sensitivity
     */
    void setSensitivity(int sensitivity);
    /**
     * DualDeviceManager returns null here when the slot is not active.
     */
    byte[]  getDataAt(int index);
    boolean  isConnectedAt(int index);
    boolean isActiveAt(int index);

    StatisticsCounter getState(int index);
    DeviceInfo getDeviceInfo(int index);
    String getSerialNumber(int index);
    PacketDispatcher getSettings(int index);
    /**
     * DualDeviceManager may return the slot 0 controller when the given index is not ready, and
     * null only when it holds no controllers.
     */
    DeviceController getDeviceAt(int index);

    String getMacAddress(int index);
}

/*
 * Declares the device-facing operations: slot-indexed commands and audio settings, listener
 * registration, connection queries, and firmware upgrade start and cancel. DeviceController in
 * this document implements it. There, the variants without an index (sendCommandSimple, setEffect,
 * startUpgrade, getDefaultDevice) act on slot 0, and applyAudioSetting and applyFilter apply one
 * BitRate to slots 0 and 1.
 */
package com.solvifen.swiss.sdk.upgrade;

import com.solvifen.swiss.config.BitRate;
import com.solvifen.swiss.config.StatusBitmap;
import com.solvifen.swiss.config.Switch;
import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.listener.DevocalListener;
import com.solvifen.swiss.listener.EffectChangeListener;
import com.solvifen.swiss.listener.EffectPairListener;
import com.solvifen.swiss.listener.ErrorReportListener;
import com.solvifen.swiss.listener.EventListener;
import com.solvifen.swiss.listener.IntEventListener;
import com.solvifen.swiss.listener.ReadListener;
import com.solvifen.swiss.listener.ResultListener;
import com.solvifen.swiss.listener.ReverberListener;
import com.solvifen.swiss.listener.StateListener;
import com.solvifen.swiss.listener.StatusListener;
import com.solvifen.swiss.listener.TimeListener;
import com.solvifen.swiss.listener.ToggleListener;
import com.solvifen.swiss.listener.VolumeListener;

public interface DeviceApi {
    void sendRaw(int sampleRate, int index);

    void reportProgress(long millis);

    void setDebug(boolean enabled);

    /**
     * In DeviceController this returns null while a firmware upload is active instead of reading,
     * so callers must handle null.
     */
    byte[] readBuffer();

    byte[] readBufferAt(int index);

    void setFlag(int index, boolean flag);

    DeviceInfo getDefaultDevice();

    void release();

    void selectDevice(int sampleRate);

    void setEffect(StatusBitmap statusBitmap);

    void setEffectAt(StatusBitmap statusBitmap, int index);

    void setPrimaryListener(StateListener listener);

    void setSimpleListener(ErrorReportListener listener);

    void setSignalListener(IntEventListener listener);

    void setStatusListener(EffectPairListener listener);

    void setMonitorListener(VolumeListener listener);

    void setRecordListener(DevocalListener listener);

    void setPlayListener(ResultListener listener);

    void setSetupListener(EffectChangeListener listener);

    void setDataListener(StatusListener listener);

    /**
     * In DeviceController the index and listener go to the device's applyConfig, and nothing
     * happens while no device is attached.
     */
    void sendSetting(ReadListener readListener, int index);

    void setTaskListener(ReverberListener listener);

    void setStateListener(EventListener listener);

    /**
     * Upgrades slot 0. Refusals, results and progress all arrive through the TimeListener, not by
     * return value or exception.
     */
    void startUpgrade(String filePath, TimeListener listener);

    void startUpgradeAt(String filePath, TimeListener listener, int index);

    void setEnabled(boolean enabled);

    long getLength();

    void setIndex(int sensitivity);

    /**
     * Sends on slot 0, and codes that UpgradeSupportChecker gates for the slot's device name are
     * dropped silently.
     */
    void sendCommandSimple(int code, int value);

    void sendKeepAlive();

    void setGain(double db, int index);

    void applyAudioSetting(BitRate bitRate);

    void setVoiceListener(ToggleListener listener);

    void resetDevice();

    void applyFilter(BitRate bitRate);

    /**
     * Stops the most recently started upload, if any; with none started it does nothing.
     */
    void cancelUpgrade();

    void setChannel(int channels);

    void setEqualizer(BitRate bitRate, int index);

    void setModeValue(Switch state);

    void setNoise(BitRate bitRate, int index);

    void setModeAt(Switch state, int index);

    void reportTransfer(long offset, long base);

    void setVolume(BitRate bitRate, int index);

    /**
     * DeviceController always answers true.
     */
    boolean isSupported();

    /**
     * Pairs with setNoise: in DeviceController it only sends when setNoise has marked the same
     * slot since the last clear.
     */
    void clearEffect(BitRate bitRate, int index);

    boolean isConnected();

    String getFirmwareName(int index);

    long getDeviceId(int index);

    DeviceInfo getDevice(int index);

    boolean isDeviceOpen(int index);

    String getDeviceName(int index);

    void closeDevice(int index);

    void sendCommandAt(int code, int value, int index);
}

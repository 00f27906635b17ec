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

/**
 * Device control interface. Methods that take an int index address a device slot. DeviceController
 * treats 0 as the default slot, and the upgrade-support lookup has room for slots 0 and 1 only.
 */
public interface DeviceApi {
    void sendRaw(int paramInt1, int paramInt2);

    void reportProgress(long paramLong);

    void setDebug(boolean paramBoolean);

    byte[] readBuffer();

    byte[] readBufferAt(int paramInt);

    void setFlag(int paramInt, boolean paramBoolean);

    DeviceInfo getDefaultDevice();

    void release();

    void selectDevice(int paramInt);

    void setEffect(StatusBitmap paramStatusBitmap);

    void setEffectAt(StatusBitmap paramStatusBitmap, int paramInt);

    void setPrimaryListener(StateListener paramStateListener);

    void setSimpleListener(ErrorReportListener paramErrorReportListener);

    void setSignalListener(IntEventListener paramIntEventListener);

    void setStatusListener(EffectPairListener paramEffectPairListener);

    void setMonitorListener(VolumeListener paramVolumeListener);

    void setRecordListener(DevocalListener paramDevocalListener);

    void setPlayListener(ResultListener paramResultListener);

    void setSetupListener(EffectChangeListener paramEffectChangeListener);

    void setDataListener(StatusListener paramStatusListener);

    void sendSetting(ReadListener paramReadListener, int paramInt);

    void setTaskListener(ReverberListener paramReverberListener);

    void setStateListener(EventListener paramEventListener);

    /**
     * Same as startUpgradeAt with slot 0. Results, including refusals, arrive through the
     * TimeListener.
     */
    void startUpgrade(String paramString, TimeListener paramTimeListener);

    void startUpgradeAt(String paramString, TimeListener paramTimeListener, int paramInt);

    void setEnabled(boolean paramBoolean);

    long getLength();

    void setIndex(int paramInt);

    /**
     * Shorthand for sendCommandAt on slot 0.
     */
    void sendCommandSimple(int paramInt1, int paramInt2);

    void sendKeepAlive();

    void setGain(double paramDouble, int paramInt);

    void applyAudioSetting(BitRate paramBitRate);

    void setVoiceListener(ToggleListener paramToggleListener);

    void resetDevice();

    void applyFilter(BitRate paramBitRate);

    /**
     * Stops a running upgrade. In DeviceController it does nothing when no upgrade was started.
     */
    void cancelUpgrade();

    void setChannel(int paramInt);

    void setEqualizer(BitRate paramBitRate, int paramInt);

    void setModeValue(Switch paramSwitch);

    void setNoise(BitRate paramBitRate, int paramInt);

    void setModeAt(Switch paramSwitch, int paramInt);

    void reportTransfer(long paramLong1, long paramLong2);

    void setVolume(BitRate paramBitRate, int paramInt);

    boolean isSupported();

    void clearEffect(BitRate paramBitRate, int paramInt);

    boolean isConnected();

    String getFirmwareName(int paramInt);

    long getDeviceId(int paramInt);

    DeviceInfo getDevice(int paramInt);

    boolean isDeviceOpen(int paramInt);

    String getDeviceName(int paramInt);

    void closeDevice(int paramInt);

    /**
     * Takes a command code, a value and a slot. In DeviceController, codes 100 and 101 rewrite the
     * value before it is sent.
     */
    void sendCommandAt(int paramInt1, int paramInt2, int paramInt3);
}

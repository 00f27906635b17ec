package com.solvifen.swiss.sdk.upgrade;

import android.os.SystemClock;

import com.solvifen.swiss.config.BitRate;
import com.solvifen.swiss.config.ResultCode;
import com.solvifen.swiss.config.SceneMode;
import com.solvifen.swiss.config.StatusBitmap;
import com.solvifen.swiss.config.Switch;
import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.listener.DevocalListener;
import com.solvifen.swiss.listener.EffectChangeListener;
import com.solvifen.swiss.listener.EffectPairListener;
import com.solvifen.swiss.listener.ErrorReportListener;
import com.solvifen.swiss.listener.EventListener;
import com.solvifen.swiss.listener.ReadListener;
import com.solvifen.swiss.listener.ResultListener;
import com.solvifen.swiss.listener.ReverberListener;
import com.solvifen.swiss.listener.StateListener;
import com.solvifen.swiss.listener.StatusListener;
import com.solvifen.swiss.listener.TimeListener;
import com.solvifen.swiss.listener.ToggleListener;
import com.solvifen.swiss.listener.VolumeListener;
import com.solvifen.swiss.sdk.util.HashUtils;
import com.solvifen.swiss.dsp.log.Logger;
import com.solvifen.swiss.jni.JitterProvider;
import com.solvifen.swiss.sdk.util.ErrorReporter;

/**
 * Adds upgrade handling on top of DeviceSyncController. While a FileUploader reports itself
 * active, busy is set. During that time, buffer reads, keep-alives and equalizer, volume and noise
 * changes are dropped.
 */
public class DeviceController extends DeviceSyncController {

    private FileUploader upgradeTask;

    /**
     * Mirrors FileUploader.Callback. It is true from start until stop, failure, timeout or
     * completion.
     */
    private boolean busy = false;

    @Override
    public void reportProgress(long paramLong) {
        if (this.device != null) {
            this.device.syncTime(paramLong);
        }
    }

    public <T> void sendToListener(com.solvifen.swiss.device.DeviceController paramDeviceInfo, int paramInt, T paramT) {
        if (this.device != null) {
            this.device.sendCommandTo(paramDeviceInfo, paramInt, paramT);
        }
    }

    @Override
    public void setDebug(boolean paramBoolean) {
        JitterProvider.getInstance().setEnabled(paramBoolean);
    }

    @Override
    public byte[] readBuffer() {
        // Returns null while busy, so callers must handle null.
        if (this.busy) {
            return null;
        }
        return super.readBuffer();
    }

    @Override
    public DeviceInfo getDefaultDevice() {
        return getDevice(0);
    }

    @Override
    public void setEffect(StatusBitmap paramStatusBitmap) {
        // Command 99 has no entry in the feature table, so device name never filters it.
        sendCommandSimple(99, paramStatusBitmap.getValue());
    }

    @Override
    public void setEffectAt(StatusBitmap paramStatusBitmap, int paramInt) {
        sendCommandAt(99, paramStatusBitmap.getValue(), paramInt);
    }

    @Override
    public void setPrimaryListener(StateListener paramStateListener) {
        this.streamListener = paramStateListener;
    }

    @Override
    public void setSimpleListener(ErrorReportListener paramErrorReportListener) {
        ErrorReporter.setReporter(paramErrorReportListener);
    }

    @Override
    public void setStatusListener(EffectPairListener paramEffectPairListener) {
        this.pitchListener = paramEffectPairListener;
    }

    @Override
    public void setMonitorListener(VolumeListener paramVolumeListener) {
        this.monitorListener = paramVolumeListener;
    }

    @Override
    public void setRecordListener(DevocalListener paramDevocalListener) {
        this.devocalListener = paramDevocalListener;
    }

    @Override
    public void setPlayListener(ResultListener paramResultListener) {
        this.dataListener = paramResultListener;
    }

    @Override
    public void setSetupListener(EffectChangeListener paramEffectChangeListener) {
        this.effectListener = paramEffectChangeListener;
    }

    @Override
    public void setDataListener(StatusListener paramStatusListener) {
        this.statusListener = paramStatusListener;
    }

    @Override
    public void sendSetting(ReadListener paramReadListener, int paramInt) {
        if (this.device != null) {
            this.device.applyConfig(paramReadListener, paramInt);
        }
    }

    @Override
    public void setTaskListener(ReverberListener paramReverberListener) {
        this.reverbListener = paramReverberListener;
    }

    @Override
    public void setStateListener(EventListener paramEventListener) {
        this.callback = paramEventListener;
        Logger.e(this.logTag, "设置监听器 oswl ：" + this.callback + ", time === " + SystemClock.elapsedRealtime());
    }

    @Override
    public void startUpgrade(String paramString, TimeListener paramTimeListener) {
        startUpgradeAt(paramString, paramTimeListener, 0);
    }

    /**
     * Needs a listener. Refuses with STATE_ERROR while an upgrade runs or when the slot is flagged
     * in deviceReady, and with NO_SUPPORT when its name is not on the upgrade list. Otherwise it
     * builds a new FileUploader and replaces the one cancelUpgrade stops.
     */
    @Override
    public void startUpgradeAt(String paramString, TimeListener paramTimeListener, int paramInt) {
        if (paramTimeListener != null)
            if (this.busy || this.deviceReady[paramInt]) {
                paramTimeListener.onDeviceInfo(ResultCode.STATE_ERROR);
            } else if (UpgradeSupportChecker.getInstance().isDfuUnsupported(paramInt)) {
                paramTimeListener.onDeviceInfo(ResultCode.NO_SUPPORT);
            } else {
                this.upgradeTask = new FileUploader();
                this.upgradeTask.configure(this, this.device.getSettings(paramInt), paramString, paramTimeListener, getDeviceConfig(paramInt));
                // busy follows the uploader's active state.
                this.upgradeTask.setCallback(new FileUploader.Callback() {
                    @Override
                    public void onStateChanged(boolean paramAnonymousBoolean) {
                        DeviceController.this.busy = paramAnonymousBoolean;
                    }
                });
                this.upgradeTask.start();
            }
    }

    @Override
    public void setEnabled(boolean paramBoolean) {
        if (this.device != null) {
            this.device.setEnabledAll(paramBoolean);
        }
    }

    @Override
    public void sendKeepAlive() {
        // Skipped while an upgrade is running.
        if ((!this.busy) && (this.device != null)) {
            this.device.stopScanning(500L);
        }
    }

    @Override
    public void setGain(double paramDouble, int paramInt) {
        if (this.device != null) {
            this.device.setVolume(paramDouble, paramInt);
        }
    }

    @Override
    public void applyAudioSetting(BitRate paramBitRate) {
        // Applies the same setting to slots 0 and 1. Each of those calls also returns early while
        // busy.
        if (this.busy) {
            return;
        }
        setEqualizer(paramBitRate, 0);
        setEqualizer(paramBitRate, 1);
    }

    @Override
    public void setVoiceListener(ToggleListener paramToggleListener) {
        this.voiceListener = paramToggleListener;
    }

    @Override
    public void resetDevice() {
        if (this.device != null) {
            this.device.disconnectActive();
        }
    }

    @Override
    public void applyFilter(BitRate paramBitRate) {
        if (this.busy) {
            return;
        }
        setVolume(paramBitRate, 0);
        setVolume(paramBitRate, 1);
    }

    @Override
    public void cancelUpgrade() {
        if (this.upgradeTask != null) {
            this.upgradeTask.stop();
        }
    }

    @Override
    public void setChannel(int paramInt) {
        if (this.device != null) {
            this.device.setChannelCount(paramInt);
        }
    }

    @Override
    public void setEqualizer(BitRate paramBitRate, int paramInt) {
        if (this.busy) {
            return;
        }
        // firmware older than 0.4.9 only accepts 0
        int value = 0;
        if (this.device.isConnectedAt(paramInt)
                && this.device.getDeviceInfo(paramInt) != null
                && HashUtils.compareVersion(this.device.getDeviceInfo(paramInt).getFirmwareVersion(), "0.4.9") >= 0) {
            value = paramBitRate.getValue();
        }
        sendParam(3, Integer.valueOf(value), paramInt);
    }

    @Override
    public void setModeValue(Switch paramSwitch) {
        sendCommandSimple(98, paramSwitch.getValue());
    }

    @Override
    public void setNoise(BitRate paramBitRate, int paramInt) {
        if (this.busy) {
            return;
        }
        // Marks the slot so that the next clearEffect on it sends once. This uses parameter 3, the
        // same as setEqualizer.
        this.syncFlags[paramInt] = true;
        int value = 0;
        // Same rule as setEqualizer: a closed slot, an unknown device or firmware below 0.4.9
        // sends 0.
        if (this.device.isConnectedAt(paramInt)
                && this.device.getDeviceInfo(paramInt) != null
                && HashUtils.compareVersion(this.device.getDeviceInfo(paramInt).getFirmwareVersion(), "0.4.9") >= 0) {
            value = paramBitRate.getValue();
        }
        sendParam(3, Integer.valueOf(value), paramInt);
    }

    @Override
    public void setModeAt(Switch paramSwitch, int paramInt) {
        sendCommandAt(98, paramSwitch.getValue(), paramInt);
    }

    @Override
    public void reportTransfer(long paramLong1, long paramLong2) {
        if (this.device != null) {
            this.device.setTimeBase(paramLong1, paramLong2);
        }
    }

    @Override
    public void setVolume(BitRate paramBitRate, int paramInt) {
        if (this.busy) {
            return;
        }
        // Same value rule as setEqualizer, but sent as parameter 4.
        int value = 0;
        if (this.device.isConnectedAt(paramInt)
                && this.device.getDeviceInfo(paramInt) != null
                && HashUtils.compareVersion(this.device.getDeviceInfo(paramInt).getFirmwareVersion(), "0.4.9") >= 0) {
            value = paramBitRate.getValue();
        }
        sendParam(4, Integer.valueOf(value), paramInt);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Sends parameter 4 once for each preceding setNoise on the slot, then clears the flag.
     * Without a setNoise first, nothing is sent.
     */
    @Override
    public void clearEffect(BitRate paramBitRate, int paramInt) {
        if (this.busy) {
            return;
        }
        if (!this.syncFlags[paramInt]) {
            return;
        }
        this.syncFlags[paramInt] = false;
        int value = 0;
        if (this.device.isConnectedAt(paramInt)
                && this.device.getDeviceInfo(paramInt) != null
                && HashUtils.compareVersion(this.device.getDeviceInfo(paramInt).getFirmwareVersion(), "0.4.9") >= 0) {
            value = paramBitRate.getValue();
        }
        sendParam(4, Integer.valueOf(value), paramInt);
    }

    @Override
    public boolean isConnected() {
        return this.device.isConnected();
    }

    @Override
    public DeviceInfo getDevice(int paramInt) {
        return this.device.getDeviceInfo(paramInt);
    }

    @Override
    public boolean isDeviceOpen(int paramInt) {
        return this.device.isConnectedAt(paramInt);
    }

    @Override
    public String getDeviceName(int paramInt) {
        // Returns "" instead of null when no device is attached.
        if (this.device != null) {
            return this.device.getSerialNumber(paramInt);
        }
        return "";
    }

    @Override
    public void closeDevice(int paramInt) {
        if (this.device != null) {
            this.device.disconnect(paramInt);
        }
    }

    /**
     * Returns null when no device is attached. FileUploader gets this value as its device.
     */
    public com.solvifen.swiss.device.DeviceController getDeviceConfig(int paramInt) {
        if (this.device != null) {
            return this.device.getDeviceAt(paramInt);
        }
        return null;
    }

    @Override
    public void sendCommandAt(int paramInt1, int paramInt2, int paramInt3) {
        // Drops the command when the slot's device name does not support this code.
        if (UpgradeSupportChecker.getInstance().isFeatureUnsupported(paramInt1, paramInt3)) {
            return;
        }
        int temp = paramInt2;
        // Moves the value into the high nibble and keeps 8 bits. For example, 3 becomes 0x30 and
        // 0x1F becomes 0xF0.
        if (100 == paramInt1) {
            temp = paramInt2 << 4 & 0xFF;
        } else if (101 == paramInt1) {
            // A value of 107 replays the last remembered value when one above 0 exists; otherwise
            // 107 itself is sent. Any other value except DEVOCAL_OPEN is remembered.
            if (107 == paramInt2) {
                if (this.activePos > 0) {
                    temp = this.activePos;
                }
            } else if (paramInt2 != SceneMode.DEVOCAL_OPEN.getValue()) {
                this.activePos = paramInt2;
            }
        }
        sendParam(paramInt1, Integer.valueOf(temp), paramInt3);
    }

    @Override
    public void sendCommandSimple(int paramInt1, int paramInt2) {
        // Always targets slot 0.
        sendCommandAt(paramInt1, paramInt2, 0);
    }
}

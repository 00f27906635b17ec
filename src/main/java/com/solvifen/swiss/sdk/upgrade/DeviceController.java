/*
 * Implements DeviceApi on top of DeviceSyncController in three ways: some calls become numbered
 * parameter writes through sendParam, some are forwarded to the inherited device object, and the
 * listener setters store into inherited fields. A firmware upgrade runs in a FileUploader whose
 * callback writes busy. While busy is true, readBuffer returns null, keep-alives are skipped, and
 * the equalizer, noise, volume and clear-effect setters send nothing. Commands pass through
 * sendCommandAt, which drops codes UpgradeSupportChecker gates for the slot's device name and
 * rewrites codes 100 and 101 before sending.
 */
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

public class DeviceController extends DeviceSyncController {

    /**
     * Holds the most recent uploader. Each startUpgradeAt that passes its checks replaces it, and
     * cancelUpgrade stops only this one.
     */
    private FileUploader upgradeTask;

    /**
     * Written only by the uploader callback: true from a successful start until timeout, stop,
     * failure or completion.
     */
    private boolean busy = false;

    @Override
    public void reportProgress(long millis) {
        if (this.device != null) {
            this.device.syncTime(millis);
        }
    }

    /**
     * FileUploader sends its length, chunk and checksum commands (0, 1 and 2) through here; with
     * no device attached they are dropped.
     */
    public <T> void sendToListener(com.solvifen.swiss.device.DeviceController controller, int command, T value) {
        if (this.device != null) {
            this.device.sendCommandTo(controller, command, value);
        }
    }

    @Override
    public void setDebug(boolean enabled) {
        JitterProvider.getInstance().setEnabled(enabled);
    }

    @Override
    public byte[] readBuffer() {
        // Returns null rather than reading while an upload is active.
        if (this.busy) {
            return null;
        }
        return super.readBuffer();
    }

    @Override
    public DeviceInfo getDefaultDevice() {
        // Slot 0 stands for the default device throughout the index-free methods.
        return getDevice(0);
    }

    @Override
    public void setEffect(StatusBitmap statusBitmap) {
        sendCommandSimple(99, statusBitmap.getValue());
    }

    @Override
    public void setEffectAt(StatusBitmap statusBitmap, int index) {
        sendCommandAt(99, statusBitmap.getValue(), index);
    }

    @Override
    public void setPrimaryListener(StateListener listener) {
        // The listener setters store into inherited fields whose names differ from the setter
        // names, and each call replaces the previous listener.
        this.streamListener = listener;
    }

    @Override
    public void setSimpleListener(ErrorReportListener listener) {
        // Registered on ErrorReporter through a static call rather than stored in this object.
        ErrorReporter.setReporter(listener);
    }

    @Override
    public void setStatusListener(EffectPairListener listener) {
        this.pitchListener = listener;
    }

    @Override
    public void setMonitorListener(VolumeListener listener) {
        this.monitorListener = listener;
    }

    @Override
    public void setRecordListener(DevocalListener listener) {
        this.devocalListener = listener;
    }

    @Override
    public void setPlayListener(ResultListener listener) {
        this.dataListener = listener;
    }

    @Override
    public void setSetupListener(EffectChangeListener listener) {
        this.effectListener = listener;
    }

    @Override
    public void setDataListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public void sendSetting(ReadListener readListener, int index) {
        if (this.device != null) {
            this.device.applyConfig(readListener, index);
        }
    }

    @Override
    public void setTaskListener(ReverberListener listener) {
        this.reverbListener = listener;
    }

    @Override
    public void setStateListener(EventListener listener) {
        this.callback = listener;
        Logger.e(this.logTag, "设置监听器 oswl ：" + this.callback + ", time === " + SystemClock.elapsedRealtime());
    }

    @Override
    public void startUpgrade(String filePath, TimeListener listener) {
        startUpgradeAt(filePath, listener, 0);
    }

    /**
     * Needs a listener. Refuses with STATE_ERROR while an upgrade runs or when the slot is flagged
     * in deviceReady, and with NO_SUPPORT when its name is not on the upgrade list. Otherwise it
     * builds a new FileUploader and replaces the one cancelUpgrade stops.
     */
    @Override
    public void startUpgradeAt(String filePath, TimeListener listener, int index) {
        // A null listener makes the call a no-op, since every refusal is reported through it.
        if (listener != null)
            if (this.busy || this.deviceReady[index]) {
                listener.onDeviceInfo(ResultCode.STATE_ERROR);
            } else if (UpgradeSupportChecker.getInstance().isDfuUnsupported(index)) {
                listener.onDeviceInfo(ResultCode.NO_SUPPORT);
            } else {
                // A fresh uploader also starts again in fast mode, since an uploader only ever
                // switches from fast to slow.
                this.upgradeTask = new FileUploader();
                this.upgradeTask.configure(this, this.device.getSettings(index), filePath, listener, getDeviceConfig(index));
                // Mirrors the uploader's active state into busy, which pauses the other setters
                // and keep-alives for the whole transfer.
                this.upgradeTask.setCallback(new FileUploader.Callback() {
                    @Override
                    public void onStateChanged(boolean active) {
                        DeviceController.this.busy = active;
                    }
                });
                // start may still refuse, with CheckUtils.isReady or a missing file reported
                // through the listener, and busy then stays false.
                this.upgradeTask.start();
            }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (this.device != null) {
            this.device.setEnabledAll(enabled);
        }
    }

    @Override
    public void sendKeepAlive() {
        // Skipped during an upload; otherwise it asks the device to stopScanning with 500 ms.
        if ((!this.busy) && (this.device != null)) {
            this.device.stopScanning(500L);
        }
    }

    @Override
    public void setGain(double db, int index) {
        if (this.device != null) {
            this.device.setVolume(db, index);
        }
    }

    @Override
    public void applyAudioSetting(BitRate bitRate) {
        if (this.busy) {
            return;
        }
        // The same BitRate goes to slots 0 and 1, and each call still applies its own firmware
        // check for that slot.
        setEqualizer(bitRate, 0);
        setEqualizer(bitRate, 1);
    }

    @Override
    public void setVoiceListener(ToggleListener listener) {
        this.voiceListener = listener;
    }

    @Override
    public void resetDevice() {
        if (this.device != null) {
            this.device.disconnectActive();
        }
    }

    @Override
    public void applyFilter(BitRate bitRate) {
        if (this.busy) {
            return;
        }
        setVolume(bitRate, 0);
        setVolume(bitRate, 1);
    }

    @Override
    public void cancelUpgrade() {
        if (this.upgradeTask != null) {
            this.upgradeTask.stop();
        }
    }

    @Override
    public void setChannel(int channels) {
        if (this.device != null) {
            this.device.setChannelCount(channels);
        }
    }

    @Override
    public void setEqualizer(BitRate bitRate, int index) {
        if (this.busy) {
            return;
        }
        // firmware older than 0.4.9 only accepts 0
        int value = 0;
        // All three conditions must hold for the BitRate to be sent; a slot that is disconnected
        // or has no info also gets 0.
        if (this.device.isConnectedAt(index)
                && this.device.getDeviceInfo(index) != null
                && HashUtils.compareVersion(this.device.getDeviceInfo(index).getFirmwareVersion(), "0.4.9") >= 0) {
            value = bitRate.getValue();
        }
        // Parameter 3, also written by setNoise.
        sendParam(3, Integer.valueOf(value), index);
    }

    @Override
    public void setModeValue(Switch state) {
        sendCommandSimple(98, state.getValue());
    }

    @Override
    public void setNoise(BitRate bitRate, int index) {
        if (this.busy) {
            return;
        }
        // Marks the slot so a later clearEffect sends. The mark is set before the version check,
        // so it is set even when 0 is sent.
        this.syncFlags[index] = true;
        int value = 0;
        if (this.device.isConnectedAt(index)
                && this.device.getDeviceInfo(index) != null
                && HashUtils.compareVersion(this.device.getDeviceInfo(index).getFirmwareVersion(), "0.4.9") >= 0) {
            value = bitRate.getValue();
        }
        sendParam(3, Integer.valueOf(value), index);
    }

    @Override
    public void setModeAt(Switch state, int index) {
        sendCommandAt(98, state.getValue(), index);
    }

    @Override
    public void reportTransfer(long offset, long base) {
        if (this.device != null) {
            this.device.setTimeBase(offset, base);
        }
    }

    @Override
    public void setVolume(BitRate bitRate, int index) {
        if (this.busy) {
            return;
        }
        int value = 0;
        if (this.device.isConnectedAt(index)
                && this.device.getDeviceInfo(index) != null
                && HashUtils.compareVersion(this.device.getDeviceInfo(index).getFirmwareVersion(), "0.4.9") >= 0) {
            value = bitRate.getValue();
        }
        // Parameter 4, also written through this method by applyFilter and directly by
        // clearEffect.
        sendParam(4, Integer.valueOf(value), index);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void clearEffect(BitRate bitRate, int index) {
        if (this.busy) {
            return;
        }
        // Without a prior setNoise on this slot nothing is sent. The flag is cleared, so a second
        // clearEffect is a no-op until setNoise runs again.
        if (!this.syncFlags[index]) {
            return;
        }
        this.syncFlags[index] = false;
        int value = 0;
        if (this.device.isConnectedAt(index)
                && this.device.getDeviceInfo(index) != null
                && HashUtils.compareVersion(this.device.getDeviceInfo(index).getFirmwareVersion(), "0.4.9") >= 0) {
            value = bitRate.getValue();
        }
        sendParam(4, Integer.valueOf(value), index);
    }

    @Override
    public boolean isConnected() {
        return this.device.isConnected();
    }

    @Override
    public DeviceInfo getDevice(int index) {
        return this.device.getDeviceInfo(index);
    }

    @Override
    public boolean isDeviceOpen(int index) {
        return this.device.isConnectedAt(index);
    }

    @Override
    public String getDeviceName(int index) {
        if (this.device != null) {
            return this.device.getSerialNumber(index);
        }
        // Empty string, not null, when no device is attached.
        return "";
    }

    @Override
    public void closeDevice(int index) {
        if (this.device != null) {
            this.device.disconnect(index);
        }
    }

    public com.solvifen.swiss.device.DeviceController getDeviceConfig(int index) {
        if (this.device != null) {
            return this.device.getDeviceAt(index);
        }
        // Null without a device; startUpgradeAt passes this result to the uploader as its target.
        return null;
    }

    @Override
    public void sendCommandAt(int code, int value, int index) {
        // Checked first, so a dropped code 101 leaves activePos untouched.
        if (UpgradeSupportChecker.getInstance().isFeatureUnsupported(code, index)) {
            return;
        }
        int temp = value;
        if (100 == code) {
            // Moves the value into the upper four bits of one byte: 3 becomes 48, and 0x1F becomes
            // 0xF0 because the bit shifted past eight bits is masked off.
            temp = value << 4 & 0xFF;
        } else if (101 == code) {
            // A value of 107 replays the last remembered position: after sending 101 with 5, a
            // later 101 with 107 sends 5 instead. With activePos at 0 or below, 107 is sent
            // unchanged.
            if (107 == value) {
                if (this.activePos > 0) {
                    temp = this.activePos;
                }
            } else if (value != SceneMode.DEVOCAL_OPEN.getValue()) {
                // Every other value is remembered for later 107 requests, except the DEVOCAL_OPEN
                // value, which is sent without changing activePos.
                this.activePos = value;
            }
        }
        sendParam(code, Integer.valueOf(temp), index);
    }

    @Override
    public void sendCommandSimple(int code, int value) {
        sendCommandAt(code, value, 0);
    }
}

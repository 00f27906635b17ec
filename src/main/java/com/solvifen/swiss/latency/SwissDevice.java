/*
 * Adapts the DeviceController interface onto a DeviceApi built in the constructor, forwarding each
 * call either as a numbered command (sendCommandSimple with a code and value, or sendCommandAt
 * with a code, value and third argument) or as a named API call. Almost every method first checks
 * isReady and otherwise returns silently, or returns null, false or an empty string. The class
 * also owns up to two reader threads kept in slots 0 and 1, which startStreaming fills and
 * setSmoothing or clearBuffers empties. It also holds the latency calibration session that
 * attachActivity creates and starts.
 */
package com.solvifen.swiss.latency;

import android.app.Activity;

import com.solvifen.swiss.config.BitRate;
import com.solvifen.swiss.config.ButtonEvent;
import com.solvifen.swiss.config.EqBand;
import com.solvifen.swiss.config.Level;
import com.solvifen.swiss.config.LedMode;
import com.solvifen.swiss.config.MediaKey;
import com.solvifen.swiss.config.SampleRate;
import com.solvifen.swiss.config.SceneMode;
import com.solvifen.swiss.config.SoundMode;
import com.solvifen.swiss.config.StatusBitmap;
import com.solvifen.swiss.config.Switch;
import com.solvifen.swiss.config.Tone;
import com.solvifen.swiss.config.TwinkleState;
import com.solvifen.swiss.config.VoiceType;
import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.error.SwissException;
import com.solvifen.swiss.listener.ByteCountListener;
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
import com.solvifen.swiss.sdk.SDKHelper;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands;
import com.solvifen.swiss.sdk.util.CheckUtils;
import com.solvifen.swiss.sdk.async.worker.PollingReadThread;
import com.solvifen.swiss.sdk.async.worker.ReadController;
import com.solvifen.swiss.sdk.async.worker.TimedReadThread;
import com.solvifen.swiss.sdk.upgrade.DeviceApi;

public class SwissDevice implements DeviceController {

    /**
     * Assigned only in the constructor; every forwarding method goes through it.
     */
    private DeviceApi sdkDevice;
    /**
     * Reader slots indexed by configIndex, null until startStreaming fills them and again after
     * setSmoothing stops them; only indexes 0 and 1 exist, so any other index passed to
     * startStreaming or setSmoothing throws ArrayIndexOutOfBoundsException.
     */
    private ReadController[] recorders = new ReadController[2];
    /**
     * Replaced on each attachActivity call that passes the readiness check.
     */
    private LatencyCalibrator session;

    /**
     * Construction fails fast with SwissException code 10000 when SDKHelper has no context, so the
     * SDK must be initialized before any SwissDevice is created.
     */
    public SwissDevice() {
        if (SDKHelper.getContext() == null)
            throw new SwissException(10000, "error code:10000 not initialize");
        sdkDevice = new com.solvifen.swiss.sdk.upgrade.DeviceController();
    }

    /**
     * Gates almost every call: the device must pass CheckUtils.isValid and SDKHelper.authenticate
     * must succeed. Because && short-circuits, authenticate is not called for an invalid device,
     * and it runs again on every gated call.
     */
    private boolean isReady() {
        return CheckUtils.isValid(sdkDevice) && SDKHelper.authenticate();
    }

    @Override
    public void attachActivity(Activity activity, ByteCountListener listener) {
        if (!isReady()) return;
        // The calibrator receives the default device's name, this controller and the byte-count
        // listener; getDefaultDevice must return a device here or the name lookup throws a
        // NullPointerException.
        session = new LatencyCalibrator(
                activity,
                sdkDevice.getDefaultDevice().getDeviceName(),
                this,
                listener);
        session.start();
        session.measure();
    }

    @Override
    public void setBitrateMode(BitRate bitRate, int index) {
        if (!isReady()) return;
        sdkDevice.setNoise(bitRate, index);
    }

    @Override
    public void setRange(EqBand eq, int configIndex, int value) {
        if (!isReady()) return;
        // Each band has its own command code from 2000 for the master to 2005 for band 5, sent
        // with the config index and value; BAND3_G with index 1 and value 6 sends 2003, 1, 6. A
        // constant not listed sends nothing, as there is no default branch. setDeviceRange uses
        // the same layout with codes 1000 to 1005.
        switch (eq) {
            case BAND_MASTER_G:
                sdkDevice.sendCommandAt(2000, configIndex, value);
                break;
            case BAND1_G:
                sdkDevice.sendCommandAt(2001, configIndex, value);
                break;
            case BAND2_G:
                sdkDevice.sendCommandAt(2002, configIndex, value);
                break;
            case BAND3_G:
                sdkDevice.sendCommandAt(2003, configIndex, value);
                break;
            case BAND4_G:
                sdkDevice.sendCommandAt(2004, configIndex, value);
                break;
            case BAND5_G:
                sdkDevice.sendCommandAt(2005, configIndex, value);
                break;
        }
    }

    @Override
    public void setInputSource(LedMode source) {
        if (!isReady()) return;
        // Here the source's own value is the command code and the value sent is always
        // Switch.OPEN; setInputSourceGain sends the same code and OPEN with the gain as third
        // argument.
        sdkDevice.sendCommandSimple(source.getValue(), Switch.OPEN.getValue());
    }

    @Override
    public void setInputSourceGain(LedMode source, int gain) {
        if (!isReady()) return;
        sdkDevice.sendCommandAt(source.getValue(), Switch.OPEN.getValue(), gain);
    }

    @Override
    public void setEncoding(StatusBitmap enable) {
        if (!isReady()) return;
        sdkDevice.setEffect(enable);
    }

    @Override
    public void setEncodingOption(StatusBitmap enable, int gain) {
        if (!isReady()) return;
        sdkDevice.setEffectAt(enable, gain);
    }

    @Override
    public void setSampleFormat(Tone enable) {
        if (!isReady()) return;
        // setSampleFormat and setSampleFormatOption share command code 50; the Option form adds
        // the gain as third argument.
        sdkDevice.sendCommandSimple(50, enable.getValue());
    }

    @Override
    public void setSampleFormatOption(Tone enable, int gain) {
        if (!isReady()) return;
        sdkDevice.sendCommandAt(50, enable.getValue(), gain);
    }

    @Override
    public void setSampleRate(MediaKey rate, int enable) {
        if (!isReady()) return;
        sdkDevice.sendCommandAt(32, rate.getValue(), enable);
    }

    @Override
    public void setChannelConfig(ButtonEvent config, int value) {
        if (!isReady()) return;
        sdkDevice.sendCommandAt(31, config.getValue(), value);
    }

    @Override
    public void applyEffect(SceneMode effect) {
        if (!isReady()) return;
        // applyEffect and applyEffectLevel share command code 101; startStreaming also calls
        // applyEffect with THIRD_MODE when calibrating.
        sdkDevice.sendCommandSimple(101, effect.getValue());
    }

    @Override
    public void applyEffectLevel(SceneMode effect, int enable) {
        if (!isReady()) return;
        sdkDevice.sendCommandAt(101, effect.getValue(), enable);
    }

    @Override
    public void setNoise(SampleRate sampleRate) {
        if (!isReady()) return;
        // Only SAMPLE_RATE_48K selects 48000; every other constant, and null since the check uses
        // ==, falls through to 44100.
        if (sampleRate == SampleRate.SAMPLE_RATE_48K)
            sdkDevice.selectDevice(48000);
        else
            sdkDevice.selectDevice(44100);
    }

    @Override
    public void setNoiseLevel(SampleRate sampleRate, int configIndex) {
        if (!isReady()) return;
        // Same rate choice as setNoise, sent through sendRaw together with the config index.
        if (sampleRate == SampleRate.SAMPLE_RATE_48K)
            sdkDevice.sendRaw(48000, configIndex);
        else
            sdkDevice.sendRaw(44100, configIndex);
    }

    @Override
    public void setEqualizer(VoiceType type) {
        if (!isReady()) return;
        // setEqualizer, setEqualizerBand and setEqualizerGain all use command code 26 and differ
        // only in the value and third argument.
        sdkDevice.sendCommandSimple(26, type.getValue());
    }

    @Override
    public void setEqualizerBand(VoiceType type, int configIndex) {
        if (!isReady()) return;
        sdkDevice.sendCommandAt(26, type.getValue(), configIndex);
    }

    @Override
    public void setEqualizerGain(VoiceType type, int band, int value) {
        if (!isReady()) return;
        // Packs the band above the type: the type's value fills the low 8 bits and the band starts
        // at bit 8, so type value 3 with band 2 gives 3 | 512 = 515. The type value must stay
        // below 256 or it overlaps the band bits.
        int index = type.getValue() | (band << 8);
        sdkDevice.sendCommandAt(26, index, value);
    }

    @Override
    public void setVolumeMode(SoundMode mode) {
        if (!isReady()) return;
        // Command code 51 in the simple form; setVolumeLevel adds the gain on the same code.
        sdkDevice.sendCommandSimple(51, mode.getValue());
    }

    @Override
    public void setVolumeLevel(SoundMode mode, int gain) {
        if (!isReady()) return;
        sdkDevice.sendCommandAt(51, mode.getValue(), gain);
    }

    @Override
    public void setState(Switch state) {
        if (!isReady()) return;
        sdkDevice.setModeValue(state);
    }

    @Override
    public void setStateOption(Switch state, int level) {
        if (!isReady()) return;
        sdkDevice.setModeAt(state, level);
    }

    @Override
    public void startStreaming(ReadListener listener, boolean isDebugMode, boolean isCalibrating, BitRate rate, int configIndex) {
        if (!isReady()) return;
        // Calibration first sends command 100 with CLOSE through applyLevel and then command 101
        // with THIRD_MODE through applyEffect, before the debug flag is set and before the old
        // reader is stopped.
        if (isCalibrating) {
            applyLevel(Switch.CLOSE);
            applyEffect(SceneMode.THIRD_MODE);
        }
        // The same flag that is set on the device here also decides below which reader class fills
        // the slot.
        sdkDevice.setDebug(isDebugMode);
        // Stops and empties this slot first, so the old reader is stopped before the new one
        // replaces it.
        setSmoothing(rate, configIndex);
        if (isDebugMode) {
            // Any reader already in the slot was stopped and cleared above, so this assignment
            // fills an empty slot.
            recorders[configIndex] = new TimedReadThread(sdkDevice, listener);
        } else {
            recorders[configIndex] = new PollingReadThread(sdkDevice, listener);
        }
        if (recorders[configIndex] != null) {
            // The reader gets the rate and slot index; setSmoothing later passes a rate and this
            // index to stopReading.
            recorders[configIndex].startReading(rate, configIndex);
        }
    }

    @Override
    public void setReadCallbackMode(ReadListener callback, int mode) {
        if (!isReady()) return;
        sdkDevice.sendSetting(callback, mode);
    }

    @Override
    public void setChannelMask(TwinkleState state, int mask) {
        if (!isReady()) return;
        sdkDevice.sendCommandAt(28, state.getValue(), mask);
    }

    @Override
    public void setOnComplete(ReverberListener callback) {
        if (!isReady()) return;
        // Each setOn method hands its callback to one device listener setter, and only when ready;
        // a call made while authentication fails registers nothing.
        sdkDevice.setTaskListener(callback);
    }

    @Override
    public void setOnAudioData(StateListener callback) {
        if (!isReady()) return;
        sdkDevice.setPrimaryListener(callback);
    }

    @Override
    public void setOnStatus(ErrorReportListener callback) {
        if (!isReady()) return;
        sdkDevice.setSimpleListener(callback);
    }

    @Override
    public void setOnLevel(IntEventListener callback) {
        if (!isReady()) return;
        sdkDevice.setSignalListener(callback);
    }

    @Override
    public void setOnEffectPair(EffectPairListener callback) {
        if (!isReady()) return;
        sdkDevice.setStatusListener(callback);
    }

    @Override
    public void setOnVolume(VolumeListener callback) {
        if (!isReady()) return;
        sdkDevice.setMonitorListener(callback);
    }

    @Override
    public void setOnProgress(DevocalListener callback) {
        if (!isReady()) return;
        sdkDevice.setRecordListener(callback);
    }

    @Override
    public void setOnRecord(ResultListener callback) {
        if (!isReady()) return;
        sdkDevice.setPlayListener(callback);
    }

    @Override
    public void setOnEffectChange(EffectChangeListener callback) {
        if (!isReady()) return;
        sdkDevice.setSetupListener(callback);
    }

    @Override
    public void setOnStatusChange(StatusListener callback) {
        if (!isReady()) return;
        sdkDevice.setDataListener(callback);
    }

    @Override
    public void setOnEnd(EventListener callback) {
        if (!isReady()) return;
        sdkDevice.setStateListener(callback);
    }

    @Override
    public void setBufferSize(int size, int configIndex) {
        if (!isReady()) return;
        // setBufferSize sends the size on command code 5 with the config index; setSpeed uses the
        // same code in the simple form.
        sdkDevice.sendCommandAt(5, size, configIndex);
    }

    @Override
    public void setBufferCount(int count, int configIndex) {
        if (!isReady()) return;
        // Code 16, which setPriority also uses in the simple form.
        sdkDevice.sendCommandAt(16, count, configIndex);
    }

    @Override
    public void setTimeout(int mode, int value) {
        if (!isReady()) return;
        // The same mode and value pair goes to code 8 and then code 11; setGain sends its single
        // value to the same two codes.
        sdkDevice.sendCommandAt(8, mode, value);
        sdkDevice.sendCommandAt(11, mode, value);
    }

    @Override
    public void connect() {
        if (!isReady()) return;
        // Sends a keep-alive only; this class keeps no connection state of its own.
        sdkDevice.sendKeepAlive();
    }

    @Override
    public void setDelayMode(BitRate rate, int mode) {
        if (!isReady()) return;
        sdkDevice.setVolume(rate, mode);
    }

    @Override
    public void clearMode(Switch mode) {
        if (!isReady()) return;
        // Code 33 here carries the switch value; applyLevelOption also sends to code 33, with a
        // mode as third argument.
        sdkDevice.sendCommandSimple(33, mode.getValue());
    }

    @Override
    public void clearModeLevel(Switch state, int mode) {
        if (!isReady()) return;
        // CLOSE is sent as 0 and any other state as 100, so OPEN with mode 2 sends 17, 100, 2;
        // disableMode maps the state the same way on code 17.
        sdkDevice.sendCommandAt(17, (state == Switch.CLOSE ? 0 : 100), mode);
    }

    @Override
    public void destroy() {
        if (!isReady()) return;
        // Release is skipped when authentication fails, whereas disconnect needs only a valid
        // device.
        sdkDevice.release();
    }

    @Override
    public void disconnect() {
        if (!CheckUtils.isValid(sdkDevice)) return;
        // Checks validity only, so a reset still goes through when authenticate fails.
        sdkDevice.resetDevice();
    }

    @Override
    public void setSmoothing(BitRate rate, int index) {
        // Not gated by isReady, so readers can be stopped even when the device no longer
        // authenticates; an empty slot is a no-op.
        if (recorders[index] != null) {
            recorders[index].stopReading(rate, index);
            recorders[index] = null;
        }
    }

    @Override
    public void applyLevel(Switch state) {
        if (!isReady()) return;
        // applyLevel and setMask share command code 100.
        sdkDevice.sendCommandSimple(100, state.getValue());
    }

    @Override
    public void applyLevelOption(Switch state, int mode) {
        if (!isReady()) return;
        sdkDevice.sendCommandAt(33, state.getValue(), mode);
    }

    @Override
    public void setMask(Switch state, int configIndex) {
        if (!isReady()) return;
        sdkDevice.sendCommandAt(100, state.getValue(), configIndex);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (isReady()) sdkDevice.setEnabled(enabled);
    }

    @Override
    public void setTimeRange(long start, long end) {
        if (isReady()) sdkDevice.reportTransfer(start, end);
    }

    @Override
    public boolean isConnected() {
        // Reports false when not ready, without asking the device.
        return isReady() ? sdkDevice.isConnected() : false;
    }

    @Override
    public void setGain(int gain) {
        if (isReady()) {
            sdkDevice.sendCommandSimple(8, gain);
            sdkDevice.sendCommandSimple(11, gain);
        }
    }

    @Override
    public void setLatency(int index) {
        if (!CheckUtils.isValid(sdkDevice)) return;
        // Like disconnect, only device validity is checked, not authentication.
        sdkDevice.setChannel(index);
    }

    @Override
    public byte[] getBuffer(int deviceIndex) {
        // Returns null when not ready, so callers must null-check; getFilter, readBuffer and
        // getStatus follow the same rule.
        if (isReady())
            return sdkDevice.readBufferAt(deviceIndex);
        else return null;
    }

    @Override
    public void setSpeed(int value) {
        if (isReady())
            sdkDevice.sendCommandSimple(5, value);
    }

    @Override
    public void setPriority(int priority) {
        if (isReady())
            sdkDevice.sendCommandSimple(16, priority);
    }

    @Override
    public DeviceInfo getFilter(int deviceIndex) {
        if (isReady())
            return sdkDevice.getDevice(deviceIndex);
        else return null;
    }

    @Override
    public String getName(int deviceIndex) {
        // Returns the firmware name for the index, or an empty string when not ready; getVersion
        // returns the device name under the same rule.
        if (isReady())
            return sdkDevice.getFirmwareName(deviceIndex);
        else return "";
    }

    @Override
    public boolean isEnabled(int index) {
        if (isReady())
            return sdkDevice.isDeviceOpen(index);
        else return false;
    }

    @Override
    public long getOffset(int index) {
        // Skips isReady and queries the device directly; getPosition does the same with getLength.
        return sdkDevice.getDeviceId(index);
    }

    @Override
    public void setBuffering(int deviceIndex) {
        // The flag passed for the given device index is always false.
        if (isReady())
            sdkDevice.setFlag(deviceIndex, false);
    }

    @Override
    public String getVersion(int deviceIndex) {
        if (isReady())
            return sdkDevice.getDeviceName(deviceIndex);
        else return "";
    }

    @Override
    public void setChannelMode(int deviceIndex) {
        if (isReady())
            sdkDevice.closeDevice(deviceIndex);
    }

    @Override
    public void setChannels(int index) {
        if (isReady())
            sdkDevice.setIndex(index);
    }

    @Override
    public void setActive(boolean isActive, int busyFlag) {
        if (isReady()) {
            // isActive true maps to BACKGROUND and false to FOREGROUND; the chosen priority's code
            // goes out on command 29 with busyFlag.
            DeviceCommands.AppPriority priority =
                    isActive ? DeviceCommands.AppPriority.BACKGROUND : DeviceCommands.AppPriority.FOREGROUND;
            sdkDevice.sendCommandAt(29, priority.getCode(), busyFlag);
        }
    }

    @Override
    public void setAutoGain(Level gainLevel) {
        if (!isReady()) return;
        // OFF sends only code 15 with CLOSE; any other level first enables code 15 with OPEN and
        // then sends the level's value on code 34, so the level follows the switch-on.
        if (gainLevel == Level.OFF) {
            sdkDevice.sendCommandSimple(15, Switch.CLOSE.getValue());
        } else {
            sdkDevice.sendCommandSimple(15, Switch.OPEN.getValue());
            sdkDevice.sendCommandSimple(34, gainLevel.getValue());
        }
    }

    @Override
    public void setAutoGainLevel(Level gainLevel, int mode) {
        if (!isReady()) return;
        // Same switching as setAutoGain, with the mode carried as third argument of both commands.
        if (gainLevel == Level.OFF) {
            sdkDevice.sendCommandAt(15, Switch.CLOSE.getValue(), mode);
        } else {
            sdkDevice.sendCommandAt(15, Switch.OPEN.getValue(), mode);
            sdkDevice.sendCommandAt(34, gainLevel.getValue(), mode);
        }
    }

    @Override
    public void setDeviceMode(BitRate mode) {
        if (!isReady()) return;
        sdkDevice.applyAudioSetting(mode);
    }

    @Override
    public void setDeviceModeOption(BitRate mode, int configIndex) {
        if (!isReady()) return;
        sdkDevice.setEqualizer(mode, configIndex);
    }

    @Override
    public void setDeviceRange(EqBand eq, int configIndex, int value) {
        if (!isReady()) return;
        switch (eq) {
            case BAND_MASTER_G:
                sdkDevice.sendCommandAt(1000, configIndex, value);
                break;
            case BAND1_G:
                sdkDevice.sendCommandAt(1001, configIndex, value);
                break;
            case BAND2_G:
                sdkDevice.sendCommandAt(1002, configIndex, value);
                break;
            case BAND3_G:
                sdkDevice.sendCommandAt(1003, configIndex, value);
                break;
            case BAND4_G:
                sdkDevice.sendCommandAt(1004, configIndex, value);
                break;
            case BAND5_G:
                sdkDevice.sendCommandAt(1005, configIndex, value);
                break;
        }
    }

    @Override
    public void enableMode(Switch state) {
        if (!isReady()) return;
        // enableMode and disableModeLevel both send to code 14; enableModeLevel uses code 131
        // instead.
        sdkDevice.sendCommandSimple(14, state.getValue());
    }

    @Override
    public void enableModeLevel(Switch state, int level) {
        if (!isReady()) return;
        sdkDevice.sendCommandAt(131, state.getValue(), level);
    }

    @Override
    public void setRatio(double rate, int level) {
        if (isReady())
            sdkDevice.setGain(rate, level);
    }

    @Override
    public void setFilterMode(BitRate mode) {
        if (isReady())
            sdkDevice.applyFilter(mode);
    }

    @Override
    public void setFilterModeLevel(BitRate mode, int level) {
        if (isReady())
            sdkDevice.clearEffect(mode, level);
    }

    @Override
    public void disableMode(Switch state) {
        if (!isReady()) return;
        sdkDevice.sendCommandSimple(17, (state == Switch.CLOSE ? 0 : 100));
    }

    @Override
    public void disableModeLevel(Switch state, int configIndex) {
        if (!isReady()) return;
        sdkDevice.sendCommandAt(14, state.getValue(), configIndex);
    }

    @Override
    public void setOnToggle(ToggleListener callback) {
        if (isReady()) sdkDevice.setVoiceListener(callback);
    }

    @Override
    public void setPosition(long currentTime) {
        if (isReady())
            sdkDevice.reportProgress(currentTime);
    }

    @Override
    public byte[] readBuffer() {
        if (isReady())
            return sdkDevice.readBuffer();
        else return null;
    }

    @Override
    public DeviceInfo getStatus() {
        if (isReady())
            return sdkDevice.getDefaultDevice();
        else return null;
    }

    @Override
    public boolean isRunning() {
        if (isReady())
            return sdkDevice.isSupported();
        else return false;
    }

    /**
     * Stops the readers of both slots and drops them.
     */
    @Override
    public void clearBuffers() {
        // HIGH_BITRATE is only the rate handed to each reader's stopReading; slot 0 is stopped
        // before slot 1, and an empty slot is skipped.
        setSmoothing(BitRate.HIGH_BITRATE, 0);
        setSmoothing(BitRate.HIGH_BITRATE, 1);
    }

    @Override
    public void resume() {
    }

    @Override
    public long getPosition() {
        return sdkDevice.getLength();
    }

    @Override
    public void openDevice(String sdpPath, TimeListener listener) {
        // Passes the path and listener to startUpgrade; openDeviceWithTimeout adds the config
        // index through startUpgradeAt.
        if (isReady())
            sdkDevice.startUpgrade(sdpPath, listener);
    }

    @Override
    public void openDeviceWithTimeout(String sdpPath, TimeListener listener, int configIndex) {
        if (isReady())
            sdkDevice.startUpgradeAt(sdpPath, listener, configIndex);
    }

    @Override
    public void cancelUpgrade() {
        if (isReady())
            sdkDevice.cancelUpgrade();
    }

}

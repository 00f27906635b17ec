/*
 * Forwards every DeviceController call to a single SwissDevice held by a lazily created,
 * process-wide instance, and gates each call with a CheckUtils check before the device sees it.
 * Setters return silently when their check rejects. Getters fall back to an empty array, a new
 * DeviceInfo, an empty string, zero or false. So the array and DeviceInfo getters never hand null
 * to callers. Several int settings pass through CheckUtils.clampPercent on the way. The methods
 * after cancelUpgrade are app-facing names, and each calls one guarded method above, so it
 * inherits that method's checks, translations and fallbacks.
 */
package com.solvifen.swiss.dsp;

import android.app.Activity;

import com.solvifen.swiss.config.BitRate;
import com.solvifen.swiss.config.ButtonEvent;
import com.solvifen.swiss.config.EqBand;
import com.solvifen.swiss.config.LedMode;
import com.solvifen.swiss.config.Level;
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
import com.solvifen.swiss.latency.DeviceController;
import com.solvifen.swiss.latency.SwissDevice;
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
import com.solvifen.swiss.sdk.util.CheckUtils;

/**
 * Implements DeviceController itself, so it can stand wherever a controller is expected while the
 * work is done by the wrapped device.
 */
public class DeviceConnector implements DeviceController {

    /**
     * Volatile is what lets the double-checked locking in getInstance publish a fully constructed
     * object to other threads without taking the lock on every call.
     */
    private static volatile DeviceConnector instance;
    /**
     * Assigned once in the private constructor and never reassigned here, so every caller of the
     * singleton drives the same SwissDevice and shares its state.
     */
    private DeviceController device;

    private DeviceConnector() {
        device = new SwissDevice();
    }

    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both saw null from each building a connector and a separate device.
     */
    public static DeviceConnector getInstance() {
        if (instance == null) {
            synchronized (DeviceConnector.class) {
                if (instance == null) {
                    instance = new DeviceConnector();
                }
            }
        }
        return instance;
    }

    @Override
    public void attachActivity(Activity activity, ByteCountListener listener) {
        // Only the listener goes to the guard with the device; the activity is forwarded as given,
        // including null.
        if (CheckUtils.checkDeviceAndArg(device, listener)) {
            device.attachActivity(activity, listener);
        }
    }

    @Override
    public void setBitrateMode(BitRate value, int index) {
        // Only the device is checked here, so a null BitRate reaches the device unchanged, unlike
        // methods that use checkDeviceAndArg.
        if (CheckUtils.checkDevice(device)) device.setBitrateMode(value, index);
    }

    @Override
    public void setRange(EqBand eqBand, int value, int index) {
        if (CheckUtils.checkDevice(device)) device.setRange(eqBand, value, index);
    }

    @Override
    public void setInputSource(LedMode mode) {
        // The mode is also handed to the guard, so a rejected mode stops the call before the
        // device sees it.
        if (CheckUtils.checkDeviceAndArg(device, mode)) device.setInputSource(mode);
    }

    @Override
    public void setInputSourceGain(LedMode mode, int index) {
        if (CheckUtils.checkDeviceAndArg(device, mode)) device.setInputSourceGain(mode, index);
    }

    @Override
    public void setEncoding(StatusBitmap mode) {
        if (CheckUtils.checkDevice(device)) device.setEncoding(mode);
    }

    @Override
    public void setEncodingOption(StatusBitmap mode, int index) {
        if (CheckUtils.checkDevice(device)) device.setEncodingOption(mode, index);
    }

    @Override
    public void setSampleFormat(Tone type) {
        if (CheckUtils.checkDevice(device)) device.setSampleFormat(type);
    }

    @Override
    public void setSampleFormatOption(Tone type, int index) {
        if (CheckUtils.checkDevice(device)) device.setSampleFormatOption(type, index);
    }

    @Override
    public void setSampleRate(MediaKey type, int index) {
        if (CheckUtils.checkDevice(device)) device.setSampleRate(type, index);
    }

    @Override
    public void setChannelConfig(ButtonEvent value, int index) {
        if (CheckUtils.checkDevice(device)) device.setChannelConfig(value, index);
    }

    @Override
    public void applyEffect(SceneMode mode) {
        if (CheckUtils.checkDeviceAndArg(device, mode)) device.applyEffect(mode);
    }

    @Override
    public void applyEffectLevel(SceneMode mode, int index) {
        if (CheckUtils.checkDeviceAndArg(device, mode)) device.applyEffectLevel(mode, index);
    }

    @Override
    public void setNoise(SampleRate mode) {
        if (CheckUtils.checkDevice(device)) device.setNoise(mode);
    }

    @Override
    public void setNoiseLevel(SampleRate mode, int index) {
        if (CheckUtils.checkDevice(device)) device.setNoiseLevel(mode, index);
    }

    @Override
    public void setEqualizer(VoiceType value) {
        if (CheckUtils.checkDeviceAndArg(device, value)) device.setEqualizer(value);
    }

    @Override
    public void setEqualizerBand(VoiceType value, int index) {
        if (CheckUtils.checkDeviceAndArg(device, value)) device.setEqualizerBand(value, index);
    }

    @Override
    public void setEqualizerGain(VoiceType value, int band, int index) {
        if (CheckUtils.checkDeviceAndArg(device, value)) device.setEqualizerGain(value, band, index);
    }

    @Override
    public void setVolumeMode(SoundMode value) {
        if (CheckUtils.checkDevice(device)) device.setVolumeMode(value);
    }

    @Override
    public void setVolumeLevel(SoundMode value, int index) {
        if (CheckUtils.checkDevice(device)) device.setVolumeLevel(value, index);
    }

    @Override
    public void setState(Switch value) {
        if (CheckUtils.checkDevice(device)) device.setState(value);
    }

    @Override
    public void setStateOption(Switch value, int index) {
        if (CheckUtils.checkDevice(device)) device.setStateOption(value, index);
    }

    @Override
    public void startStreaming(ReadListener listener, boolean firstOption, boolean secondOption, BitRate bitRate, int index) {
        // Only the listener is checked alongside the device; the two booleans, the bit rate and
        // the index are forwarded untouched.
        if (CheckUtils.checkDeviceAndArg(device, listener)) device.startStreaming(listener, firstOption, secondOption, bitRate, index);
    }

    @Override
    public void setChannelMask(TwinkleState state, int channel) {
        if (CheckUtils.checkDeviceAndArg(device, state)) device.setChannelMask(state, channel);
    }

    @Override
    public void setOnAudioData(StateListener listener) {
        // This listener setter uses checkDevice alone, so a null listener is passed on to the
        // device, unlike setOnEffectPair and most setters that follow.
        if (CheckUtils.checkDevice(device)) device.setOnAudioData(listener);
    }

    @Override
    public void setOnStatus(ErrorReportListener listener) {
        if (CheckUtils.checkDevice(device)) device.setOnStatus(listener);
    }

    @Override
    public void setOnLevel(IntEventListener listener) {
        if (CheckUtils.checkDevice(device)) device.setOnLevel(listener);
    }

    @Override
    public void setOnEffectPair(EffectPairListener listener) {
        if (CheckUtils.checkDeviceAndArg(device, listener)) device.setOnEffectPair(listener);
    }

    @Override
    public void setOnVolume(VolumeListener listener) {
        if (CheckUtils.checkDeviceAndArg(device, listener)) device.setOnVolume(listener);
    }

    @Override
    public void setOnProgress(DevocalListener listener) {
        if (CheckUtils.checkDeviceAndArg(device, listener)) device.setOnProgress(listener);
    }

    @Override
    public void setOnRecord(ResultListener listener) {
        if (CheckUtils.checkDeviceAndArg(device, listener)) device.setOnRecord(listener);
    }

    @Override
    public void setOnEffectChange(EffectChangeListener listener) {
        if (CheckUtils.checkDeviceAndArg(device, listener)) device.setOnEffectChange(listener);
    }

    @Override
    public void setOnStatusChange(StatusListener listener) {
        if (CheckUtils.checkDeviceAndArg(device, listener)) device.setOnStatusChange(listener);
    }

    @Override
    public void setReadCallbackMode(ReadListener listener, int index) {
        // As with setOnAudioData, the listener is not checked, only the device.
        if (CheckUtils.checkDevice(device)) device.setReadCallbackMode(listener, index);
    }

    @Override
    public void setOnComplete(ReverberListener listener) {
        if (CheckUtils.checkDeviceAndArg(device, listener)) device.setOnComplete(listener);
    }

    @Override
    public void setOnEnd(EventListener listener) {
        if (CheckUtils.checkDeviceAndArg(device, listener)) device.setOnEnd(listener);
    }

    @Override
    public void openDevice(String path, TimeListener listener) {
        // checkOpenArgs validates device, path and listener in one call. If any of them is
        // rejected, no open is attempted and the listener is not invoked.
        if (CheckUtils.checkOpenArgs(device, path, listener)) device.openDevice(path, listener);
    }

    @Override
    public void openDeviceWithTimeout(String path, TimeListener listener, int index) {
        // Uses the same gate as openDevice. The index is forwarded as given.
        if (CheckUtils.checkOpenArgs(device, path, listener)) device.openDeviceWithTimeout(path, listener, index);
    }

    @Override
    public void setPosition(long value) {
        if (CheckUtils.checkDevice(device)) device.setPosition(value);
    }

    @Override
    public void clearBuffers() {
        if (CheckUtils.checkDevice(device)) device.clearBuffers();
    }

    @Override
    public byte[] readBuffer() {
        // When the guard rejects, the device is never asked for a buffer.
        byte[] result = CheckUtils.checkDevice(device) ? device.readBuffer() : null;
        // Both a rejected guard and a null from the device become a zero-length array, so callers
        // can read length without a null test.
        return result == null ? new byte[0] : result;
    }

    @Override
    public DeviceInfo getStatus() {
        DeviceInfo info = CheckUtils.checkDevice(device) ? device.getStatus() : null;
        // A fresh DeviceInfo is built on every fallback call, so separate failed calls never
        // return the same object.
        return info == null ? new DeviceInfo() : info;
    }

    @Override
    public boolean isRunning() {
        // Short-circuit evaluation means device.isRunning is not called when the guard fails; the
        // result is then false.
        return CheckUtils.checkDevice(device) && device.isRunning();
    }

    @Override
    public void resume() {
        if (CheckUtils.checkDevice(device)) device.resume();
    }

    @Override
    public long getPosition() {
        // Returns 0L both when the guard fails and when the device reports position zero; callers
        // cannot tell the two apart from this value.
        return CheckUtils.checkDevice(device) ? device.getPosition() : 0L;
    }

    @Override
    public void setAutoGain(Level state) {
        if (CheckUtils.checkDeviceAndArg(device, state)) device.setAutoGain(state);
    }

    @Override
    public void setAutoGainLevel(Level state, int index) {
        if (CheckUtils.checkDeviceAndArg(device, state)) device.setAutoGainLevel(state, index);
    }

    @Override
    public void setDeviceMode(BitRate rate) {
        if (CheckUtils.checkDevice(device)) device.setDeviceMode(rate);
    }

    @Override
    public void setDeviceModeOption(BitRate rate, int index) {
        if (CheckUtils.checkDevice(device)) device.setDeviceModeOption(rate, index);
    }

    @Override
    public void setDeviceRange(EqBand band, int value, int index) {
        if (CheckUtils.checkDevice(device)) device.setDeviceRange(band, value, index);
    }

    public void setChannelConfigOption(ButtonEvent value, int index) {
        if (CheckUtils.checkDevice(device)) device.setChannelConfig(value, index);
    }

    @Override
    public void enableMode(Switch state) {
        if (CheckUtils.checkDeviceAndArg(device, state)) device.enableMode(state);
    }

    @Override
    public void enableModeLevel(Switch state, int index) {
        // Checks only the device, while enableMode also checks the state, so a null state is
        // forwarded here.
        if (CheckUtils.checkDevice(device)) device.enableModeLevel(state, index);
    }

    @Override
    public void setRatio(double ratio, int index) {
        if (CheckUtils.checkDevice(device)) device.setRatio(ratio, index);
    }

    @Override
    public void setFilterMode(BitRate rate) {
        if (CheckUtils.checkDevice(device)) device.setFilterMode(rate);
    }

    @Override
    public void setFilterModeLevel(BitRate rate, int index) {

        if (CheckUtils.checkDevice(device)) device.setFilterModeLevel(rate, index);
    }

    @Override
    public void setOnToggle(ToggleListener listener) {

        if (CheckUtils.checkDeviceAndArg(device, listener)) device.setOnToggle(listener);
    }

    @Override
    public void disableMode(Switch state) {

        if (CheckUtils.checkDeviceAndArg(device, state)) device.disableMode(state);
    }

    @Override
    public void disableModeLevel(Switch state, int index) {

        if (CheckUtils.checkDeviceAndArg(device, state)) device.disableModeLevel(state, index);
    }

    @Override
    public void setBufferSize(int value, int index) {

        // The value is translated through CheckUtils.clampPercent before it reaches the device. The
        // index is passed through unchanged.
        if (CheckUtils.checkDevice(device)) device.setBufferSize(CheckUtils.clampPercent(value), index);
    }

    @Override
    public void setBufferCount(int value, int index) {

        // The same clampPercent translation is applied to the value as in setBufferSize. The index is
        // forwarded as given.
        if (CheckUtils.checkDevice(device)) device.setBufferCount(CheckUtils.clampPercent(value), index);
    }

    @Override
    public void setTimeout(int value, int index) {

        // The value is translated by clampPercent. The index is passed through unchanged.
        if (CheckUtils.checkDevice(device)) device.setTimeout(CheckUtils.clampPercent(value), index);
    }

    @Override
    public void connect() {

        if (CheckUtils.checkDevice(device)) device.connect();
    }

    @Override
    public void setDelayMode(BitRate rate, int index) {

        if (CheckUtils.checkDevice(device)) device.setDelayMode(rate, index);
    }

    @Override
    public void clearMode(Switch state) {

        if (CheckUtils.checkDevice(device)) device.clearMode(state);
    }

    @Override
    public void clearModeLevel(Switch state, int index) {

        // Unlike clearMode, which checks only the device, this variant also passes the state to
        // the guard.
        if (CheckUtils.checkDeviceAndArg(device, state)) device.clearModeLevel(state, index);
    }

    @Override
    public void destroy() {

        if (CheckUtils.checkDevice(device)) device.destroy();
    }

    @Override
    public void disconnect() {

        if (CheckUtils.checkDevice(device)) device.disconnect();
    }

    @Override
    public void setSmoothing(BitRate rate, int index) {

        if (CheckUtils.checkDevice(device)) device.setSmoothing(rate, index);
    }

    @Override
    public void applyLevel(Switch state) {

        if (CheckUtils.checkDeviceAndArg(device, state)) device.applyLevel(state);
    }

    @Override
    public void applyLevelOption(Switch state, int index) {

        // Only the device is checked, while applyLevel also checks the state.
        if (CheckUtils.checkDevice(device)) device.applyLevelOption(state, index);
    }

    @Override
    public void setMask(Switch state, int index) {

        if (CheckUtils.checkDeviceAndArg(device, state)) device.setMask(state, index);
    }

    @Override
    public void setEnabled(boolean enabled) {

        if (CheckUtils.checkDevice(device)) device.setEnabled(enabled);
    }

    @Override
    public void setTimeRange(long offset, long base) {

        if (CheckUtils.checkDevice(device)) device.setTimeRange(offset, base);
    }

    @Override
    public boolean isConnected() {
        // Yields false without asking the device when the guard rejects.
        return CheckUtils.checkDevice(device) && device.isConnected();
    }

    @Override
    public void setGain(int gain) {
        // The gain goes through clampPercent, so the device receives the mapped value rather than the
        // caller's raw number.
        if (CheckUtils.checkDevice(device)) device.setGain(CheckUtils.clampPercent(gain));
    }

    @Override
    public void setLatency(int latency) {
        // Unlike setGain, setSpeed and setPriority, the latency is forwarded raw, without
        // clampPercent.
        if (CheckUtils.checkDevice(device)) device.setLatency(latency);
    }

    @Override
    public byte[] getBuffer(int index) {
        // Same pattern as readBuffer: no device call when the guard fails, and null becomes an
        // empty array on the next line.
        byte[] result = CheckUtils.checkDevice(device) ? device.getBuffer(index) : null;
        return result == null ? new byte[0] : result;
    }

    @Override
    public void setSpeed(int speed) {
        // The speed is translated by clampPercent before forwarding.
        if (CheckUtils.checkDevice(device)) device.setSpeed(CheckUtils.clampPercent(speed));
    }

    @Override
    public void setPriority(int priority) {
        // The priority is translated by clampPercent before forwarding.
        if (CheckUtils.checkDevice(device)) device.setPriority(CheckUtils.clampPercent(priority));
    }

    @Override
    public DeviceInfo getFilter(int index) {
        DeviceInfo info = CheckUtils.checkDevice(device) ? device.getFilter(index) : null;
        // A null from the device or a failed guard both yield a new, default DeviceInfo.
        return info == null ? new DeviceInfo() : info;
    }

    @Override
    public String getName(int index) {
        // Falls back to an empty string only when the guard fails; whatever the device returns,
        // null included, is passed through.
        return CheckUtils.checkDevice(device) ? device.getName(index) : "";
    }

    @Override
    public boolean isEnabled(int index) {
        // The index is not range-checked here; it goes straight to the device.
        return CheckUtils.checkDevice(device) && device.isEnabled(index);
    }

    @Override
    public long getOffset(int index) {
        // 0L doubles as the failure value, as in getPosition.
        return CheckUtils.checkDevice(device) ? device.getOffset(index) : 0L;
    }

    @Override
    public void setBuffering(int index) {
        if (CheckUtils.checkDevice(device)) device.setBuffering(index);
    }

    @Override
    public String getVersion(int index) {
        return CheckUtils.checkDevice(device) ? device.getVersion(index) : "";
    }

    @Override
    public void setChannelMode(int index) {
        if (CheckUtils.checkDevice(device)) device.setChannelMode(index);
    }

    @Override
    public void setChannels(int sensitivity) {
        // The value is forwarded as given, without clampPercent.
        if (CheckUtils.checkDevice(device)) device.setChannels(sensitivity);
    }

    @Override
    public void setActive(boolean background, int index) {
        if (CheckUtils.checkDevice(device)) device.setActive(background, index);
    }

    @Override
    public void cancelUpgrade() {
        if (CheckUtils.checkDevice(device)) device.cancelUpgrade();
    }

    // The names the app calls; each is the method above that sends the same device code.

    public boolean isConnected(int index) {
        // Overloads the no-argument isConnected but routes to isEnabled(index), so it reports
        // false whenever the guard fails.
        return isEnabled(index);
    }

    public String getDeviceId(int index) {
        // Converts the offset to text, so an offset of 42 becomes "42", and a failed guard yields
        // "0" rather than an empty string.
        return String.valueOf(getOffset(index));
    }

    public void setSceneMode(SceneMode mode, int channel) {
        // Going through applyEffectLevel means the mode is checked by checkDeviceAndArg before
        // reaching the device.
        applyEffectLevel(mode, channel);
    }

    public void setMonitorVolume(int volume, int channel) {
        // setMonitorVolume, setMonitor and setAudioParam all end in setTimeout, so their volume is
        // passed through clampPercent and the channel becomes the index.
        setTimeout(volume, channel);
    }

    public void setMonitor(int volume, int channel) {
        setTimeout(volume, channel);
    }

    public void setAudioParam(int volume, int channel) {
        setTimeout(volume, channel);
    }

    public void setReverb(int percent, int channel) {
        // Via setBufferCount, the percent passes through clampPercent before it reaches the
        // device.
        setBufferCount(percent, channel);
    }

    public void setMix(Switch state, int channel) {
        // clearModeLevel checks the state as well as the device.
        clearModeLevel(state, channel);
    }

    public void setNoiseSuppression(Level level, int channel) {
        // setAutoGainLevel checks the level together with the device.
        setAutoGainLevel(level, channel);
    }

    public void setLedMode(LedMode mode, int channel) {
        // setInputSourceGain checks the mode together with the device.
        setInputSourceGain(mode, channel);
    }

    public void setBeep(Switch state, int channel) {
        // applyLevelOption checks only the device, so a null state reaches it.
        applyLevelOption(state, channel);
    }

    public void setBeepAll(Switch state) {
        // Has no channel argument and calls clearMode, which checks only the device.
        clearMode(state);
    }

    public void setAutoCheck(Switch state, int channel) {
        // setStateOption checks only the device, so the state is not validated.
        setStateOption(state, channel);
    }

    public void setMonitorSwitch(Switch state, int channel) {
        // enableModeLevel forwards the state unchecked.
        enableModeLevel(state, channel);
    }

    public void setChannelSwitch(Switch state, int channel) {
        // disableModeLevel checks the state together with the device.
        disableModeLevel(state, channel);
    }

    public void setStatusBitmap(StatusBitmap bitmap, int channel) {
        // setEncodingOption checks only the device, so the bitmap is not checked.
        setEncodingOption(bitmap, channel);
    }

    public void setButtonEvent(ButtonEvent event, int channel) {
        // Identical in effect to setChannelConfigOption; both issue device.setChannelConfig.
        setChannelConfig(event, channel);
    }

    public void setVoiceType(VoiceType type, int upAndDown, int channel) {
        // upAndDown lands in the band parameter of setEqualizerGain and the channel in its index;
        // the type is checked by the guard.
        setEqualizerGain(type, upAndDown, channel);
    }

    public void setMicEq(EqBand band, int value, int channel) {
        // The microphone variant uses setDeviceRange, while setHeadsetEq below uses setRange; the
        // argument order is the same for both.
        setDeviceRange(band, value, channel);
    }

    public void setHeadsetEq(EqBand band, int value, int channel) {
        setRange(band, value, channel);
    }

    public void sendMediaKey(MediaKey key, int channel) {
        // The MediaKey argument selects the setSampleRate(MediaKey, int) overload, which forwards
        // to device.setSampleRate.
        setSampleRate(key, channel);
    }

    public void setSampleRate(SampleRate rate, int channel) {
        // Overload resolution picks this method for a SampleRate argument, and it routes to
        // setNoiseLevel rather than to device.setSampleRate.
        setNoiseLevel(rate, channel);
    }

    public void setErrorReportListener(ErrorReportListener listener) {
        // setOnStatus checks only the device, so a null listener is forwarded.
        setOnStatus(listener);
    }

    public void addEventListener(EventListener listener) {
        // setOnEnd checks the listener together with the device.
        setOnEnd(listener);
    }

    public void addEffectPairListener(EffectPairListener listener) {
        setOnEffectPair(listener);
    }

    public void addToggleListener(ToggleListener listener) {
        setOnToggle(listener);
    }

    public void setEventListener(IntEventListener listener) {
        // setOnLevel checks only the device, so a null listener reaches it.
        setOnLevel(listener);
    }

    public void setReadListener(ReadListener listener, int channel) {
        // The channel becomes the index of setReadCallbackMode; the listener is not checked.
        setReadCallbackMode(listener, channel);
    }

    public void startChannel(BitRate bitRate, int channel) {
        // Starting and stopping a channel use different device calls: setBitrateMode here and
        // setFilterModeLevel in stopChannel.
        setBitrateMode(bitRate, channel);
    }

    public void stopChannel(BitRate bitRate, int channel) {
        setFilterModeLevel(bitRate, channel);
    }

    public void setStartTime(long time) {
        // The time is forwarded unchanged as the device position.
        setPosition(time);
    }

    public void startFirmwareUpdate(String path, TimeListener listener, int channel) {
        // The path and listener pass checkOpenArgs; if it rejects, no update starts and the
        // listener is not called.
        openDeviceWithTimeout(path, listener, channel);
    }

    public void stopFirmwareUpdate() {
        // Forwards to cancelUpgrade, which does nothing when the guard fails.
        cancelUpgrade();
    }
}

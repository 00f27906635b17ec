/*
 * Declares the control surface of an audio device. It has configuration setters that take a config
 * enum value, many with a trailing int index, along with listener registrations, open, connect and
 * teardown calls, streaming through a ReadListener, and queries such as getStatus, getPosition and
 * isRunning. LatencyCalibrator prepares a test with enableMode, setSpeed, disableMode, applyEffect
 * and setGain, receives audio through startStreaming, and calls setSmoothing after each test tone.
 * Its revert step issues the reversing calls and ends with setGain(90). The interface itself
 * imposes no call order.
 */
package com.solvifen.swiss.latency;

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
import com.solvifen.swiss.device.DeviceInfo;

public interface DeviceController {
    void attachActivity(Activity activity, ByteCountListener listener);

    /**
     * Here and below, the enum argument picks which setting applies. Many setters come in pairs,
     * one without and one with a trailing int index, such as setNoise and setNoiseLevel or
     * applyEffect and applyEffectLevel.
     */
    void setBitrateMode(BitRate bitRate, int index);

    void setRange(EqBand eqBand, int value, int index);

    void setInputSource(LedMode ledMode);

    void setInputSourceGain(LedMode ledMode, int index);

    void setEncoding(StatusBitmap statusBitmap);

    void setEncodingOption(StatusBitmap statusBitmap, int index);

    void setSampleFormat(Tone tone);

    void setSampleFormatOption(Tone tone, int index);

    void setSampleRate(MediaKey mediaKey, int index);

    void setChannelConfig(ButtonEvent buttonEvent, int index);

    /**
     * The calibrator applies SceneMode.DEVOCAL_OPEN before a test and SceneMode.REVERT when it
     * restores settings.
     */
    void applyEffect(SceneMode sceneMode);

    void applyEffectLevel(SceneMode sceneMode, int index);

    void setNoise(SampleRate sampleRate);

    void setNoiseLevel(SampleRate sampleRate, int index);

    void setEqualizer(VoiceType voiceType);

    void setEqualizerBand(VoiceType voiceType, int index);

    void setEqualizerGain(VoiceType voiceType, int band, int index);

    void setVolumeMode(SoundMode soundMode);

    void setVolumeLevel(SoundMode soundMode, int index);

    void setState(Switch aSwitch);

    void setStateOption(Switch aSwitch, int index);

    void setChannelMask(TwinkleState twinkleState, int index);

    void setReadCallbackMode(ReadListener readListener, int index);

    /**
     * LatencyCalibrator passes record and file as false, BitRate.HIGH_BITRATE and index 0. It
     * treats every onData call as a buffer of 4-byte frames and leaves onReadEnd empty.
     */
    void startStreaming(ReadListener readListener, boolean record, boolean file, BitRate bitRate, int index);

    /**
     * The setOn methods each take one listener, and the types do not follow the method names:
     * setOnProgress takes a DevocalListener, setOnComplete a ReverberListener and setOnAudioData a
     * StateListener.
     */
    void setOnAudioData(StateListener stateListener);

    void setOnStatus(ErrorReportListener errorReportListener);

    void setOnLevel(IntEventListener intEventListener);

    void setOnEffectPair(EffectPairListener effectPairListener);

    void setOnVolume(VolumeListener volumeListener);

    void setOnProgress(DevocalListener devocalListener);

    void setOnRecord(ResultListener resultListener);

    void setOnEffectChange(EffectChangeListener effectChangeListener);

    void setOnStatusChange(StatusListener statusListener);

    void setOnComplete(ReverberListener reverberListener);

    void setOnEnd(EventListener eventListener);

    void openDevice(String path, TimeListener timeListener);

    void openDeviceWithTimeout(String path, TimeListener timeListener, int index);

    void setPosition(long position);

    void clearBuffers();

    byte[] readBuffer();

    DeviceInfo getStatus();

    boolean isRunning();

    void resume();

    long getPosition();

    void setAutoGain(Level level);

    void setAutoGainLevel(Level level, int index);

    void setDeviceMode(BitRate bitRate);

    void setDeviceModeOption(BitRate bitRate, int index);

    void setDeviceRange(EqBand eqBand, int value, int index);

    /**
     * LatencyCalibrator.start passes Switch.CLOSE here and revert passes Switch.OPEN. Both then
     * call disableMode(Switch.OPEN).
     */
    void enableMode(Switch aSwitch);

    void enableModeLevel(Switch aSwitch, int index);

    void setFilterMode(BitRate bitRate);

    void setFilterModeLevel(BitRate bitRate, int index);

    void setRatio(double db, int index);

    void disableMode(Switch aSwitch);

    void disableModeLevel(Switch aSwitch, int index);

    void setOnToggle(ToggleListener toggleListener);

    void setBufferSize(int value, int index);

    void setBufferCount(int value, int index);

    void setTimeout(int value, int index);

    void connect();

    void setDelayMode(BitRate bitRate, int index);

    void clearMode(Switch aSwitch);

    void clearModeLevel(Switch aSwitch, int index);

    void destroy();

    void disconnect();

    /**
     * The calibrator calls this with BitRate.HIGH_BITRATE and 0 on the main looper after each 1900
     * ms test tone, before it evaluates the measured latency.
     */
    void setSmoothing(BitRate bitRate, int index);

    void applyLevel(Switch aSwitch);

    void applyLevelOption(Switch aSwitch, int index);

    boolean isConnected();

    void setMask(Switch aSwitch, int index);

    void setEnabled(boolean enabled);

    void setTimeRange(long offset, long base);

    /**
     * The calibrator sets 0 for a test and 90 when reverting, so after calibration the gain is 90
     * whatever it was before start.
     */
    void setGain(int value);

    void setLatency(int value);

    byte[] getBuffer(int index);

    /**
     * LatencyCalibrator.start sets this to 0, and revert does not set it back.
     */
    void setSpeed(int value);

    void setPriority(int priority);

    DeviceInfo getFilter(int index);

    String getName(int index);

    boolean isEnabled(int index);

    long getOffset(int index);

    void setBuffering(int index);

    String getVersion(int index);

    void setChannelMode(int index);

    void setChannels(int sensitivity);

    void setActive(boolean background, int index);

    void cancelUpgrade();
}

/*
 * Keeps app and headset settings in shared preferences and pushes them to connected devices
 * through the DeviceConnector singleton, for two channels indexed 0 and 1. Per-channel preference
 * keys are a base name plus the device id that loadChannelKey stores in channelKeys, so a
 * channel's key must be loaded before its per-channel getters or setters run; initChannel does
 * that first. Each setter updates a static mirror field, saves the value and sends the matching
 * device command, and each getter rereads the preference and refreshes the mirror. The ...All
 * methods fan a change out to every connected channel while SWRecordService.isRecordingPaused is
 * true, and otherwise to fixed channels or to the one indexed by SWRecordService.retryCount.
 * initChannel replays every stored setting onto one device.
 */
package com.torbelio.library.utils;

import android.os.Build;

import com.solvifen.alaya.util.SharedPrefsUtils;
import com.solvifen.alaya.util.SystemUtils;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.audio.core.AudioRecorder;
import com.solvifen.audiowow.R;
import com.solvifen.service.SWRecordService;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.config.BitRate;
import com.solvifen.swiss.config.ButtonEvent;
import com.solvifen.swiss.config.EqBand;
import com.solvifen.swiss.config.LedMode;
import com.solvifen.swiss.config.Level;
import com.solvifen.swiss.config.SampleRate;
import com.solvifen.swiss.config.SceneMode;
import com.solvifen.swiss.config.StatusBitmap;
import com.solvifen.swiss.config.Switch;
import com.solvifen.swiss.config.VoiceType;

/**
 * Every member is static, so the mirror fields below are process-wide state shared by all callers
 * and both channels; only initChannel is synchronized.
 */
public class AppSettings {

    public static final String TAG = "ParamterUtils";
    /**
     * Sizes every per-channel array and bounds the ...All loops; a channel argument outside 0..1
     * throws ArrayIndexOutOfBoundsException on the first array access.
     */
    private static final int CHANNEL_COUNT = 2;
    private static final int DEFAULT_VALUE = 1;
    /**
     * 0x3c is 60, which lies inside the 0..100 range that clampPercent enforces for monitor
     * volume.
     */
    private static final int DEFAULT_MONITOR_VOLUME = 0x3c;
    /**
     * Device id per channel, appended to per-channel preference keys; an entry is null until
     * loadChannelKey runs, and string concatenation then builds keys ending in "null".
     */
    private static String[] channelKeys = new String[CHANNEL_COUNT];
    /**
     * In-memory copies of preferences, refreshed by the getters and written by the setters; the
     * per-channel arrays are indexed by channel 0 or 1.
     */
    private static boolean[] monitorSwitches = new boolean[CHANNEL_COUNT];
    /**
     * Starts at 1 and serves as the fallback for getLightState when no preference is stored yet.
     */
    private static int lightState = DEFAULT_VALUE;
    private static boolean beepEnabled = true;
    private static int resolution = DEFAULT_VALUE;
    private static int reservedCounter = 0;
    private static int micBitrate = 0;

    private static int[] monitorVolumes = new int[CHANNEL_COUNT];
    private static int[] reverbLevels = new int[CHANNEL_COUNT];
    private static int[] noiseSuppressionLevels = new int[CHANNEL_COUNT];
    private static int[] soundEffects = new int[CHANNEL_COUNT];
    private static int[] micEqModes = new int[CHANNEL_COUNT];
    private static int[] headsetEqModes = new int[CHANNEL_COUNT];
    private static boolean devocalOn = false;
    private static boolean mixOn = true;
    private static int beautyLevel = DEFAULT_VALUE;
    private static boolean autoCheck = false;
    private static boolean mirrorOn = true;
    private static boolean recordCall = false;
    private static int upAndDown = 0;
    private static boolean gridsOn = true;
    private static boolean fourKEnabled = false;
    private static int doubleClickAction = DEFAULT_VALUE;
    private static VideoConfig.AudioType audioFormat = VideoConfig.AudioType.TYPE_AAC;
    private static BitRateMode videoBitrate = BitRateMode.BITRATE_HIGH;
    private static boolean[] mikeOpen = new boolean[CHANNEL_COUNT];
    private static boolean[] headsetOpen = new boolean[CHANNEL_COUNT];

    /**
     * Indexed by light state in the same order setLightState maps 0, 1 and 2 to TWINKLE, BREATHING
     * and CLOSE.
     */
    public static final int[] lightLabels = {
            R.string.str_light_twinkle,
            R.string.str_light_breathing,
            R.string.str_light_close
    };

    /**
     * getResolutionLabel indexes this array by the stored resolution value, so that value must be
     * within 0..3.
     */
    public static final int[] resolutionLabels = {
            R.string.record_video_resolution_540P,
            R.string.record_video_resolution_720P,
            R.string.record_video_resolution_1080P,
            R.string.record_video_resolution_4K
    };

    public static final int[] switchLabels = {
            R.string.switch_camera,
            R.string.switch_bgm,
            R.string.original_vocal_on
    };

    /**
     * getAudioFormatLabel indexes this array by AudioType.getValue, so that value must be within
     * 0..2.
     */
    public static final int[] audioFormatLabels = {
            R.string.str_audio_type_aac,
            R.string.str_audio_type_wav,
            R.string.str_audio_type_mp3
    };

    /**
     * Six gains per preset, in the order setMicEq and setHeadsetEq send them: master first, then
     * bands 1 to 5; for example eqPresetMid sets band 2 to 12 and leaves the rest at 0.
     */
    public static final int[] eqPresetFlat = {0, 0, 0, 0, 0, 0};
    public static final int[] eqPresetMid = {0, 0, 12, 0, 0, 0};
    public static final int[] eqPresetTreble = {0, 0, 0, 0, 0, 12};
    public static final int[] eqPresetWarm = {0, 0, 0, 6, 0, 5};
    public static final int[] eqPresetBoost = {0, 0, 0, 12, 12, 0};
    public static final int[] eqPresetLight = {0, 0, 0, 6, 0, 0};
    public static final int[] devocalHint = {
            R.string.str_devocal_snp
    };


    /**
     * Mode 0 reads the custom bands that setMicEq saved under "key_mic_eq_custom" plus the device
     * id, modes 1 to 6 return the shared preset arrays themselves rather than copies, and any
     * other mode falls back to flat. The channel is used only for mode 0.
     */
    public static int[] getMicEqBands(int eqMode, int channel) {
        int[] eqBands = eqPresetFlat;
        switch (eqMode) {
            case 0:
                eqBands = SharedPrefsUtils.getIntArray("key_mic_eq_custom" + channelKeys[channel], 6);
                break;
            case 1:
                eqBands = eqPresetFlat;
                break;
            case 2:
                eqBands = eqPresetMid;
                break;
            case 3:
                eqBands = eqPresetTreble;
                break;
            case 4:
                eqBands = eqPresetWarm;
                break;
            case 5:
                eqBands = eqPresetBoost;
                break;
            case 6:
                eqBands = eqPresetLight;
                break;
        }
        return eqBands;
    }

    /**
     * Same mode mapping as getMicEqBands, but custom bands come from the "key_headset_eq_custom"
     * key that setHeadsetEq writes.
     */
    public static int[] getHeadsetEqBands(int eqMode, int channel) {
        int[] eqBands = eqPresetFlat;
        switch (eqMode) {
            case 0:
                eqBands = SharedPrefsUtils.getIntArray("key_headset_eq_custom" + channelKeys[channel], 6);
                break;
            case 1:
                eqBands = eqPresetFlat;
                break;
            case 2:
                eqBands = eqPresetMid;
                break;
            case 3:
                eqBands = eqPresetTreble;
                break;
            case 4:
                eqBands = eqPresetWarm;
                break;
            case 5:
                eqBands = eqPresetBoost;
                break;
            case 6:
                eqBands = eqPresetLight;
                break;
        }
        return eqBands;
    }

    /**
     * Index 0 sets the system volume, 1 the monitor volume, 2 the reverb level and 3 noise
     * suppression; the same indices are read back by getAudioParam, and any other index does
     * nothing.
     */
    public static void applyAudioParam(int index, int value) {
        switch (index) {
            case 0:
                SystemUtils.setCurrentVolume(value);
                break;
            case 1:
                setMonitorVolumeAll(value);
                break;
            case 2:
                setReverbAll(value);
                break;
            case 3:
                setNoiseSuppression(Level.fromValue(value));
                break;
        }
    }

    /**
     * Index 0 ignores the channel; the others read per-channel preferences with defaults of 60 for
     * monitor volume, reverb level 2 (60 percent) and noise suppression 1. Unknown indices return
     * 0.
     */
    public static int getAudioParam(int index, int channel) {
        switch (index) {
            case 0:
                return SystemUtils.getCurrentVolume();
            case 1:
                return SharedPrefsUtils.getInt("key_monitor" + channelKeys[channel], DEFAULT_MONITOR_VOLUME);
            case 2:
                return SharedPrefsUtils.getInt("key_reverber" + channelKeys[channel], 2);
            case 3:
                return SharedPrefsUtils.getInt("key_ans" + channelKeys[channel], 1);
        }
        return 0;
    }

    /**
     * While recording is paused only connected channels are changed; otherwise channels 0 and 1
     * are both sent the command without a connection check.
     */
    public static void applyMixAll(boolean on) {
        if (SWRecordService.isRecordingPaused) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                if (DeviceConnector.getInstance().isConnected(i)) {
                    setMix(on, i);
                }
            }
        } else {
            setMix(on, 0);
            setMix(on, 1);
        }
    }

    /**
     * The mix flag is one preference shared by both channels, so whichever channel is set last
     * decides what isMixOn later returns.
     */
    public static void setMix(boolean on, int channel) {
        mixOn = on;
        SharedPrefsUtils.setBoolean("key_mix", mixOn);
        DeviceConnector.getInstance().setMix(on ? Switch.OPEN : Switch.CLOSE, channel);
    }

    /**
     * Returns true when nothing has been saved yet.
     */
    public static boolean isMixOn() {
        mixOn = SharedPrefsUtils.getBoolean("key_mix", true);
        return mixOn;
    }

    /**
     * Outside the paused state only the channel indexed by SWRecordService.retryCount is changed,
     * so that value must be 0 or 1.
     */
    public static void setMonitorVolumeAll(int volume) {
        if (SWRecordService.isRecordingPaused) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                if (DeviceConnector.getInstance().isConnected(i)) {
                    setMonitorVolume(volume, i);
                }
            }
        } else {
            setMonitorVolume(volume, SWRecordService.retryCount);
        }
    }

    /**
     * The volume is clamped before it is both sent and saved, so 150 is stored and sent as 100 and
     * -5 as 0.
     */
    public static void setMonitorVolume(int volume, int channel) {
        monitorVolumes[channel] = clampPercent(volume);
        DeviceConnector.getInstance().setMonitorVolume(monitorVolumes[channel], channel);
        SharedPrefsUtils.set("key_monitor" + channelKeys[channel], monitorVolumes[channel]);
    }

    /**
     * Follows the same paused and retryCount channel choice as setMonitorVolumeAll.
     */
    public static void setReverbAll(int level) {
        if (SWRecordService.isRecordingPaused) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                if (DeviceConnector.getInstance().isConnected(i)) {
                    setReverb(level, i);
                }
            }
        } else {
            setReverb(level, SWRecordService.retryCount);
        }
    }

    /**
     * Maps a reverb level to the percent sent to the device: 0 gives 0, 1 gives 30, 2 gives 60,
     * and any other value, negative ones included, gives 100.
     */
    public static int reverbLevelToPercent(int level) {
        if (level == 0) return 0;
        else if (level == 1) return 30;
        else if (level == 2) return 60;
        return 100;
    }

    /**
     * The device gets the percent while the preference keeps the level, so getAudioParam(2, ...)
     * returns a level that initChannel converts again before sending.
     */
    public static void setReverb(int level, int channel) {
        int percent = reverbLevelToPercent(level);
        DeviceConnector.getInstance().setReverb(clampPercent(percent), channel);
        reverbLevels[channel] = level;
        SharedPrefsUtils.set("key_reverber" + channelKeys[channel], reverbLevels[channel]);
    }

    /**
     * Routes to the channel overload below using the same paused and retryCount channel choice as
     * the other ...All methods.
     */
    public static void setNoiseSuppression(Level level) {
        if (SWRecordService.isRecordingPaused) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                if (DeviceConnector.getInstance().isConnected(i)) {
                    setNoiseSuppression(level, i);
                }
            }
        } else {
            setNoiseSuppression(level, SWRecordService.retryCount);
        }
    }

    /**
     * A null level returns before the mirror, the device or the preference is touched.
     */
    public static void setNoiseSuppression(Level level, int channel) {
        if (level == null) return;
        noiseSuppressionLevels[channel] = level.getValue();
        DeviceConnector.getInstance().setNoiseSuppression(level, channel);
        SharedPrefsUtils.set("key_ans" + channelKeys[channel], noiseSuppressionLevels[channel]);
    }

    /**
     * Like applyMixAll, sends to both channels without a connection check unless recording is
     * paused.
     */
    public static void setLightStateAll(int state) {
        if (SWRecordService.isRecordingPaused) {
            for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
                if (DeviceConnector.getInstance().isConnected(channel)) {
                    setLightState(state, channel);
                }
            }
        } else {
            setLightState(state, 0);
            setLightState(state, 1);
        }
    }

    /**
     * States outside 0..2 leave the device on TWINKLE but are still saved as given; the preference
     * is not per channel, so both channels share one light state.
     */
    public static void setLightState(int state, int channel) {
        lightState = state;
        LedMode mode = LedMode.TWINKLE;
        switch (state) {
            case 0:
                mode = LedMode.TWINKLE;
                break;
            case 1:
                mode = LedMode.BREATHING;
                break;
            case 2:
                mode = LedMode.CLOSE;
                break;
        }
        DeviceConnector.getInstance().setLedMode(mode, channel);
        SharedPrefsUtils.set("key_light_state", state);
    }

    /**
     * Falls back to the current in-memory value, initially 1, when the preference is missing.
     */
    public static int getLightState() {
        lightState = SharedPrefsUtils.getInt("key_light_state", lightState);
        return lightState;
    }

    /**
     * Sends the beep switch to channels 0 and 1 directly, with no pause or connection check.
     */
    public static void setBeepEnabled(boolean enabled) {
        beepEnabled = enabled;
        SharedPrefsUtils.setBoolean("key_beep_state", beepEnabled);
        DeviceConnector.getInstance().setBeep(enabled ? Switch.OPEN : Switch.CLOSE, 0);
        DeviceConnector.getInstance().setBeep(enabled ? Switch.OPEN : Switch.CLOSE, 1);
    }

    public static boolean isBeepEnabled() {
        beepEnabled = SharedPrefsUtils.getBoolean("key_beep_state", true);
        return beepEnabled;
    }

    /**
     * Only saves the value; no device command is sent.
     */
    public static void setResolution(int resolution) {
        AppSettings.resolution = resolution;
        SharedPrefsUtils.set("key_resolution", resolution);
    }

    /**
     * When nothing is stored, returns the 1080P value of VideoConfig.ResolutionType.
     */
    public static int getResolution() {
        resolution = SharedPrefsUtils.getInt("key_resolution", VideoConfig.ResolutionType.RESOLUTION_1080P.getValue());
        return resolution;
    }

    public static int getResolutionLabel() {
        return resolutionLabels[getResolution()];
    }

    /**
     * Same fan-out rule as applyMixAll; the auto-check flag itself is one shared preference.
     */
    public static void applyAutoCheckAll(boolean on) {
        if (SWRecordService.isRecordingPaused) {
            for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
                if (DeviceConnector.getInstance().isConnected(channel)) {
                    setAutoCheck(on, channel);
                }
            }
        } else {
            setAutoCheck(on, 0);
            setAutoCheck(on, 1);
        }
    }

    public static void setAutoCheck(boolean on, int channel) {
        autoCheck = on;
        SharedPrefsUtils.setBoolean("key_auto_check", autoCheck);
        Switch s = (autoCheck ? Switch.OPEN : Switch.CLOSE);
        DeviceConnector.getInstance().setAutoCheck(s, channel);
    }

    public static boolean isAutoCheck() {
        autoCheck = SharedPrefsUtils.getBoolean("key_auto_check", false);
        return autoCheck;
    }

    /**
     * Camera preference only: it is read and saved with no device command.
     */
    public static boolean isMirrorOn() {
        mirrorOn = SharedPrefsUtils.getBoolean("key_mirror", true);
        return mirrorOn;
    }

    public static void setMirrorOn(boolean enabled) {
        mirrorOn = enabled;
        SharedPrefsUtils.setBoolean("key_mirror", mirrorOn);
    }

    /**
     * Outside the paused state only the channel at SWRecordService.retryCount is changed.
     */
    public static void applyMonitorSwitchAll(boolean on) {
        if (SWRecordService.isRecordingPaused) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                if (DeviceConnector.getInstance().isConnected(i)) {
                    setMonitorSwitch(on, i);
                }
            }
        } else {
            setMonitorSwitch(on, SWRecordService.retryCount);
        }
    }

    /**
     * Unlike most switches here, this flag is saved per channel under the device id key.
     */
    public static void setMonitorSwitch(boolean on, int channel) {
        monitorSwitches[channel] = on;
        SharedPrefsUtils.setBoolean("key_monitor_switch" + channelKeys[channel], on);
        DeviceConnector.getInstance().setMonitorSwitch(on ? Switch.CLOSE : Switch.OPEN, channel);
    }

    /**
     * Returns true when nothing has been saved for this device.
     */
    public static boolean isMonitorSwitch(int channel) {
        monitorSwitches[channel] = SharedPrefsUtils.getBoolean("key_monitor_switch" + channelKeys[channel], true);
        return monitorSwitches[channel];
    }

    /**
     * Saves the flag, then recomputes the status bitmap from both this flag and the in-memory
     * headsetOpen value, which reflects preferences only after isHeadsetOpen or initChannel has
     * loaded it.
     */
    public static void setMikeOpen(boolean open, int channel) {
        mikeOpen[channel] = open;
        SharedPrefsUtils.setBoolean("key_mike_open" + channelKeys[channel], mikeOpen[channel]);
        updateBitmapState(channel);
    }

    /**
     * Returns true when nothing has been saved for this device.
     */
    public static boolean isMikeOpen(int channel) {
        mikeOpen[channel] = SharedPrefsUtils.getBoolean("key_mike_open" + channelKeys[channel], true);
        return mikeOpen[channel];
    }

    public static void applyMikeOpenAll(boolean on) {
        if (SWRecordService.isRecordingPaused) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                if (DeviceConnector.getInstance().isConnected(i)) {
                    setMikeOpen(on, i);
                }
            }
        } else {
            setMikeOpen(on, SWRecordService.retryCount);
        }
    }

    /**
     * Same paused and retryCount channel choice as applyMikeOpenAll.
     */
    public static void applyHeadsetOpenAll(boolean on) {
        if (SWRecordService.isRecordingPaused) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                if (DeviceConnector.getInstance().isConnected(i)) {
                    setHeadsetOpen(on, i);
                }
            }
        } else {
            setHeadsetOpen(on, SWRecordService.retryCount);
        }
    }

    /**
     * Like setMikeOpen, the status bitmap sent afterwards depends on both in-memory flags for the
     * channel.
     */
    public static void setHeadsetOpen(boolean open, int channel) {
        headsetOpen[channel] = open;
        SharedPrefsUtils.setBoolean("key_headset_open" + channelKeys[channel], open);
        updateBitmapState(channel);
    }

    /**
     * Returns false when nothing has been saved for this device.
     */
    public static boolean isHeadsetOpen(int channel) {
        headsetOpen[channel] = SharedPrefsUtils.getBoolean("key_headset_open" + channelKeys[channel], false);
        return headsetOpen[channel];
    }

    /**
     * Combines the two in-memory flags into one of four bitmaps: headset and mike open gives
     * BOTH_ACTIVE, headset only HEADSET_ACTIVE, mike only MIKE_ACTIVE, and neither BOTH_INACTIVE.
     * Preferences are not read here.
     */
    private static void updateBitmapState(int channel) {
        if (headsetOpen[channel]) {
            if (mikeOpen[channel]) {
                DeviceConnector.getInstance().setStatusBitmap(StatusBitmap.BITMAP_BOTH_ACTIVE, channel);
            } else {
                DeviceConnector.getInstance().setStatusBitmap(StatusBitmap.BITMAP_HEADSET_ACTIVE, channel);
            }
        } else if (mikeOpen[channel]) {
            DeviceConnector.getInstance().setStatusBitmap(StatusBitmap.BITMAP_MIKE_ACTIVE, channel);
        } else {
            DeviceConnector.getInstance().setStatusBitmap(StatusBitmap.BITMAP_BOTH_INACTIVE, channel);
        }
    }

    /**
     * Reads the 4K flag with a default of false.
     */
    public static boolean is4kEnabled() {
        fourKEnabled = SharedPrefsUtils.getBoolean("key_4k", false);
        return fourKEnabled;
    }

    /**
     * Reads the preference directly without keeping a mirror field.
     */
    public static boolean isSpeedPreview() {
        return SharedPrefsUtils.getBoolean("key_speed_preview", false);
    }

    public static void setSpeedPreview(boolean enabled) {
        SharedPrefsUtils.setBoolean("key_speed_preview", enabled);
    }

    /**
     * Returns false when nothing is stored, replacing the field's initial value.
     */
    public static boolean isGridsOn() {
        gridsOn = SharedPrefsUtils.getBoolean("key_grids", false);
        return gridsOn;
    }

    public static void setGridsOn(boolean enabled) {
        gridsOn = enabled;
        SharedPrefsUtils.setBoolean("key_grids", gridsOn);
    }

    public static boolean isRecordCall() {
        recordCall = SharedPrefsUtils.getBoolean("key_record_call", false);
        return recordCall;
    }

    public static void setRecordCall(boolean enabled) {
        recordCall = enabled;
        SharedPrefsUtils.setBoolean("key_record_call", recordCall);
    }

    /**
     * Unlike the other ...All methods, this ignores the pause flag and changes only channels that
     * are connected and whose device id has been loaded, so no "null" keys are written.
     */
    public static void applyUpAndDownAll(int value) {
        for (int ch = 0; ch < CHANNEL_COUNT; ch++) {
            if (DeviceConnector.getInstance().isConnected(ch) && channelKeys[ch] != null) {
                setUpAndDown(value, ch);
            }
        }
    }

    /**
     * The shared value must be saved before setSoundEffect runs, because setSoundEffect rereads it
     * through getUpAndDown and sends it together with the channel's stored voice type.
     */
    public static void setUpAndDown(int value, int channel) {
        upAndDown = value;
        SharedPrefsUtils.set("key_up_and_down", upAndDown);
        setSoundEffect(getSoundEffect(channel), channel);
    }

    public static int getUpAndDown() {
        upAndDown = SharedPrefsUtils.getInt("key_up_and_down", 0);
        return upAndDown;
    }

    /**
     * Returns 30 when nothing is stored.
     */
    public static int getPreviewFrameRate() {
        return SharedPrefsUtils.getInt("key_camera_preview_frame_rate", 30);
    }

    public static void setPreviewFrameRate(int frameRate) {
        SharedPrefsUtils.set("key_camera_preview_frame_rate", frameRate);
    }

    /**
     * Sends to both channels without a connection check unless recording is paused.
     */
    public static void applyDoubleClickAll(int action) {
        if (SWRecordService.isRecordingPaused) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                if (DeviceConnector.getInstance().isConnected(i)) {
                    setDoubleClick(action, i);
                }
            }
        } else {
            setDoubleClick(action, 0);
            setDoubleClick(action, 1);
        }
    }

    /**
     * Action 1 maps to PLAYPAUSE_EVENT and any other value to PRESS_EVENT; the raw action is
     * saved, and that one value is shared by both channels.
     */
    public static void setDoubleClick(int action, int channel) {
        doubleClickAction = action;
        ButtonEvent event = (action == 1) ? ButtonEvent.PLAYPAUSE_EVENT : ButtonEvent.PRESS_EVENT;
        DeviceConnector.getInstance().setButtonEvent(event, channel);
        SharedPrefsUtils.set("key_double_click", doubleClickAction);
    }

    /**
     * Returns 1, which maps to PLAYPAUSE_EVENT, when nothing is stored.
     */
    public static int getDoubleClick() {
        doubleClickAction = SharedPrefsUtils.getInt("key_double_click", 1);
        return doubleClickAction;
    }

    /**
     * The stored int goes through AudioType.fromValue, and 0 is used when nothing is stored.
     */
    public static VideoConfig.AudioType getAudioFormat() {
        audioFormat = VideoConfig.AudioType.fromValue(SharedPrefsUtils.getInt("key_audio_format", 0));
        return audioFormat;
    }

    /**
     * getValue of the stored format indexes audioFormatLabels, so it must be within 0..2.
     */
    public static int getAudioFormatLabel() {
        return audioFormatLabels[getAudioFormat().getValue()];
    }

    public static void setAudioFormat(VideoConfig.AudioType format) {
        audioFormat = format;
        SharedPrefsUtils.set("key_audio_format", audioFormat.getValue());
    }

    /**
     * Sends to both channels without a connection check unless recording is paused.
     */
    public static void applyDevocalAll(boolean enabled) {
        if (SWRecordService.isRecordingPaused) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                if (DeviceConnector.getInstance().isConnected(i)) {
                    setDevocal(enabled, i);
                }
            }
        } else {
            setDevocal(enabled, 0);
            setDevocal(enabled, 1);
        }
    }

    /**
     * The scene mode is chosen from the flag: true sends NORMAL_CLOSE and false sends NORMAL_OPEN.
     * The flag is saved as one shared preference.
     */
    public static void setDevocal(boolean enabled, int channel) {
        devocalOn = enabled;
        SceneMode mode = SceneMode.NORMAL_CLOSE;
        if (!enabled) {
            mode = SceneMode.NORMAL_OPEN;
        }
        DeviceConnector.getInstance().setSceneMode(mode, channel);
        SharedPrefsUtils.setBoolean("key_devocal", devocalOn);
    }

    public static boolean isDevocal() {
        devocalOn = SharedPrefsUtils.getBoolean("key_devocal", false);
        return devocalOn;
    }

    /**
     * Outside the paused state only the channel at SWRecordService.retryCount is changed.
     */
    public static void applySoundEffectAll(int effect) {
        if (SWRecordService.isRecordingPaused) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                if (DeviceConnector.getInstance().isConnected(i)) {
                    setSoundEffect(effect, i);
                }
            }
        } else {
            setSoundEffect(effect, SWRecordService.retryCount);
        }
    }

    /**
     * The pitch sent along with the voice type is reread from preferences on every call, so a
     * change made through setUpAndDown takes effect here.
     */
    public static void setSoundEffect(int effect, int channel) {
        soundEffects[channel] = effect;
        DeviceConnector.getInstance().setVoiceType(VoiceType.fromValue(effect), getUpAndDown(), channel);
        SharedPrefsUtils.set("key_sound_effect" + channelKeys[channel], soundEffects[channel]);
    }

    /**
     * Returns the value of VoiceType.DEFAULT when nothing is stored for this device.
     */
    public static int getSoundEffect(int channel) {
        soundEffects[channel] = SharedPrefsUtils.getInt("key_sound_effect" + channelKeys[channel], VoiceType.DEFAULT.getValue());
        return soundEffects[channel];
    }

    /**
     * Outside the paused state only the channel at SWRecordService.retryCount is changed.
     */
    public static void applyMicEqAll(int eqMode, int[] values) {
        if (SWRecordService.isRecordingPaused) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                if (DeviceConnector.getInstance().isConnected(i)) {
                    setMicEq(eqMode, values, i);
                }
            }
        } else {
            setMicEq(eqMode, values, SWRecordService.retryCount);
        }
    }

    /**
     * The mode is saved before the length check, so an array shorter than 6 still records the mode
     * but sends nothing and saves no custom bands. Mode 0 saves the array as the custom preset
     * that getMicEqBands later returns. Elements past index 5 are ignored.
     */
    public static void setMicEq(int eqMode, int[] values, int channel) {
        micEqModes[channel] = eqMode;
        SharedPrefsUtils.set("key_mic_eq" + channelKeys[channel], micEqModes[channel]);
        if (values.length < 6) return;
        if (eqMode == 0) {
            SharedPrefsUtils.saveIntArray("key_mic_eq_custom" + channelKeys[channel], values);
        }
        DeviceConnector.getInstance().setMicEq(EqBand.BAND_MASTER_G, values[0], channel);
        DeviceConnector.getInstance().setMicEq(EqBand.BAND1_G, values[1], channel);
        DeviceConnector.getInstance().setMicEq(EqBand.BAND2_G, values[2], channel);
        DeviceConnector.getInstance().setMicEq(EqBand.BAND3_G, values[3], channel);
        DeviceConnector.getInstance().setMicEq(EqBand.BAND4_G, values[4], channel);
        DeviceConnector.getInstance().setMicEq(EqBand.BAND5_G, values[5], channel);
    }

    /**
     * Returns 1, the flat preset, when nothing is stored.
     */
    public static int getMicEq(int channel) {
        micEqModes[channel] = SharedPrefsUtils.getInt("key_mic_eq" + channelKeys[channel], 1);
        return micEqModes[channel];
    }

    /**
     * Same channel choice as applyMicEqAll.
     */
    public static void applyHeadsetEqAll(int eqMode, int[] values) {
        if (SWRecordService.isRecordingPaused) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                if (DeviceConnector.getInstance().isConnected(i)) {
                    setHeadsetEq(eqMode, values, i);
                }
            }
        } else {
            setHeadsetEq(eqMode, values, SWRecordService.retryCount);
        }
    }

    /**
     * Same ordering as setMicEq: the mode is saved first, the length check follows, and mode 0
     * saves the custom headset bands.
     */
    public static void setHeadsetEq(int eqMode, int[] values, int channel) {
        headsetEqModes[channel] = eqMode;
        SharedPrefsUtils.set("key_headset_eq" + channelKeys[channel], headsetEqModes[channel]);
        if (values.length < 6) return;
        if (eqMode == 0) {
            SharedPrefsUtils.saveIntArray("key_headset_eq_custom" + channelKeys[channel], values);
        }
        DeviceConnector.getInstance().setHeadsetEq(EqBand.BAND_MASTER_G, values[0], channel);
        DeviceConnector.getInstance().setHeadsetEq(EqBand.BAND1_G, values[1], channel);
        DeviceConnector.getInstance().setHeadsetEq(EqBand.BAND2_G, values[2], channel);
        DeviceConnector.getInstance().setHeadsetEq(EqBand.BAND3_G, values[3], channel);
        DeviceConnector.getInstance().setHeadsetEq(EqBand.BAND4_G, values[4], channel);
        DeviceConnector.getInstance().setHeadsetEq(EqBand.BAND5_G, values[5], channel);
    }

    /**
     * Returns 1, the flat preset, when nothing is stored.
     */
    public static int getHeadsetEq(int channel) {
        headsetEqModes[channel] = SharedPrefsUtils.getInt("key_headset_eq" + channelKeys[channel], 1);
        return headsetEqModes[channel];
    }

    /**
     * A value of 1 gives medium quality, 2 gives low, and anything else, 0 included, gives high.
     * The raw value is saved and applies to the AudioRecorder rather than to a channel.
     */
    public static void setMicBitrate(int bitrate) {
        micBitrate = bitrate;
        if (micBitrate == 1) {
            AudioRecorder.getInstance().setQuality(BitRate.MEDIUM_BITRATE);
        } else if (micBitrate == 2) {
            AudioRecorder.getInstance().setQuality(BitRate.LOW_BITRATE);
        } else {
            AudioRecorder.getInstance().setQuality(BitRate.HIGH_BITRATE);
        }
        SharedPrefsUtils.set("key_mic_bitrate", bitrate);
    }

    /**
     * A stored preference is always returned when present; the model check only picks the
     * fallback, 2 or 0, which setMicBitrate maps to low or high.
     */
    public static int getMicBitrate() {
        // The listed device models default to the low mic bitrate
        if ("SM-G9700, SM-G970N, SM-G9700, SM-G9708, SM-G970U, SM-G970U1, SM-G970W, SM-N9750, SM-N975C, SM-N975U, SM-N975U1, SM-N975W, SM-N975F, SM-N976B, SM-N976N, SM-N9760, SM-N976Q, SM-N976V, SM-N976U, SC-02K, SCV38, SM-G960F, SM-G960N, SM-G9600, SM-G9608, SM-G960W, SM-G960U, SM-G960U1,, SC-03K, SCV39, SM-G965F, SM-G965N, SM-G9650, SM-G965W, SM-G965U, SM-G965U1,, SC-03L, SCV41, SM-G973F, SM-G973N, SM-G9730, SM-G9738, SM-G973C, SM-G973U, SM-G973U1, SM-G973W, SM-G977B, SM-G977N, SM-G977P, SM-G977T, SM-G977U, SC-04L, SCV42, SM-G975F, SM-G975N, SM-G9750, SM-G9758, G975U, G975U1, G975W, SC-05L".contains(Build.MODEL)) {
            micBitrate = SharedPrefsUtils.getInt("key_mic_bitrate", 2);
        } else {
            micBitrate = SharedPrefsUtils.getInt("key_mic_bitrate", 0);
        }
        return micBitrate;
    }

    /**
     * Must run before any per-channel getter or setter for this channel, because they all build
     * keys from channelKeys.
     */
    public static void loadChannelKey(int channel) {
        channelKeys[channel] = DeviceConnector.getInstance().getDeviceId(channel);
    }

    /**
     * Synchronized on the class, so two channels cannot be initialized at the same moment. The
     * order matters: the device id is loaded first, then every preference is read into the
     * mirrors, and only then are the values pushed to the device.
     */
    public synchronized static void initChannel(int channel) {
        loadChannelKey(channel);
        DeviceConnector.getInstance().setChannelSwitch(Switch.CLOSE, channel);
        lightState = getLightState();
        beepEnabled = isBeepEnabled();
        // Indices 1 to 3 select monitor volume, reverb level and noise suppression, as in
        // applyAudioParam.
        monitorVolumes[channel] = getAudioParam(1, channel);
        reverbLevels[channel] = getAudioParam(2, channel);
        noiseSuppressionLevels[channel] = getAudioParam(3, channel);
        soundEffects[channel] = getSoundEffect(channel);
        micEqModes[channel] = getMicEq(channel);
        headsetEqModes[channel] = getHeadsetEq(channel);
        autoCheck = isAutoCheck();
        devocalOn = isDevocal();
        mixOn = isMixOn();
        doubleClickAction = getDoubleClick();
        mikeOpen[channel] = isMikeOpen(channel);
        headsetOpen[channel] = isHeadsetOpen(channel);
        upAndDown = getUpAndDown();
        monitorSwitches[channel] = isMonitorSwitch(channel);
        // Sends the switch to the device and writes the same value back to its preference.
        setMonitorSwitch(monitorSwitches[channel], channel);
        DeviceConnector pavo = DeviceConnector.getInstance();
        pavo.setMonitorVolume(monitorVolumes[channel], channel);
        // Reverb is stored as a level, so it is converted here before sending; for example, a
        // stored 2 is sent as 60.
        pavo.setReverb(reverbLevelToPercent(reverbLevels[channel]), channel);
        pavo.setNoiseSuppression(Level.fromValue(noiseSuppressionLevels[channel]), channel);
        // The sample rate is always 48 kHz and has no preference.
        pavo.setSampleRate(SampleRate.SAMPLE_RATE_48K, channel);
        pavo.setVoiceType(VoiceType.fromValue(soundEffects[channel]), upAndDown, channel);
        // Reapplies the stored EQ mode with its bands; for mode 0, setMicEq saves the custom bands
        // read from preferences back to the same key.
        setMicEq(getMicEq(channel), getMicEqBands(getMicEq(channel), channel), channel);
        setHeadsetEq(getHeadsetEq(channel), getHeadsetEqBands(getHeadsetEq(channel), channel), channel);
        // Also rewrites the shared light-state preference.
        setLightState(lightState, channel);
        // setBeepAll takes no channel, so the beep state goes to the connector as a whole rather
        // than to this channel only.
        pavo.setBeepAll(beepEnabled ? Switch.OPEN : Switch.CLOSE);
        pavo.setAutoCheck(autoCheck ? Switch.OPEN : Switch.CLOSE, channel);
        pavo.setMix(mixOn ? Switch.OPEN : Switch.CLOSE, channel);
        pavo.setButtonEvent((doubleClickAction == 1) ? ButtonEvent.PLAYPAUSE_EVENT : ButtonEvent.PRESS_EVENT, channel);
        // Applies the stored or model-based mic bitrate to the AudioRecorder each time a channel
        // is initialized.
        setMicBitrate(getMicBitrate());
        setDevocal(devocalOn, channel);
        // Runs after mikeOpen and headsetOpen have been loaded above, so the bitmap reflects the
        // stored flags.
        updateBitmapState(channel);
    }

    public static void setBeautyLevel(int level) {
        // Only saves the level; no device or camera command is sent.
        beautyLevel = level;
        SharedPrefsUtils.set("key_beauty_level", beautyLevel);
    }

    public static int getBeautyLevel() {
        // Returns 1 when nothing is stored.
        beautyLevel = SharedPrefsUtils.getInt("key_beauty_level", 1);
        return beautyLevel;
    }

    /**
     * Saves the enum's numeric value, which getVideoBitrate maps back through
     * BitRateMode.fromValue.
     */
    public static void setVideoBitrate(BitRateMode mode) {
        videoBitrate = mode;
        SharedPrefsUtils.set("key_video_bitrate", videoBitrate.value);
    }

    /**
     * The default of 1 gives BITRATE_MEDIUM, even though the field starts as BITRATE_HIGH.
     */
    public static BitRateMode getVideoBitrate() {
        videoBitrate = BitRateMode.fromValue(SharedPrefsUtils.getInt("key_video_bitrate", 1));
        return videoBitrate;
    }

    /**
     * In HIGH mode a per-resolution override preference is read with a fixed default, while MEDIUM
     * and LOW return constants; for example, 720P in MEDIUM gives 9000000. Each comparison rereads
     * the mode preference, and any unlisted resolution keeps 100000000.
     */
    public static int getBitrateForResolution(VideoConfig.ResolutionType resolution) {
        int bitrate = 100000000;
        switch (resolution) {
            case RESOLUTION_4K:
                if (getVideoBitrate() == BitRateMode.BITRATE_HIGH) {
                    bitrate = SharedPrefsUtils.getInt("key_video_bitrate_4k", 120000000);
                } else if (getVideoBitrate() == BitRateMode.BITRATE_MEDIUM) {
                    bitrate = 38000000;
                } else {
                    bitrate = 13000000;
                }
                break;
            case RESOLUTION_1080P:
                if (getVideoBitrate() == BitRateMode.BITRATE_HIGH) {
                    bitrate = SharedPrefsUtils.getInt("key_video_bitrate_1080p", 100000000);
                } else if (getVideoBitrate() == BitRateMode.BITRATE_MEDIUM) {
                    bitrate = 15000000;
                } else {
                    bitrate = 10000000;
                }
                break;
            case RESOLUTION_720P:
                if (getVideoBitrate() == BitRateMode.BITRATE_HIGH) {
                    bitrate = SharedPrefsUtils.getInt("key_video_bitrate_720p", 100000000);
                } else if (getVideoBitrate() == BitRateMode.BITRATE_MEDIUM) {
                    bitrate = 9000000;
                } else {
                    bitrate = 3000000;
                }
                break;
            case RESOLUTION_540P:
                if (getVideoBitrate() == BitRateMode.BITRATE_HIGH) {
                    bitrate = SharedPrefsUtils.getInt("key_video_bitrate_540p", 25000000);
                } else if (getVideoBitrate() == BitRateMode.BITRATE_MEDIUM) {
                    bitrate = 3750000;
                } else {
                    bitrate = 1250000;
                }
                break;
        }
        return bitrate;
    }

    /**
     * Keeps volume and reverb percent within 0..100; for example, -5 becomes 0, 150 becomes 100
     * and 42 is unchanged.
     */
    private static int clampPercent(int value) {
        if (value > 100) return 100;
        if (value < 0) return 0;
        return value;
    }

    /**
     * The numeric value is what gets saved to preferences, and fromValue maps it back.
     */
    public enum BitRateMode {
        BITRATE_HIGH(0),
        BITRATE_MEDIUM(1),
        BITRATE_LOW(2);

        /**
         * Read directly by setVideoBitrate, which the enclosing class can do because this enum is
         * nested in it.
         */
        private int value;

        BitRateMode(int value) {
            this.value = value;
        }

        /**
         * Unknown values fall back to BITRATE_HIGH; for example, 7 gives BITRATE_HIGH.
         */
        public static BitRateMode fromValue(int value) {
            switch (value) {
                case 0:
                    return BITRATE_HIGH;
                case 1:
                    return BITRATE_MEDIUM;
                case 2:
                    return BITRATE_LOW;
                default:
                    return BITRATE_HIGH;
            }
        }
    }
}

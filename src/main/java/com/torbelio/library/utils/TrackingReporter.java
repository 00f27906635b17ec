/*
 * Sends usage analytics through MobclickAgent. init configures the SDK, onPause and onResume pass
 * lifecycle calls through, and the report and track methods turn recording settings or user
 * actions into named events. The report methods read state from AppSettings, VideoConfig,
 * Camera2Settings, SystemUtils and DeviceConnector at the moment of the call. They map enums and
 * ints to short labels and hand the strings to private builders that fill a HashMap. Every event
 * leaves through sendEvent, sendEventMap or sendSimpleEvent, which differ only in whether a single
 * value, an attribute map or nothing is attached.
 */
package com.torbelio.library.utils;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.torbelio.cameraview.Camera2Settings;
import com.torbelio.record.RecordConfig;
import com.torbelio.voice.mobile.base.AbsRecordActivity;
import com.solvifen.alaya.util.SystemUtils;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class TrackingReporter {

    /**
     * The guard compares two different fixed literals, so equals is false and the method always
     * goes on; the same guard opens every method here that calls MobclickAgent.
     */
    public static void init(Application application) {
        if ("QA".equals("Market")) {
            return;
        }
        UMConfigure.init(application, UMConfigure.DEVICE_TYPE_PHONE, "");
        // Turns off the SDK's own recording of uncaught exceptions, so crashes do not become
        // analytics events.
        MobclickAgent.setCatchUncaughtExceptions(false);
        //手动模式进行采集
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL);
        UMConfigure.setProcessEvent(true);//支持多进程打点
        UMConfigure.setLogEnabled(false);//关闭日志
    }

    /**
     * Plain pass-throughs for the Activity lifecycle; calling onResume and onPause in pairs from
     * the same screen lets the agent time each visit.
     */
    public static void onPause(Context context) {
        if ("QA".equals("Market")) {
            return;
        }
        MobclickAgent.onPause(context);
    }

    public static void onResume(Context context) {
        if ("QA".equals("Market")) {
            return;
        }
        MobclickAgent.onResume(context);
    }

    //record
    public static void reportVideoRecordStart(Context context) {
        String lens, lockFocus, aspectRatio, resolution, frameRate, videoRate, musicMix,
                musicMixValue, eliminateOriginal, bgmPlay;
        // isTws later decides whether the _1 values go into the map, but all _1 values below are
        // read either way.
        boolean isTws = DeviceConnector.getInstance().isConnected(1) ? true : false;
        // Locale.getCountry returns an empty string for a locale with no country, so region can be
        // empty.
        String region = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();
        // The start time uses a fixed UTC+8 zone, not the device zone, e.g. 23:30 in a UTC+0 zone
        // is logged as 07:30 the next day. A new formatter is built on each call, so no
        // SimpleDateFormat is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String startTime = formatter.format(new Date());
        // useBackCamera is a static flag read at call time; lockFocus is sent as 是 or 否, while the
        // other switches below use open or close.
        lens = AbsRecordActivity.useBackCamera ? "back" : "front";
        lockFocus = Camera2Settings.getInstance(context).isFocusLocked() ? "是" : "否";
        // Only the listed values get their own label: any other frame ratio is sent as 16:9, any
        // other resolution as 4k and any other bitrate as high, so a newly added setting value
        // falls into that last label.
        aspectRatio = VideoConfig.getFrameRatio() == VideoConfig.FrameRatio.FRAME_1_1 ? "1:1" :
                (VideoConfig.getFrameRatio() == VideoConfig.FrameRatio.FRAME_4_3 ? "4:3" : "16:9");
        resolution = AppSettings.getResolution() == VideoConfig.ResolutionType.RESOLUTION_720P.getValue() ? "720P" :
                (AppSettings.getResolution() == VideoConfig.ResolutionType.RESOLUTION_1080P.getValue() ? "1080P" : "4k");
        frameRate = String.valueOf(AppSettings.getPreviewFrameRate());
        videoRate = (AppSettings.getVideoBitrate() == AppSettings.BitRateMode.BITRATE_LOW ? "low" :
                (AppSettings.getVideoBitrate() == AppSettings.BitRateMode.BITRATE_MEDIUM ? "medium" : "high"));
        musicMix = AppSettings.isMixOn() ? "open" : "close";
        // Integer percent of the current volume over the maximum from SystemUtils, rounded down,
        // e.g. 7 of 15 gives 700 / 15 = 46.
        musicMixValue = "" + (SystemUtils.getCurrentVolume() * 100 / SystemUtils.getMaxVolume());
        eliminateOriginal = AppSettings.isDevocal() ? "open" : "close";
        // Each audio value is read twice, with a second argument of 0 for the _0 keys and 1 for
        // the _1 keys; voiceEffectName and eqPresetName turn the effect and EQ ints into names.
        String monitorValue0 = "" + AppSettings.getAudioParam(1, 0);
        String denoiseValue0 = "" + AppSettings.getAudioParam(3, 0);
        String reverbValue0 = "" + AppSettings.getAudioParam(2, 0);
        String voiceChanger0 = voiceEffectName(AppSettings.getSoundEffect(0));
        String mikeEq0 = eqPresetName(AppSettings.getMicEq(0));
        String earphoneEq0 = eqPresetName(AppSettings.getHeadsetEq(0));
        String monitorValue1 = "" + AppSettings.getAudioParam(1, 1);
        String denoiseValue1 = "" + AppSettings.getAudioParam(3, 1);
        String reverbValue1 = "" + AppSettings.getAudioParam(2, 1);
        String voiceChanger1 = voiceEffectName(AppSettings.getSoundEffect(1));
        String mikeEq1 = eqPresetName(AppSettings.getMicEq(1));
        String earphoneEq1 = eqPresetName(AppSettings.getHeadsetEq(1));
        // Music activity comes from the AudioManager of RecordConfig's context, not the context
        // argument, and is true whenever any app is playing music.
        bgmPlay = ((AudioManager) RecordConfig.getContext().getSystemService(Context.AUDIO_SERVICE)).isMusicActive() ? "open" : "close";
        // The file format is the fixed string mp4. Every argument is a String, so a swapped pair
        // would still compile; the order must match sendVideoMikeEvent's parameter list exactly.
        sendVideoMikeEvent(context, isTws, region, language, startTime, lens, lockFocus,
                aspectRatio, resolution, frameRate, videoRate, musicMix, musicMixValue, eliminateOriginal,
                monitorValue0, denoiseValue0, reverbValue0, voiceChanger0, mikeEq0, earphoneEq0,
                monitorValue1, denoiseValue1, reverbValue1, voiceChanger1, mikeEq1, earphoneEq1,
                "mp4", bgmPlay);
    }

    /**
     * recordDuration is passed through unchanged as the duration value. The end event carries no
     * region, time, camera or format fields, only the mix and per-device audio values as they
     * stand when recording ends.
     */
    public static void reportVideoRecordEnd(Context context, String recordDuration) {
        String musicMix, musicMixValue, eliminateOriginal;
        boolean isTws = DeviceConnector.getInstance().isConnected(1) ? true : false;
        musicMix = AppSettings.isMixOn() ? "open" : "close";
        musicMixValue = "" + (SystemUtils.getCurrentVolume() * 100 / SystemUtils.getMaxVolume());
        eliminateOriginal = AppSettings.isDevocal() ? "open" : "close";
        String monitorValue0 = "" + AppSettings.getAudioParam(1, 0);
        String denoiseValue0 = "" + AppSettings.getAudioParam(3, 0);
        String reverbValue0 = "" + AppSettings.getAudioParam(2, 0);
        String voiceChanger0 = voiceEffectName(AppSettings.getSoundEffect(0));
        String mikeEq0 = eqPresetName(AppSettings.getMicEq(0));
        String earphoneEq0 = eqPresetName(AppSettings.getHeadsetEq(0));
        String monitorValue1 = "" + AppSettings.getAudioParam(1, 1);
        String denoiseValue1 = "" + AppSettings.getAudioParam(3, 1);
        String reverbValue1 = "" + AppSettings.getAudioParam(2, 1);
        String voiceChanger1 = voiceEffectName(AppSettings.getSoundEffect(1));
        String mikeEq1 = eqPresetName(AppSettings.getMicEq(1));
        String earphoneEq1 = eqPresetName(AppSettings.getHeadsetEq(1));
        sendVideoMikeEndEvent(context, isTws, recordDuration, musicMix, musicMixValue, eliminateOriginal,
                monitorValue0, denoiseValue0, reverbValue0, voiceChanger0, mikeEq0, earphoneEq0,
                monitorValue1, denoiseValue1, reverbValue1, voiceChanger1, mikeEq1, earphoneEq1);
    }

    public static void reportAudioRecordStart(Context context) {
        String audioRecordMode, musicMix, musicMixValue, eliminateOriginal, bgmPlay;
        boolean isTws = DeviceConnector.getInstance().isConnected(1) ? true : false;
        String region = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();
        // Unlike the video start time, date and time here are joined by an underscore, so the
        // startTime key receives both patterns; the zone is again fixed at UTC+8.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String startTime = formatter.format(new Date());
        musicMix = AppSettings.isMixOn() ? "open" : "close";
        musicMixValue = "" + (SystemUtils.getCurrentVolume() * 100 / SystemUtils.getMaxVolume());
        eliminateOriginal = AppSettings.isDevocal() ? "open" : "close";
        String monitorValue0 = "" + AppSettings.getAudioParam(1, 0);
        String denoiseValue0 = "" + AppSettings.getAudioParam(3, 0);
        String reverbValue0 = "" + AppSettings.getAudioParam(2, 0);
        String voiceChanger0 = voiceEffectName(AppSettings.getSoundEffect(0));
        String mikeEq0 = eqPresetName(AppSettings.getMicEq(0));
        String earphoneEq0 = eqPresetName(AppSettings.getHeadsetEq(0));
        String monitorValue1 = "" + AppSettings.getAudioParam(1, 1);
        String denoiseValue1 = "" + AppSettings.getAudioParam(3, 1);
        String reverbValue1 = "" + AppSettings.getAudioParam(2, 1);
        String voiceChanger1 = voiceEffectName(AppSettings.getSoundEffect(1));
        String mikeEq1 = eqPresetName(AppSettings.getMicEq(1));
        String earphoneEq1 = eqPresetName(AppSettings.getHeadsetEq(1));
        // AAC and WAV get their own labels; any other audio format is reported as mp3.
        audioRecordMode = AppSettings.getAudioFormat() == VideoConfig.AudioType.TYPE_AAC ? "aac" : (AppSettings.getAudioFormat() == VideoConfig.AudioType.TYPE_WAV ? "wav" : "mp3");
        bgmPlay = ((AudioManager) RecordConfig.getContext().getSystemService(Context.AUDIO_SERVICE)).isMusicActive() ? "open" : "close";
        sendAudioEvent(context, isTws, region, language, startTime, musicMix, musicMixValue, eliminateOriginal,
                monitorValue0, denoiseValue0, reverbValue0, voiceChanger0, mikeEq0, earphoneEq0,
                monitorValue1, denoiseValue1, reverbValue1, voiceChanger1, mikeEq1, earphoneEq1,
                audioRecordMode, bgmPlay);
    }

    /**
     * Reads the same values as reportVideoRecordEnd but sends them as the audio end event.
     */
    public static void reportAudioRecordEnd(Context context, String recordDuration) {
        String musicMix, musicMixValue, eliminateOriginal;
        boolean isTws = DeviceConnector.getInstance().isConnected(1) ? true : false;
        musicMix = AppSettings.isMixOn() ? "open" : "close";
        musicMixValue = "" + (SystemUtils.getCurrentVolume() * 100 / SystemUtils.getMaxVolume());
        eliminateOriginal = AppSettings.isDevocal() ? "open" : "close";
        String monitorValue0 = "" + AppSettings.getAudioParam(1, 0);
        String denoiseValue0 = "" + AppSettings.getAudioParam(3, 0);
        String reverbValue0 = "" + AppSettings.getAudioParam(2, 0);
        String voiceChanger0 = voiceEffectName(AppSettings.getSoundEffect(0));
        String mikeEq0 = eqPresetName(AppSettings.getMicEq(0));
        String earphoneEq0 = eqPresetName(AppSettings.getHeadsetEq(0));
        String monitorValue1 = "" + AppSettings.getAudioParam(1, 1);
        String denoiseValue1 = "" + AppSettings.getAudioParam(3, 1);
        String reverbValue1 = "" + AppSettings.getAudioParam(2, 1);
        String voiceChanger1 = voiceEffectName(AppSettings.getSoundEffect(1));
        String mikeEq1 = eqPresetName(AppSettings.getMicEq(1));
        String earphoneEq1 = eqPresetName(AppSettings.getHeadsetEq(1));
        sendAudioEndEvent(context, isTws, recordDuration, musicMix, musicMixValue, eliminateOriginal,
                monitorValue0, denoiseValue0, reverbValue0, voiceChanger0, mikeEq0, earphoneEq0,
                monitorValue1, denoiseValue1, reverbValue1, voiceChanger1, mikeEq1, earphoneEq1);
    }

    //device
    public static void reportMicModel(Context context){
        // Each of the four mic switches is sent as open or close. The TWS event carries both
        // devices' values; the single event carries only the index 0 values, and the index 1 reads
        // go unused.
        String wowMicOpen0, externalMicOpen0 ;
        String wowMicOpen1, externalMicOpen1;
        boolean isTws = DeviceConnector.getInstance().isConnected(1) ? true : false;
        if(AppSettings.isMikeOpen(0)){
            wowMicOpen0 = "open";
        }else{
            wowMicOpen0 = "close" ;
        }

        if(AppSettings.isHeadsetOpen(0)){
            externalMicOpen0 = "open";
        }else{
            externalMicOpen0 = "close" ;
        }

        if(AppSettings.isMikeOpen(1)){
            wowMicOpen1 = "open";
        }else{
            wowMicOpen1 = "close" ;
        }

        if(AppSettings.isHeadsetOpen(1)){
            externalMicOpen1 = "open";
        }else{
            externalMicOpen1 = "close" ;
        }

        if(isTws){
            sendTwsMicModel(context, wowMicOpen0, externalMicOpen0, wowMicOpen1, externalMicOpen1);
        }else {
            sendSingleMicModel(context, wowMicOpen0, externalMicOpen0);
        }
    }

    //视频录制
    private static void sendVideoMikeEvent(Context context, boolean isTws, String region, String language, String startTime,
                                           String lens, String lockFocus, String aspectRatio, String resolution,
                                           String frameRate, String videoRate, String musicMix, String musicMixValue, String eliminateOriginal,
                                           String monitorValue0, String denoiseValue0, String reverbValue0, String voiceChanger0, String mikeEq0, String earphoneEq0,
                                           String monitorValue1, String denoiseValue1, String reverbValue1, String voiceChanger1, String mikeEq1, String earphoneEq1,
                                           String videoRecordFormat, String musicPlay){
        // Each call fills a fresh map, so nothing carries over between events. The _0 keys are
        // always present and the _1 keys only when isTws is true, giving 20 attributes or 26.
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("region", region);
        map.put("language", language);
        map.put("startTime", startTime);
        map.put("lens", lens);
        map.put("lock_focus", lockFocus);
        map.put("aspect_ratio", aspectRatio);
        map.put("resolution", resolution);
        map.put("frame_rate", frameRate);
        map.put("video_rate", videoRate);
        map.put("music_mix", musicMix);
        map.put("music_mix_value", musicMixValue);
        map.put("eliminate_original", eliminateOriginal);
        map.put("monitor_value_0", monitorValue0);
        map.put("denoise_value_0", denoiseValue0);
        map.put("reverb_value_0", reverbValue0);
        map.put("voice_changer_0", voiceChanger0);
        map.put("mike_eq_0", mikeEq0);
        map.put("earphone_eq_0", earphoneEq0);
        if(isTws) {
            map.put("monitor_value_1", monitorValue1);
            map.put("denoise_value_1", denoiseValue1);
            map.put("reverb_value_1", reverbValue1);
            map.put("voice_changer_1", voiceChanger1);
            map.put("mike_eq_1", mikeEq1);
            map.put("earphone_eq_1", earphoneEq1);
        }
        map.put("video_file_format", videoRecordFormat);
        map.put("bgm_play", musicPlay);
        sendEventMap(context, "event_record_video_mike", map);
    }

    private static void sendVideoMikeEndEvent(Context context, boolean isTws, String recordDuration, String musicMix, String musicMixValue, String eliminateOriginal,
                                              String monitorValue0, String denoiseValue0, String reverbValue0, String voiceChanger0, String mikeEq0, String earphoneEq0,
                                              String monitorValue1, String denoiseValue1, String reverbValue1, String voiceChanger1, String mikeEq1, String earphoneEq1) {
        // Ten attributes, or sixteen when isTws is true; duration is whatever string the caller
        // passed.
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("duration", recordDuration);
        map.put("music_mix", musicMix);
        map.put("music_mix_value", musicMixValue);
        map.put("eliminate_original", eliminateOriginal);
        map.put("monitor_value_0", monitorValue0);
        map.put("denoise_value_0", denoiseValue0);
        map.put("reverb_value_0", reverbValue0);
        map.put("voice_changer_0", voiceChanger0);
        map.put("mike_eq_0", mikeEq0);
        map.put("earphone_eq_0", earphoneEq0);
        if(isTws) {
            map.put("monitor_value_1", monitorValue1);
            map.put("denoise_value_1", denoiseValue1);
            map.put("reverb_value_1", reverbValue1);
            map.put("voice_changer_1", voiceChanger1);
            map.put("mike_eq_1", mikeEq1);
            map.put("earphone_eq_1", earphoneEq1);
        }
        sendEventMap(context, "event_record_video_mike_end", map);
    }

    private static void sendAudioEvent(Context context, boolean isTws, String region, String language, String startTime,
                                       String musicMix, String musicMixValue, String eliminateOriginal,
                                       String monitorValue0, String denoiseValue0, String reverbValue0, String voiceChanger0, String mikeEq0, String earphoneEq0,
                                       String monitorValue1, String denoiseValue1, String reverbValue1, String voiceChanger1, String mikeEq1, String earphoneEq1,
                                       String audioRecordFormat, String musicPlay){
        // Fourteen attributes, or twenty when isTws is true; audio_file_format takes the place of
        // the video event's camera fields.
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("region", region);
        map.put("language", language);
        map.put("startTime", startTime);
        map.put("music_mix", musicMix);
        map.put("music_mix_value", musicMixValue);
        map.put("eliminate_original", eliminateOriginal);
        map.put("monitor_value_0", monitorValue0);
        map.put("denoise_value_0", denoiseValue0);
        map.put("reverb_value_0", reverbValue0);
        map.put("voice_changer_0", voiceChanger0);
        map.put("mike_eq_0", mikeEq0);
        map.put("earphone_eq_0", earphoneEq0);
        if(isTws) {
            map.put("monitor_value_1", monitorValue1);
            map.put("denoise_value_1", denoiseValue1);
            map.put("reverb_value_1", reverbValue1);
            map.put("voice_changer_1", voiceChanger1);
            map.put("mike_eq_1", mikeEq1);
            map.put("earphone_eq_1", earphoneEq1);
        }
        map.put("audio_file_format", audioRecordFormat);
        map.put("bgm_play", musicPlay);
        sendEventMap(context, "event_record_audio", map);
    }

    private static void sendAudioEndEvent(Context context, boolean isTws, String recordDuration, String musicMix, String musicMixValue, String eliminateOriginal,
                                          String monitorValue0, String denoiseValue0, String reverbValue0, String voiceChanger0, String mikeEq0, String earphoneEq0,
                                          String monitorValue1, String denoiseValue1, String reverbValue1, String voiceChanger1, String mikeEq1, String earphoneEq1) {
        // Ten attributes, or sixteen when isTws is true, sent under the audio end event id.
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("duration", recordDuration);
        map.put("music_mix", musicMix);
        map.put("music_mix_value", musicMixValue);
        map.put("eliminate_original", eliminateOriginal);
        map.put("monitor_value_0", monitorValue0);
        map.put("denoise_value_0", denoiseValue0);
        map.put("reverb_value_0", reverbValue0);
        map.put("voice_changer_0", voiceChanger0);
        map.put("mic_eq_0", mikeEq0);
        map.put("earphone_eq_0", earphoneEq0);
        if(isTws) {
            map.put("monitor_value_1", monitorValue1);
            map.put("denoise_value_1", denoiseValue1);
            map.put("reverb_value_1", reverbValue1);
            map.put("voice_changer_1", voiceChanger1);
            map.put("mike_eq_1", mikeEq1);
            map.put("earphone_eq_1", earphoneEq1);
        }
        sendEventMap(context, "event_record_audio_end", map);
    }


    //单麦
    private static void sendSingleMicModel(Context context, String wowMic, String externalMic){
        // Two attributes for a single device, sent under its own event id.
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("wow_mic", wowMic);
        map.put("external_mic", externalMic);
        sendEventMap(context, "event_record_model_single", map);
    }

    //双麦
    private static void sendTwsMicModel(Context context, String wowMic0, String externalMic0, String wowMic1, String externalMic1){
        // The single and TWS layouts use different event ids, so each report is counted under
        // exactly one of them.
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("wow_mic_0", wowMic0);
        map.put("external_mic_0", externalMic0);
        map.put("wow_mic_1", wowMic1);
        map.put("external_mic_1", externalMic1);
        sendEventMap(context, "event_record_model_tws", map);
    }

    //video
    //镜头切换
    public static void trackSwitchLens(Context context, String status) {
        // status is sent as the event's single value. Track methods that take a string go through
        // sendEvent, those without one through sendSimpleEvent.
        sendEvent(context, "event_record_switch_lens", status);
    }

    //锁定焦点
    public static void trackLockFocus(Context context) {
        sendSimpleEvent(context, "event_record_lock_focus");
    }

    //监听调节
    public static void trackAdjustMonitorValue(Context context, String value) {
        sendEvent(context, "event_record_adjust_monitor_value", value);
    }

    //降噪调节
    public static void trackAdjustDenoiseValue(Context context, String value) {
        sendEvent(context, "event_record_adjust_denoise_value", value);
    }

    //混响调节
    public static void trackAdjustReverbValue(Context context, String value) {
        sendEvent(context, "event_record_adjust_reverb_value", value);
    }

    //音乐混音
    public static void trackSwitchMusicMix(Context context, String status) {
        sendEvent(context, "event_record_switch_music_mix", status);
    }

    //混音调节
    public static void trackAdjustMusicMixValue(Context context, String value) {
        sendEvent(context, "event_record_adjust_music_mix_value", value);
    }

    //麦克风均衡器
    public static void trackSwitchMikeEq(Context context, int eq) {
        // The preset int is turned into its name first, so any preset number without a name
        // arrives as Custom.
        sendEvent(context, "event_record_switch_mike_eq", eqPresetName(eq));
    }

    //耳机均衡器
    public static void trackSwitchEarphoneEq(Context context, int eq) {
        sendEvent(context, "event_record_switch_earphone_eq", eqPresetName(eq));
    }

    //均衡器重置
    public static void trackResetEq(Context context, String status) {
        sendEvent(context, "event_record_reset_eq", status);
    }


    //通话
    public static void trackVoiceCall(Context context, String status) {
        sendEvent(context, "event_voice_call", status);
    }

    //clips
    public static void trackEnterClips(Context context) {
        // This and the clip and file events that follow take no value; each only counts that the
        // action happened.
        sendSimpleEvent(context, "event_enter_clips");
    }

    public static void trackClipsVideoShare(Context context) {
        sendSimpleEvent(context, "event_clips_video_share");
    }

    public static void trackClipsBatchDelete(Context context) {
        sendSimpleEvent(context, "event_clips_batch_delete");
    }

    public static void trackClipsVideoDelete(Context context) {
        sendSimpleEvent(context, "event_clips_video_delete");
    }

    public static void trackClipsAudioShare(Context context) {
        sendSimpleEvent(context, "event_clips_audio_share");
    }

    public static void trackClipsAudioDelete(Context context) {
        sendSimpleEvent(context, "event_clips_audio_delete");
    }

    public static void trackVideoRename(Context context) {
        sendSimpleEvent(context, "event_video_rename");
    }

    public static void trackVideoDelete(Context context) {
        sendSimpleEvent(context, "event_video_delete");
    }

    //导出视频到相册
    public static void trackVideoExportToAlbum(Context context) {
        sendSimpleEvent(context, "event_video_export_to_album");
    }

    public static void trackVideoShare(Context context) {
        sendSimpleEvent(context, "event_video_share");
    }

    public static void trackAudioRename(Context context) {
        sendSimpleEvent(context, "event_audio_rename");
    }

    public static void trackAudioDelete(Context context) {
        sendSimpleEvent(context, "event_audio_delete");
    }

    public static void trackAudioShare(Context context) {
        sendSimpleEvent(context, "event_audio_share");
    }

    //字幕提取
    public static void trackExtractSubtitle(Context context, String lang, String value) {
        // The only track method with two attributes, so it builds a map instead of using
        // sendEvent; lang and value are put in unchecked.
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("language", lang);
        map.put("extract_step", value);
        sendEventMap(context, "event_extract_subtitle", map);
    }

    //视频横竖屏
    public static void trackVideoLandscapeMode(Context context, String value) {
        sendEvent(context, "event_video_landscape_mode", value);
    }

    //快进
    public static void trackPlayFastForward(Context context, String value) {
        sendEvent(context, "event_play_fast_forward", value);
    }

    //app_自动录制开关
    public static void trackAutoRecordVoiceCall(Context context, String value) {
        sendEvent(context, "event_app_auto_record_voice_call", value);
    }

    //device
    //录音灯
    public static void trackDeviceRecordLight(Context context, String value) {
        // The device setting events below each send the caller's string as the value; nothing is
        // read from the device here.
        sendEvent(context, "event_device_record_light", value);
    }

    //双击
    public static void trackDeviceDoublePress(Context context, String value) {
        sendEvent(context, "event_device_double_presss", value);
    }

    //提示音
    public static void trackDevicePromptTone(Context context, String value) {
        sendEvent(context, "event_device_prompt_tone", value);
    }

    //消除原声
    public static void trackDeviceEliminateOriginalBySnap(Context context, String value) {
        sendEvent(context, "event_device_eliminate_original_by_snap", value);
    }

    public static void trackDeviceToneValue(Context context, String value) {
        sendEvent(context, "event_device_tone_value", value);
    }

    //意见反馈
    public static void trackEnterFeedback(Context context) {
        sendSimpleEvent(context, "event_enter_feedback");
    }

    public static void trackSubmitFeedback(Context context) {
        sendSimpleEvent(context, "event_submit_feedback");
    }

    //应用评分
    public static void trackRatingApp(Context context) {
        sendSimpleEvent(context, "event_rating_app");
    }

    //协议
    public static void trackAgreement(Context context) {
        sendSimpleEvent(context, "event_agreement");
    }

    //app升级
    public static void trackAppUpgradeManualCheck(Context context) {
        sendSimpleEvent(context, "event_app_upgrade_manual_check");
    }

    //app升级弹窗
    public static void trackAppUpgradeWindow(Context context, String status) {
        // status becomes the value of the app upgrade dialog event; the OTA dialog event below
        // uses the same form under its own id.
        sendEvent(context, "event_app_upgrade_window", status);
    }

    //OTA升级
    public static void trackOtaUpgradeManualCheck(Context context) {
        sendSimpleEvent(context, "event_ota_upgrade_manual_check");
    }

    //OTA升级弹窗
    public static void trackOtaUpgradeWindow(Context context, String status) {
        sendEvent(context, "event_ota_upgrade_window", status);
    }

    //OTA升级成功
    public static void trackOtaUpgradeSuccess(Context context) {
        // Sent with no value, so each success is counted but nothing about the update is recorded.
        sendSimpleEvent(context, "event_ota_upgrade_success");
    }

    //bluetooth_socket_error
    public static void trackBluetoothSocketError(Context context) {
        // Records only that a socket error happened; no exception or device detail goes with it.
        sendSimpleEvent(context, "event_blue_tooth_socket_error");
    }


    /**
     * The value form of onEvent attaches the string to the event as its single value.
     */
    private static void sendEvent(Context context, String eventId, String value) {
        if ("QA".equals("Market")) {
            return;
        }
        MobclickAgent.onEvent(context, eventId, value);
    }

    /**
     * The map's keys and values are sent as the event's attributes; each caller builds a new map,
     * and none is kept here.
     */
    private static void sendEventMap(Context context ,String event, HashMap<String, String> map) {
        if ("QA".equals("Market")) {
            return;
        }
        MobclickAgent.onEvent(context, event, map);
    }

    /**
     * Records only the event id, with no value or attributes.
     */
    private static void sendSimpleEvent(Context context, String eventId) {
        if ("QA".equals("Market")) {
            return;
        }
        MobclickAgent.onEvent(context, eventId);
    }

    /**
     * Effect codes 0 to 5 have names; any other code, negative ones included, falls to the default
     * label.
     */
    private static String voiceEffectName(int effect) {
        String name = "";
        switch (effect) {
            case 0:
                name = "original";
                break;
            case 1:
                name = "man";
                break;
            case 2:
                name = "woman";
                break;
            case 3:
                name = "baby";
                break;
            case 4:
                name = "electronic";
                break;
            case 5:
                name = "robot";
                break;
            default:
                name = "ori";

        }
        return name;
    }

    /**
     * Only 2 to 6 have names; every other int, 0 and 1 included, becomes Custom, e.g. 1 gives
     * Custom and 4 gives Beautify.
     */
    private static String eqPresetName(int eq) {
        String name ;
        switch (eq) {
            case 2:
                name = "Bass";
                break;
            case 3:
                name = "Treble";
                break;
            case 4:
                name = "Beautify";
                break;
            case 5:
                name = "Clear";
                break;
            case 6:
                name = "Soft";
                break;
            default:
                name = "Custom";
        }
        return name;
    }
}

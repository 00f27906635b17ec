/*
 * Shared constants: the PCM format used by the recorders, bitrates, broadcast action names and
 * preference key names.
 */
package com.solvifen;

public class AppConstants {
    /**
     * Passed to every encoder start and wave view start in the recorder managers, together with
     * CHANNEL_COUNT.
     */
    public static final int SAMPLE_RATE = 48000;
    /**
     * Two channels, matching the STEREO channel mode that BaseRecorderManager.init sets.
     */
    public static final int CHANNEL_COUNT = 2;
    /**
     * Bitrates are in bits per second, so 25000000 is 25 Mbit/s and 3750000 is 3.75 Mbit/s.
     */
    public static final int VIDEO_BITRATE_25M = 25000000;
    public static final int VIDEO_BITRATE_3_75M = 3750000;
    public static final int AUDIO_BITRATE_1_25M = 1250000;

    /**
     * Each group of three seems to give a high, middle and low rate for one quality tier;
     * 100000000 is 100 Mbit/s.
     */
    public static final int VIDEO_BITRATE_UHD = 100000000;
    public static final int VIDEO_BITRATE_9M = 9000000;
    public static final int VIDEO_BITRATE_3M = 3000000;

    /**
     * Holds the same value as VIDEO_BITRATE_UHD, so the two tiers that use them start at the same
     * rate.
     */
    public static final int VIDEO_BITRATE_UHD_ALT = 100000000;
    public static final int VIDEO_BITRATE_15M = 15000000;
    public static final int VIDEO_BITRATE_10M = 10000000;

    /**
     * The underscores are Java digit separators, so 120_000_000 is 120 Mbit/s.
     */
    public static final int VIDEO_BITRATE_120M = 120_000_000;
    public static final int VIDEO_BITRATE_38M = 38_000_000;
    public static final int VIDEO_BITRATE_13M = 13_000_000;

    /**
     * Broadcast action names; a sender and ABSActivity's receiver match only if they use exactly
     * these strings, so changing a value breaks delivery.
     */
    public static class ActionKeys {
        public static final String ACTION_COMMAND_BULLET = "action_command_bulet_audiowow";
        public static final String ACTION_COMMAND_BULLET_BACKGROUND = "action_command_bulet_background_audiowow";
        public static final String ACTION_MODIFY_DEVICE = "action_modify_device_audiowow";
        public static final String ACTION_PRESS_HOME = "action_press_home_audiowow";
        /**
         * ABSActivity does not register this action, so broadcasting it does not reach that
         * receiver.
         */
        public static final String ACTION_VOLUME_MODIFY = "action_volume_modify_audiowow";
        public static final String ACTION_BATTERY_MODIFY = "action_battery_modify_audiowow";
        public static final String ACTION_USABLE_SPACE = "action_usable_space_audiowow";
        public static final String ACTION_SOCKET_CAN_NOT_CONNECT="action_socket_can_not_connect_audiowow";
    }

    /**
     * Preference keys; renaming one makes values already stored under the old key unreachable.
     */
    public static class PrefKeys {
        public static final String KEY_BASIC = "key_basic";
        public static final String KEY_OBJ = "key_obj";
        public static final String KEY_RESOLUTION = "key_resolution";
        public static final String KEY_BEAUTY_LEVEL = "key_beauty_level";
        public static final String SP_UMIC_DEFAULT = "sp_umic_default";
        public static final String KEY_REVERBER = "key_reverber";
        public static final String KEY_ANS = "key_ans";
        public static final String KEY_VIDEO_BITRATE = "key_video_bitrate";
        public static final String KEY_VIDEO_BITRATE_4K = "key_video_bitrate_4k";
        public static final String KEY_VIDEO_BITRATE_1080P = "key_video_bitrate_1080p";
        public static final String KEY_VIDEO_BITRATE_720P = "key_video_bitrate_720p";
        public static final String KEY_VIDEO_BITRATE_540P = "key_video_bitrate_540p";
        /**
         * These three strings are the same literals ABSActivity reads as extras from
         * ACTION_MODIFY_DEVICE and ACTION_COMMAND_BULLET.
         */
        public static final String KEY_DEVICE_NAME = "device_name";
        public static final String KEY_CONNECT_STATE = "connect_state";
        public static final String KEY_CONNECT_POS = "key_connect_pos";
        public static final String KEY_URL = "key_url";
        public static final String KEY_MIC_BITRATE = "key_mic_bitrate";
        public static final String KEY_LIGHT_STATE = "key_light_state";
        public static final String KEY_BEEP_STATE = "key_beep_state";
        public static final String KEY_AUTO_CHECK = "key_auto_check";
        public static final String KEY_DEVOCAL = "key_devocal";
        public static final String KEY_MIX = "key_mix";
        public static final String KEY_MIRROR = "key_mirror";
        public static final String KEY_4K = "key_4k";
        public static final String KEY_SPEED_PREVIEW = "key_speed_preview";
        public static final String KEY_GRIDS = "key_grids";
        public static final String KEY_RECORD_CALL = "key_record_call";
        public static final String KEY_DOUBLE_CLICK = "key_double_click";
        public static final String KEY_UP_AND_DOWN = "key_up_and_down";
        public static final String KEY_CAMERA_PREVIEW_FRAME_RATE = "key_camera_preview_frame_rate";
        /**
         * RecordAudioManager reads this as an int with default 0: 0 selects AAC, 1 selects WAV,
         * and any other value selects MP3.
         */
        public static final String KEY_AUDIO_FORMAT = "key_audio_format";
        public static final String KEY_SOUND_EFFECT = "key_sound_effect";
        public static final String KEY_MIC_EQ = "key_mic_eq";
        public static final String KEY_MIC_EQ_CUSTOM = "key_mic_eq_custom";
        public static final String KEY_HEADSET_EQ = "key_headset_eq";
        public static final String KEY_HEADSET_EQ_CUSTOM = "key_headset_eq_custom";
        public static final String KEY_MONITOR = "key_monitor";
    }

}

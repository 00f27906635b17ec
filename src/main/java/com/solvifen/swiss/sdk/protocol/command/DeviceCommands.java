/*
 * Holds the numeric codes used in messages to and from the device, as nested enums that each store
 * one int code set by their constructor. Outgoing code reads a code through getCode or getValue;
 * which name an enum uses varies, and ButtonEvent and DeviceModel have neither. Incoming code
 * turns an int back into a constant through fromCode, which only ButtonEvent, DeviceModel,
 * SpeakerParam, MicParam and ProtocolCommand have. For unknown codes, ButtonEvent and DeviceModel
 * return their first constant, while the other three return null. Nothing here is mutable or
 * shared beyond these constants.
 */
package com.solvifen.swiss.sdk.protocol.command;

/**
 * 设备命令控制符相关
 */
public class DeviceCommands {

	/**
	 * 录音类型
	 */
	public static enum RecordState {
        // 开始录音
        START(0x80),
        // 录音中
        STREAMING(0x81),
        // 停止
        END(0x82);

        /**
         * Each constant passes its own code, so the initial 0 is always replaced by the
         * constructor.
         */
        private int code = 0;

		RecordState(int code) {
			this.code = code;
		}

		/**
		 * Returns the stored code, not the ordinal: STREAMING gives 0x81 (129), though its ordinal
		 * is 1.
		 */
		public int getCode() {
			return code;
		}
	}

	/**
	 * App的指令优先级
	 * */
	public static enum AppPriority {
		/** 未指定 */
        UNSPECIFIED(0),
        /** 前台操作 */
        FOREGROUND(1),
        /** 后台操作 */
        BACKGROUND(2);

		/**
		 * Here the codes 0, 1 and 2 equal the ordinals, but callers should still read them through
		 * getCode.
		 */
		private int code = 0;

		AppPriority(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Codes are sparse: after 0x0 to 0x2 they jump to 0x20 and 0x30, so A2DP_STATUS has ordinal 3
	 * but code 32. Only getCode gives the device value.
	 */
	public static enum StatusItem {
        /** 流状态 */
        STREAM_STATUS(0x0),
        /** RSSI */
        RSSI(0x1),
        /** 电池电量 */
        BAT_LEVEL(0x2),
        /** 蓝牙配对连接状态 */
        A2DP_STATUS(0x20),
        /** 设备本地的NTP时间 */
        NTP_LOCAL_TIME(0x30);

		private int code = 0;

		StatusItem(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * 按钮定义
	 * */
	public static enum ButtonEvent {
        /** 电源键 */
        POWER_BUTTON(0x00),
        /** 录音键 */
        RECORD_BUTTON(0x01),
        /** 播放/暂停键 */
        PLAY_PAUSE_BUTTON(0x02),
        /** 音量加 */
        VOLUME_UP_BUTTON(0x03),
        /** 音量减 */
        VOLUME_DOWN_BUTTON(0x04),
        /** 快进 */
        FORWARD_BUTTON(0x05),
        /** 快退 */
        BACKWARD_BUTTON(0x06),
        /** 3节耳机插入 */
        JACK_3PIN_INSERT(0x07),
        /**
         * Codes 0x07 to 0x09 are three separate insert events, each with its own case in fromCode.
         */
        JACK_CTIA_INSERT(0x08),
        JACK_OMTP_INSERT(0x09),
        /** 耳机拔出 */
        JACK_UNPLUGGED(0x0A),
        /** 外接 K-Mike 插入 */
        EXT_KMIKE_PLUGGED(0x0B),
        /** 外接 K-Mike 拔出 */
        EXT_KMIKE_UNPLUGGED(0x0C),

        /**
         * The sequence stays contiguous up to 0x13, so for every ButtonEvent constant the code
         * equals its ordinal.
         */
        BUTTON_PRESSED(0x0D),
        BUTTON_RELEASE(0x0E),
        MFB_SINGLE_PRESS(0x0F),
        MFB_DOUBLE_PRESS(0x10),
        MFB_LONG_PRESS(0x11),
        MFB_VLONG_PRESS(0x12),
        MFB_VVLONG_PRESS(0x13);

		/**
		 * No getter exists and fromCode matches literal numbers rather than this field, so a new
		 * constant also needs its own case in fromCode.
		 */
		private int code = 0;

		ButtonEvent(int code) {
			this.code = code;
		}

		/**
		 * Maps a decimal code to its constant; for example, 16 (0x10) gives MFB_DOUBLE_PRESS. Any
		 * value outside 0 to 19, including negative ones, returns POWER_BUTTON, so that result
		 * cannot be told apart from a real code 0.
		 */
		public static ButtonEvent fromCode(int code) {
			switch (code) {
			case 0:
				return POWER_BUTTON;
			case 1:
				return RECORD_BUTTON;
			case 2:
				return PLAY_PAUSE_BUTTON;
			case 3:
				return VOLUME_UP_BUTTON;
			case 4:
				return VOLUME_DOWN_BUTTON;
			case 5:
				return FORWARD_BUTTON;
			case 6:
				return BACKWARD_BUTTON;
			case 7:
				return JACK_3PIN_INSERT;
			case 8:
				return JACK_CTIA_INSERT;
			case 9:
				return JACK_OMTP_INSERT;
			case 10:
				return JACK_UNPLUGGED;
			case 11:
				return EXT_KMIKE_PLUGGED;
			case 12:
				return EXT_KMIKE_UNPLUGGED;

			case 13:
				return BUTTON_PRESSED;
			case 14:
				return BUTTON_RELEASE;
			case 15:
				return MFB_SINGLE_PRESS;
			case 16:
				return MFB_DOUBLE_PRESS;
			case 17:
				return MFB_LONG_PRESS;
			case 18:
				return MFB_VLONG_PRESS;
			case 19:
				return MFB_VVLONG_PRESS;
			default:
				return POWER_BUTTON;
			}
		}
	}

	/**
	 * 设备的型号定义
	 * */
	public static enum DeviceModel {
		/**
		 * Model codes are sparse and grouped by their high nibble (0x0_, 0x10, 0x20, 0x3_, 0x4_),
		 * so ordinal and code differ from S_MIC on.
		 */
		ALAYA_SILVER(0x00),
        ALAYA_PRO(0x01),
        S_MIC(0x10),
        K_MIC(0x20),
        K_HEADSET(0x30),
        K_SOLO(0x31),
        MI_SOLO(0x32),
        XIAO_MAN(0x33),
        BZ_SET(0x34),
        M_MIKE(0x40),
        DIVINA(0x41),
        M_MIKE_SLV(0x42),
        UAT_SILVER(0x43),
        HBM_SILVER(0x44),
        M_MIKE_SLV_1(0x45),
        M_MIKE_SLV_2(0x46);
		/**
		 * Only the constructor sets this field, and nothing in this enum reads it; fromCode uses
		 * literal hex cases.
		 */
		private int code = 0;

		DeviceModel(int code) {
			this.code = code;
		}

		/**
		 * Cases repeat each constant's hex code. Unlisted values such as 0x02 or 0x35 hit the
		 * break and return ALAYA_SILVER, the same result as a real 0x00.
		 */
		public static DeviceModel fromCode(int code) {

			switch (code) {
			case 0x00:
				return ALAYA_SILVER;
			case 0x01:
				return ALAYA_PRO;
			case 0x10:
				return S_MIC;
			case 0x20:
				return K_MIC;
			case 0x30:
				return K_HEADSET;
			case 0x31:
				return K_SOLO;
			case 0x32:
				return MI_SOLO;
			case 0x33:
				return XIAO_MAN;
			case 0x34:
				return BZ_SET;
			case 0x40:
				return M_MIKE;
			case 0x41:
				return DIVINA;
			case 0x42:
				return M_MIKE_SLV;
			case 0x43:
				return UAT_SILVER;
			case 0x44:
				return HBM_SILVER;
			case 0x45:
				return M_MIKE_SLV_1;
			case 0x46:
				return M_MIKE_SLV_2;

			default:
				break;
			}

			return ALAYA_SILVER;
		}
	}

	/**
	 * lED灯的状态：
	 * */
	public static enum LedMode {
		/** 无效 */
        INVALID(0x00),
		/** 关闭 */
        CLOSE(0x01),
		/** 闪烁 */
        TWINKLE(0x02),
		/** 呼吸 */
        BREATHING(0x03);

		/**
		 * Codes 0 to 3 match the ordinals, and INVALID takes 0x00.
		 */
		private int code = 0;

		LedMode(int code) {
			this.code = code;
		}

		public int getValue() {
			return code;
		}
	}

	/**
	 * 特殊功能开关枚举定义
	 * */
	public static enum FeatureSwitch {
		/** LED 指示灯模式 */
        LED_PATTERN(0x00),
		/** 运动安全 */
        SPORTS_SAFE(0x01),
        /**
         * Sits between SPORTS_SAFE (0x01) and LOW_CUT (0x03) with code 0x02, and like the rest is
         * sent only through getValue.
         */
        APP_LAUNCH_PROMOTE(0x02),
		/** 音效 -- 低切功能 */
        LOW_CUT(0x03),
		/** 事件提示 */
        EVENT_INDICATOR(0x05),
		/** 应用前后台状态反馈 */
        APP_WORKSTATE(0x06),
		/** 单击按键 快捷 模式 */
        SINGLE_PRESS_QUICKSET(0x07),
		/** 双击按键 快捷 模式 */
        DOUBLE_PRESS_QUICKSET(0x08),
		/** UE 按键操作中继 */
        UE_OP_RELAY(0x09),
		/** 语音提示  */
		VOICE_PROMPT(0x0A);

		/**
		 * No constant uses 0x04 (LOW_CUT is 0x03, EVENT_INDICATOR is 0x05). From EVENT_INDICATOR
		 * on, ordinal() differs from the code by one, so only getValue() gives the device value.
		 */
		private int code = 0;

		FeatureSwitch(int code) {
			this.code = code;
		}

		/**
		 * For VOICE_PROMPT this returns 0x0A (10), while its ordinal is 9.
		 */
		public int getValue() {
			return code;
		}
	}

	/**
	 * Codes 0x00 to 0x06 run contiguously in declaration order, and getValue returns them.
	 */
	public static enum DspParam {
		REVB_TYPE(0x00), 
		REVB_RATIO(0x01), 
		MUSIC_MIXER(0x02), 
		MUSIC_BACKOFF(0x03), 
		MUSIC_DEVOCAL(0x04), 
		DSP_SIGFLOW_BITMAP(0x05),
		SOUND_EFFECT(0x06);

		private int code = 0;

		DspParam(int code) {
			this.code = code;
		}

		public int getValue() {
			return code;
		}
	}

	/**
	 * Two selector codes, 0 and 1. There is no fromCode, so incoming values must be compared
	 * against getValue.
	 */
	public static enum NoiseSuppression2 {
		ANS_ON_OFF(0x00), 
		ANS_LEVEL(0x01);

		private int code = 0;

		NoiseSuppression2(int code) {
			this.code = code;
		}

		public int getValue() {
			return code;
		}
	}

	/**
	 * Selector codes 0 to 2, read through getValue; no reverse lookup exists.
	 */
	public static enum AgcParam {
		/** 自动 增益 开关 */
		AGC_ON_OFF(0x00), 
		/** 自动 增益 ATTACK TIME */
		ATTACK(0x01), 
		/** 自动 增益 DECAY TIME */
		DECAY(0x02);

		private int code = 0;

		AgcParam(int code) {
			this.code = code;
		}

		public int getValue() {
			return code;
		}
	}

	/**
	 * Codes 0 to 3 pick the output routing; MONITOR_MUTE is 0x03.
	 */
	public static enum MonitorChannel {
		/** 耳机线从左 声道通道输出 */
		MONITOR_LEFT_CHANNEL(0x00), 
		/** 耳机线从右声道通道输出 */
		MONITOR_RIGHT_CHANNEL(0x01), 
		/** 同时从左右声道输出 */
		MONITOR_BOTH_CHANNEL(0x02), 
		/** 静音 */
		MONITOR_MUTE(0x03);

		/**
		 * Set once per constant and returned unchanged by getValue.
		 */
		private int code = 0;

		MonitorChannel(int code) {
			this.code = code;
		}

		public int getValue() {
			return code;
		}
	}

	/**
	 * 扬声器 参数定义
	 * */
	public static enum SpeakerParam {
		/** 左声道增益 speak */
        SPK_VOLUME_LEFT_CHANNEL(0x00),
        /** 右声道增益 speak */
        SPK_VOLUME_RIGHT_CHANNEL(0x01),
        /** 全局 左右声道 speak */
        SPK_VOLUME_BOTH_CHANNEL(0x02),
        /** 系统预设 EQ */
        SYS_PRESET_EQ(0x03),
        /** 自定义master gain */
        USER_DEFINE_MASTER_G(0x04),
        /** 自定义 1段EQ */
        USER_DEF_F_BAND1(0x05),
        /**
         * Each EQ band uses three consecutive codes in the order F, G, Q, starting at 0x05. Band
         * n's F code is therefore 5 + 3(n - 1); band 4 gives 14 (0x0E).
         */
        USER_DEF_G_BAND1(0x06),
        USER_DEF_Q_BAND1(0x07),
        /** 自定义 2段EQ */
        USER_DEF_F_BAND2(0x08),
        USER_DEF_G_BAND2(0x09),
        USER_DEF_Q_BAND2(0x0A),
        /** 自定义 3段EQ */
        USER_DEF_F_BAND3(0x0B),
        USER_DEF_G_BAND3(0x0C),
        USER_DEF_Q_BAND3(0x0D),
        /** 自定义 4段EQ */
        USER_DEF_F_BAND4(0x0E),
        USER_DEF_G_BAND4(0x0F),
        USER_DEF_Q_BAND4(0x10),
        /** 自定义 5段EQ */
        USER_DEF_F_BAND5(0x11),
        USER_DEF_G_BAND5(0x12),
        USER_DEF_Q_BAND5(0x13);

		/**
		 * Codes run 0x00 to 0x13 with no gaps, so each code here equals its ordinal.
		 */
		private int code = 0;

		SpeakerParam(int code) {
			this.code = code;
		}

		public int getValue() {
			return code;
		}

		/**
		 * Covers exactly 0 to 19 in decimal. Anything else returns null, so callers must check for
		 * null before using the result.
		 */
		public static SpeakerParam fromCode(int code) {
			switch (code) {
			case 0:
				return SPK_VOLUME_LEFT_CHANNEL;
			case 1:
				return SPK_VOLUME_RIGHT_CHANNEL;
			case 2:
				return SPK_VOLUME_BOTH_CHANNEL;
			case 3:
				return SYS_PRESET_EQ;
			case 4:
				return USER_DEFINE_MASTER_G;
			case 5:
				return USER_DEF_F_BAND1;
			case 6:
				return USER_DEF_G_BAND1;
			case 7:
				return USER_DEF_Q_BAND1;
			case 8:
				return USER_DEF_F_BAND2;
			case 9:
				return USER_DEF_G_BAND2;
			case 10:
				return USER_DEF_Q_BAND2;
			case 11:
				return USER_DEF_F_BAND3;
			case 12:
				return USER_DEF_G_BAND3;
			case 13:
				return USER_DEF_Q_BAND3;
			case 14:
				return USER_DEF_F_BAND4;
			case 15:
				return USER_DEF_G_BAND4;
			case 16:
				return USER_DEF_Q_BAND4;
			case 17:
				return USER_DEF_F_BAND5;
			case 18:
				return USER_DEF_G_BAND5;
			case 19:
				return USER_DEF_Q_BAND5;
			default:
				break;
			}

			return null;
		}
	}

	/**
	 * 麦克风参数枚举 定义
	 * */
	public static enum MicParam {
		/** 左声道增益 MIC */
        MIC_LEFT_CHANNEL_G(0x00),
        /** 右声道增益 MIC */
        MIC_RIGHT_CHANNEL_G(0x01),
        /** 左右声道增益 MIC */
        MIC_BOTH_CHANNEL_G(0x02),
        /** 系统预设 EQ */
        SYS_PRESET_EQ(0x03),
        /** 自定义master gain */
        USR_DEFINE_MASTER_G(0x04),
        /** 自定义 1段EQ */
        USR_DEF_F_BAND1(0x05),
        USR_DEF_G_BAND1(0x06),
        USR_DEF_Q_BAND1(0x07),
        /** 自定义 2段EQ */
        USR_DEF_F_BAND2(0x08),
        USR_DEF_G_BAND2(0x09),
        USR_DEF_Q_BAND2(0x0A),
        /** 自定义 3段EQ */
        USR_DEF_F_BAND3(0x0B),
        USR_DEF_G_BAND3(0x0C),
        USR_DEF_Q_BAND3(0x0D),
        /** 自定义 4段EQ */
        USR_DEF_F_BAND4(0x0E),
        USR_DEF_G_BAND4(0x0F),
        USR_DEF_Q_BAND4(0x10),
        /** 自定义 5段EQ */
        USR_DEF_F_BAND5(0x11),
        USR_DEF_G_BAND5(0x12),
        /**
         * The five bands end at 0x13, and the next codes jump to 0x31 and 0x32, leaving 0x14 to
         * 0x30 unused.
         */
        USR_DEF_Q_BAND5(0x13),
        /** 麦克风和音箱的激活标志位图 */
        MIC_SPK_ACTIVEBITMAP(0x31),
        /** 麦克风和内外置自动选择 */
        MIC_INT_EXT_AUTOSEL(0x32);

		private int code = 0;

		MicParam(int code) {
			this.code = code;
		}

		public int getValue() {
			return code;
		}

		/**
		 * Like SpeakerParam.fromCode, except that 49 and 50 (0x31 and 0x32) also map. Values from
		 * 20 to 48, and anything else unlisted, return null.
		 */
		public static MicParam fromCode(int code) {
			switch (code) {
			case 0:
				return MIC_LEFT_CHANNEL_G;
			case 1:
				return MIC_RIGHT_CHANNEL_G;
			case 2:
				return MIC_BOTH_CHANNEL_G;
			case 3:
				return SYS_PRESET_EQ;
			case 4:
				return USR_DEFINE_MASTER_G;
			case 5:
				return USR_DEF_F_BAND1;
			case 6:
				return USR_DEF_G_BAND1;
			case 7:
				return USR_DEF_Q_BAND1;
			case 8:
				return USR_DEF_F_BAND2;
			case 9:
				return USR_DEF_G_BAND2;
			case 10:
				return USR_DEF_Q_BAND2;
			case 11:
				return USR_DEF_F_BAND3;
			case 12:
				return USR_DEF_G_BAND3;
			case 13:
				return USR_DEF_Q_BAND3;
			case 14:
				return USR_DEF_F_BAND4;
			case 15:
				return USR_DEF_G_BAND4;
			case 16:
				return USR_DEF_Q_BAND4;
			case 17:
				return USR_DEF_F_BAND5;
			case 18:
				return USR_DEF_G_BAND5;
			case 19:
				return USR_DEF_Q_BAND5;
			case 49:
				return MIC_SPK_ACTIVEBITMAP;
			case 50:
				return MIC_INT_EXT_AUTOSEL;
			default:
				break;
			}

			return null;
		}
	}

	/**
	 * Codec codes 0 to 5 in declaration order, read through getValue.
	 */
	public static enum CodecPlugin {
		CODEC_PLUGIN_CELT(0x00),
		CODEC_PLUGIN_CO_SBC(0x01),
		CODEC_PLUGIN_CO_CELT(0x02),
		CODEC_PLUGIN_SBC(0x03),
		CODEC_PLUGIN_CO_QCELT(0x04),
		CODEC_PLUGIN_CO_KQCELT(0x05);

		private int code = 0;

		CodecPlugin(int code) {
			this.code = code;
		}

		public int getValue() {
			return code;
		}
	}

	/**
	 * OTA 升级对象
	 */
	public static enum OtaTarget {
		/**
		 * Two targets, 0x00 and 0x01, read through getCode.
		 */
		BLUETOOTH_OTA(0x00), 
		CS_DSP_OTA(0x01);

		private int code = 0;

		OtaTarget(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Most codes fit in one byte, but AUDIO_STREAM_VER is 0x0104 (260), whose low byte 0x04
	 * matches AUDIO_STREAM. A code cut to its low byte with & 0xFF therefore resolves to
	 * AUDIO_STREAM. No constant uses 0x13 or 0x19 to 0x1F.
	 */
	public enum ProtocolCommand {
		/**
		 * OTA 升级 开始。
		 */
		DFU_BEGIN(0x00),
		/**
		 * OTA 升级数据。
		 */
		DFU_DATA(0x01),
		/**
		 * OTA 升级结束。
		 */
		DFU_END(0x02),

		/**
		 * 开始录音流
		 */
		AUDIO_BEGIN(0x03),
		/**
		 * 录音流数据
		 */
		AUDIO_STREAM(0x04),
		/** 带版本的录音流数据 */
		AUDIO_STREAM_VER(0x0104),
		/**
		 * 录音流结束, 停止录音
		 */
		AUDIO_END(0x05),

		/** 固件版本号 */
		CUR_VERSION(0x06),
		/** 播放音频流的信息 */
		MEDIA_INFO(0x07),

		/** 按键事件 */
		BUTTON_PRESSED(0x08),
		/** 状态信息更新: 上报，查询 */
		STATUS_INFO(0x09),
		/** 状态更新操作失败 */
		STATUS_ERROR(0x0A),
		/** 设备状态上报扩展协议 */
		EXTEND_STATUS(0x0B),
		/** 音频增益 MIC上行指令 参数扩展 */
		MIC_PARAM(0x0C),
		/** 音频增益 speaker下行指令 参数扩展 */
		SPK_PARAM(0x0D),
		/** 耳机监听输出 MIC上行指令 参数扩展 */
		MONITOR(0x0E),
		/** AGC 设置/查询指令 参数扩展 */
		AGC_PARAM(0x0F),
		/** ANS 设置/查询指令 参数扩展 */
		ANS_PARAM(0x10),
		/** EFFECT 设置/查询指令 参数扩展 */
		EFFECT_PARAM(0x11),
		/** 扩展控制参数指令集 */
		EXTEND_PARAMTERS(0x12),
		/** NTP 时间同步 */
		NTP_SYNC(0x14),
		/** NTP 延迟请求 */
		NTP_DELAY_REQ(0x15),
		/** NTP 延迟响应 */
		NTP_DELAY_RESP(0x16),
		/** NTP 最终延迟响应 */
		NTP_DELAY_RESP_FINAL(0x17),
		/** 异常报告 */
		PANIC_REPORT(0x18),
		/** 序列号认证 挑战 */
		SN_AUTH_CHALLENGE(0x20),
		/** 序列号认证 响应 */
		SN_AUTH_RESPONSE(0x21),
		/** 序列号认证 结果 */
		SN_AUTH_REPORT(0x22);

		/**
		 * The constructor appears before the field, but Java runs the field's initializer first,
		 * so the passed code is the value that remains.
		 */
		ProtocolCommand(int code) {
			this.code = code;
		}

		private int code = 0;

		/**
		 * Maps a command code to its constant, with case 0x0104 reachable only through the full
		 * int. Unlisted codes such as 0x13 or 0x19 break out and reach the null return.
		 */
		public static ProtocolCommand fromCode(int code) {
			switch (code) {
			case 0x00:
				return DFU_BEGIN;
			case 0x01:
				return DFU_DATA;
			case 0x02:
				return DFU_END;
			case 0x03:
				return AUDIO_BEGIN;
			case 0x04:
				return AUDIO_STREAM;
			case 0x0104:
				return AUDIO_STREAM_VER;
			case 0x05:
				return AUDIO_END;
			case 0x06:
				return CUR_VERSION;
			case 0x07: /** 音频流信息 */
				return MEDIA_INFO;

			case 0x08:
				return BUTTON_PRESSED;
			case 0x09:
				return STATUS_INFO;

			case 0x0A:
				return STATUS_ERROR;
			case 0x0B:
				return EXTEND_STATUS;

			case 0x0C:
				return MIC_PARAM;
			case 0x0D:
				return SPK_PARAM;
			case 0x0E:
				return MONITOR;
			case 0x0F:
				return AGC_PARAM;
			case 0x10:
				return ANS_PARAM;
			case 0x11:
				return EFFECT_PARAM;
			case 0x12:
				return EXTEND_PARAMTERS;
			case 0x14:
				return NTP_SYNC;
			case 0x15:
				return NTP_DELAY_REQ;
			case 0x16:
				return NTP_DELAY_RESP;
			case 0x17:
				return NTP_DELAY_RESP_FINAL;
			case 0x18:
				return PANIC_REPORT;

			case 0x20:
				return SN_AUTH_CHALLENGE;
			case 0x21:
				return SN_AUTH_RESPONSE;
			case 0x22:
				return SN_AUTH_REPORT;
			default:
				break;
			}
			// A null return marks an unknown command, so callers must handle it before switching
			// on the result.
			return null;
		}

		/**
		 * Returns the full int, so AUDIO_STREAM_VER gives 260 rather than a single byte.
		 */
		public int getValue() {
			return code;
		}

	};

}

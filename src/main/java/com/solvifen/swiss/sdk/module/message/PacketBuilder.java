/*
 * Maps an SDK command id and its argument onto a MessageFrame holding a protocol command code, a
 * sub-command and a value. buildFrame first turns the argument into either an integer or a
 * payload. encodeCommand then switches on the id, takes the code and sub-command from the
 * DeviceCommands enums, rewrites the value where a case requires it, and logs the step. fillFrame
 * writes the three integers in one call, so each case that calls it sets all of them together. Ids
 * the switch does not list leave the frame at its defaults of 0.
 */
package com.solvifen.swiss.sdk.module.message;

import com.solvifen.swiss.dsp.log.Logger;
import com.solvifen.swiss.dsp.log.Logger2;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.AgcParam;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.CodecPlugin;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.DspParam;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.FeatureSwitch;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.LedMode;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.MicParam;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.MonitorChannel;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.NoiseSuppression2;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.ProtocolCommand;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.SpeakerParam;

/**
 * description: 指令封包生产相关
 */
public class PacketBuilder {

    /**
     * Within this class, only the NTP cases log with this tag through Logger; every other case
     * logs through Logger2 without a tag.
     */
    public static final String TAG = "b";

    /**
     * 获取MessageFrame
     */
    protected <T> MessageFrame buildFrame(int command, T value) {
        // A new frame is made on every call, so nothing carries over between commands, and its
        // payload stays null unless the argument is a byte array.
        MessageFrame messageFrame = new MessageFrame();
        // -1 is what encodeCommand receives whenever the argument is not an Integer: a byte array,
        // null or any other type. For example, buildFrame(3, bytes) ends up as AUDIO_BEGIN with
        // QCELT and value -1.
        int code = -1;
        if (value instanceof Integer) {
            // A null argument fails the instanceof test above, so the unboxing cast here never
            // sees null.
            code = (int) value;
        } else if (value instanceof byte[]) {
            // The array reference is stored as is, without a copy. Only the payload is set here;
            // the integer fields come from encodeCommand.
            messageFrame.setPayload((byte[]) value);
        }
        // encodeCommand never touches the payload, so for a byte-array argument the frame carries
        // both the payload and whatever integers the case writes, e.g. id 1 gives -1 for
        // sub-command and value.
        encodeCommand(command, code, messageFrame);
        return messageFrame;
    }

    /**
     * 指令语义编码<br>
     */
    private final void encodeCommand(int command, int value, MessageFrame messageFrame) {
        // Java requires these to be assigned in a case before they are read; cases without a
        // sub-command pass -1 or the argument directly instead.
        int subCommand;
        int code;
        // Ids not listed below match no case, so the frame keeps command, sub-command and value at
        // 0, and CommandSender then asks PacketFactory for an encoder for code 0.
        switch (command) {
            // 录音开始
            case 3:
                // The log runs before the value is rewritten, so for encode(3, 0) it shows the
                // caller's 0 rather than the 55 that is sent.
                Logger2.i("AUDIO_BEGIN：" + value);
                code = ProtocolCommand.AUDIO_BEGIN.getValue();
                // A zero argument selects the SBC codec plugin; any other value, including the -1
                // from a non-Integer argument, selects QCELT.
                subCommand = (value == 0 ? CodecPlugin.CODEC_PLUGIN_CO_SBC : CodecPlugin.CODEC_PLUGIN_CO_QCELT).getValue();
                // Zero is also replaced by 55 as the value: encode(3, 0) yields AUDIO_BEGIN, SBC,
                // 55, while encode(3, 16) yields AUDIO_BEGIN, QCELT, 16.
                value = value == 0 ? 55 : value;
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 录音停止
            case 4:
                Logger2.i("AUDIO_END：" + value);
                code = ProtocolCommand.AUDIO_END.getValue();
                // This uses the same codec and value rule as id 3: 0 becomes SBC with 55, and
                // anything else becomes QCELT with the argument unchanged.
                subCommand = (value == 0 ? CodecPlugin.CODEC_PLUGIN_CO_SBC : CodecPlugin.CODEC_PLUGIN_CO_QCELT).getValue();
                value = value == 0 ? 55 : value;
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // MIC_PRESET EQ  配置 MIC
            case 50:
                Logger2.i("MIC_PRESET_EQ：" + value);
                code = ProtocolCommand.MIC_PARAM.getValue();
                subCommand = MicParam.SYS_PRESET_EQ.getValue();
                // Both preset-EQ ids (50 and 51) pass the argument through unchanged as the preset
                // value; only the command code and sub-command differ.
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // SPK_PRESET EQ 配置 SPK
            case 51:
                Logger2.i("SPK_PRESET_EQ：" + value);
                code = ProtocolCommand.SPK_PARAM.getValue();
                subCommand = SpeakerParam.SYS_PRESET_EQ.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置麦克风左右声道增益
            case 5:
                Logger2.i("MIC_PARAM：" + value);
                // Ids 5, 6 and 7 share MIC_PARAM and differ only in the channel sub-command (both,
                // left, right); the argument is sent as the gain with no range check.
                code = ProtocolCommand.MIC_PARAM.getValue();
                subCommand = MicParam.MIC_BOTH_CHANNEL_G.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置左声道麦克风增益
            case 6:
                Logger2.i("MIC_PARAM_LEFT：" + value);
                code = ProtocolCommand.MIC_PARAM.getValue();
                subCommand = MicParam.MIC_LEFT_CHANNEL_G.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置右声道麦克风增益
            case 7:
                Logger2.i("MIC_PARAM_RIGHT：" + value);
                code = ProtocolCommand.MIC_PARAM.getValue();
                subCommand = MicParam.MIC_RIGHT_CHANNEL_G.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置扬声器音量
            case 8:
                Logger2.i("SPK_PARAM：" + value);
                // Ids 8 to 10 mirror 5 to 7 under SPK_PARAM, picking both, left or right speaker
                // volume by sub-command.
                code = ProtocolCommand.SPK_PARAM.getValue();
                subCommand = SpeakerParam.SPK_VOLUME_BOTH_CHANNEL.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置左侧扬声器音量
            case 9:
                Logger2.i("SPK_PARAM_LEFT：" + value);
                code = ProtocolCommand.SPK_PARAM.getValue();
                subCommand = SpeakerParam.SPK_VOLUME_LEFT_CHANNEL.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置右侧扬声器音量
            case 10:
                Logger2.i("SPK_PARAM_RIGHT：" + value);
                code = ProtocolCommand.SPK_PARAM.getValue();
                subCommand = SpeakerParam.SPK_VOLUME_RIGHT_CHANNEL.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 监听静音
            case 131:
                Logger2.i("MONITOR_MUTE：" + value);
                // Id 131 sits apart numerically from the monitor ids 11 to 13 but shares their
                // MONITOR code, using the mute sub-command.
                code = ProtocolCommand.MONITOR.getValue();
                subCommand = MonitorChannel.MONITOR_MUTE.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 双声道监听
            case 11:
                Logger2.i("MONITOR：" + value);
                // Ids 11 and 12 choose the both-channel and left-channel monitor sub-commands; the
                // argument is sent unchanged.
                code = ProtocolCommand.MONITOR.getValue();
                subCommand = MonitorChannel.MONITOR_BOTH_CHANNEL.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 左声道监听
            case 12:
                Logger2.i("MONITOR_LEFT：" + value);
                code = ProtocolCommand.MONITOR.getValue();
                subCommand = MonitorChannel.MONITOR_LEFT_CHANNEL.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 右声道监听
            case 13:
                Logger2.i("MONITOR：" + value);
                code = ProtocolCommand.MONITOR.getValue();
                subCommand = MonitorChannel.MONITOR_RIGHT_CHANNEL.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置AGC ON OFF
            case 14:
                Logger2.i("AGC_PARAM：" + value);
                // On/off switches take the argument as given; nothing here limits it to two
                // values, so the caller chooses the encoding.
                code = ProtocolCommand.AGC_PARAM.getValue();
                subCommand = AgcParam.AGC_ON_OFF.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置ANS ON  OFF
            case 15:
                Logger2.i("ANS_PARAM：" + value);
                code = ProtocolCommand.ANS_PARAM.getValue();
                subCommand = NoiseSuppression2.ANS_ON_OFF.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置ANS_LEVEL
            case 34:
                Logger2.i("ANS_LEVEL_PARAM：" + value);
                // Id 34 shares ANS_PARAM with id 15 and differs only by the level sub-command.
                code = ProtocolCommand.ANS_PARAM.getValue();
                subCommand = NoiseSuppression2.ANS_LEVEL.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置混响比例
            case 16:
                Logger2.i("REVB_RATIO：" + value);
                // Reverb ratio here, music mixer (17), sound effect (26), devocal (100) and DSP
                // path bitmap (101) all go out under EFFECT_PARAM with the argument unchanged.
                code = ProtocolCommand.EFFECT_PARAM.getValue();
                subCommand = DspParam.REVB_RATIO.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置伴奏混音MUSIC MIXER
            case 17:
                Logger2.i("MUSIC_MIXER：" + value);
                code = ProtocolCommand.EFFECT_PARAM.getValue();
                subCommand = DspParam.MUSIC_MIXER.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置 灯效模式 INVALID
            case 18:
                Logger2.i("LED_PATTERN_INVALID：" + value);
                code = ProtocolCommand.EXTEND_PARAMTERS.getValue();
                subCommand = FeatureSwitch.LED_PATTERN.getValue();
                // The argument is discarded: ids 18 to 21 each fix the value to one LedMode
                // constant, so encode(20, anything) always yields LED_PATTERN with the TWINKLE
                // value, and the argument only appears in the log.
                value = LedMode.INVALID.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置 灯效模式 CLOSE，关闭
            case 19:
                Logger2.i("LED_PATTERN_CLOSE：" + value);
                code = ProtocolCommand.EXTEND_PARAMTERS.getValue();
                subCommand = FeatureSwitch.LED_PATTERN.getValue();
                value = LedMode.CLOSE.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;
            // 设置 灯效模式 TWINKLE，闪烁
            case 20:
                Logger2.i("LED_PATTERN_TWINKLE：" + value);
                code = ProtocolCommand.EXTEND_PARAMTERS.getValue();
                subCommand = FeatureSwitch.LED_PATTERN.getValue();
                value = LedMode.TWINKLE.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;
            // 设置 灯效模式 BREATHING，呼吸
            case 21:
                Logger2.i("LED_PATTERN_BREATHING：" + value);
                code = ProtocolCommand.EXTEND_PARAMTERS.getValue();
                subCommand = FeatureSwitch.LED_PATTERN.getValue();
                value = LedMode.BREATHING.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置事件指示模式
            case 28:
                Logger2.i("TWINKLE_MODE：" + value);
                // Ids 28 to 33 use EXTEND_PARAMTERS, the same code as the LED ids, and pass the
                // argument through; only the sub-command tells them apart in the frame.
                code = ProtocolCommand.EXTEND_PARAMTERS.getValue();
                subCommand = FeatureSwitch.EVENT_INDICATOR.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置APP工作状态
            case 29:
                Logger2.i("APP_WORKSTATE：" + value);
                code = ProtocolCommand.EXTEND_PARAMTERS.getValue();
                subCommand = FeatureSwitch.APP_WORKSTATE.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 单击快速设置
            case 30:
                Logger2.i("SINGLE_PRESS_QUICKSET：" + value);
                code = ProtocolCommand.EXTEND_PARAMTERS.getValue();
                subCommand = FeatureSwitch.SINGLE_PRESS_QUICKSET.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 双击快速设置
            case 31:
                Logger2.i("DOUBLE_PRESS_QUICKSET：" + value);
                code = ProtocolCommand.EXTEND_PARAMTERS.getValue();
                subCommand = FeatureSwitch.DOUBLE_PRESS_QUICKSET.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // op_relay
            case 32:
                Logger2.i("OP_RELAY：" + value);
                code = ProtocolCommand.EXTEND_PARAMTERS.getValue();
                subCommand = FeatureSwitch.UE_OP_RELAY.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 语音提示
            case 33:
                Logger2.i("VOICE_PROMPT：" + value);
                code = ProtocolCommand.EXTEND_PARAMTERS.getValue();
                subCommand = FeatureSwitch.VOICE_PROMPT.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置音效
            case 26:
                Logger2.i("SOUND_EFFECT：" + value);
                code = ProtocolCommand.EFFECT_PARAM.getValue();
                subCommand = DspParam.SOUND_EFFECT.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // SN鉴权信息回复
            case 27:
                Logger2.i("SN_CHECK: " + value);
                code = ProtocolCommand.SN_AUTH_RESPONSE.getValue();
                // There is no sub-command here, so -1 fills that slot and the argument becomes the
                // value; a byte-array argument gives value -1 with its bytes in the payload.
                fillFrame(messageFrame, code, -1, value);
                break;

            // 设置DSP的通路
            case 101:
                Logger2.i("DSP_PARAM：" + value);
                code = ProtocolCommand.EFFECT_PARAM.getValue();
                // The bitmap travels as the int value, so it can hold at most 32 bits.
                subCommand = DspParam.DSP_SIGFLOW_BITMAP.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置内外置麦克风自动选择
            case 98:
                Logger2.i("EXT_MIC_AUTOSEL: " + value);
                code = ProtocolCommand.MIC_PARAM.getValue();
                // Ids 98 and 99 reuse MIC_PARAM. The bitmap for 99 is sent whole as the int value,
                // just like the DSP bitmap.
                subCommand = MicParam.MIC_INT_EXT_AUTOSEL.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置麦克风/扬声器激活位图
            case 99:
                Logger2.i("MIC_ACTIVE: " + value);
                code = ProtocolCommand.MIC_PARAM.getValue();
                subCommand = MicParam.MIC_SPK_ACTIVEBITMAP.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 设置音乐消人声
            case 100:
                Logger2.i("DEVOCAL_AUTO：" + value);
                code = ProtocolCommand.EFFECT_PARAM.getValue();
                subCommand = DspParam.MUSIC_DEVOCAL.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 麦克风自定义EQ增益
            case 1000:
                Logger2.i("MIC_USR_DEFINE_MASTER_G：" + value);
                // Ids 1000 to 1005 map onto MIC_PARAM with the master gain followed by bands 1 to
                // 5; the band number is the id minus 1000, so 1003 selects USR_DEF_G_BAND3.
                code = ProtocolCommand.MIC_PARAM.getValue();
                subCommand = MicParam.USR_DEFINE_MASTER_G.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            case 1001:
                Logger2.i("MIC_USR_DEF_G_BAND1：" + value);
                code = ProtocolCommand.MIC_PARAM.getValue();
                subCommand = MicParam.USR_DEF_G_BAND1.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            case 1002:
                Logger2.i("MIC_USR_DEF_G_BAND2：" + value);
                code = ProtocolCommand.MIC_PARAM.getValue();
                subCommand = MicParam.USR_DEF_G_BAND2.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            case 1003:
                Logger2.i("MIC_USR_DEF_G_BAND3：" + value);
                code = ProtocolCommand.MIC_PARAM.getValue();
                subCommand = MicParam.USR_DEF_G_BAND3.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            case 1004:
                Logger2.i("MIC_USR_DEF_G_BAND4：" + value);
                code = ProtocolCommand.MIC_PARAM.getValue();
                subCommand = MicParam.USR_DEF_G_BAND4.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            case 1005:
                Logger2.i("MIC_USR_DEF_G_BAND5：" + value);
                code = ProtocolCommand.MIC_PARAM.getValue();
                subCommand = MicParam.USR_DEF_G_BAND5.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // 扬声器自定义EQ增益
            case 2000:
                Logger2.i("SPK_USR_DEFINE_MASTER_G：" + value);
                // The speaker set mirrors the microphone set under SPK_PARAM: 2000 is the master
                // gain and 2000 plus n selects band n, so 2005 gives USER_DEF_G_BAND5.
                code = ProtocolCommand.SPK_PARAM.getValue();
                subCommand = SpeakerParam.USER_DEFINE_MASTER_G.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            case 2001:
                Logger2.i("SPK_USR_DEF_G_BAND1：" + value);
                code = ProtocolCommand.SPK_PARAM.getValue();
                subCommand = SpeakerParam.USER_DEF_G_BAND1.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            case 2002:
                Logger2.i("SPK_USR_DEF_G_BAND2：" + value);
                code = ProtocolCommand.SPK_PARAM.getValue();
                subCommand = SpeakerParam.USER_DEF_G_BAND2.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            case 2003:
                Logger2.i("SPK_USR_DEF_G_BAND3：" + value);
                code = ProtocolCommand.SPK_PARAM.getValue();
                subCommand = SpeakerParam.USER_DEF_G_BAND3.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            case 2004:
                Logger2.i("SPK_USR_DEF_G_BAND4：" + value);
                code = ProtocolCommand.SPK_PARAM.getValue();
                subCommand = SpeakerParam.USER_DEF_G_BAND4.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            case 2005:
                Logger2.i("SPK_USR_DEF_G_BAND5：" + value);
                code = ProtocolCommand.SPK_PARAM.getValue();
                subCommand = SpeakerParam.USER_DEF_G_BAND5.getValue();
                fillFrame(messageFrame, code, subCommand, value);
                break;

            // NTP时间同步
            case 22:
                Logger.i(TAG, "NTP_SYNC：" + value);
                code = ProtocolCommand.NTP_SYNC.getValue();
                // NTP frames put the argument into both sub-command and value: encode(22, 7)
                // yields NTP_SYNC, 7, 7.
                fillFrame(messageFrame, code, value, value);
                break;

            case 23:
                Logger.i(TAG, "NTP_DELAY_REQ：" + value);
                break;

            case 24:
                Logger.i(TAG, "NTP_DELAY_RESP：" + value);
                code = ProtocolCommand.NTP_DELAY_RESP.getValue();
                // This is the same doubling as NTP_SYNC; an argument that is not an Integer gives
                // -1 in both slots.
                fillFrame(messageFrame, code, value, value);
                break;

            case 25:
                Logger.i(TAG, "NTP_DELAY_RESP_FINAL：" + value);
                code = ProtocolCommand.NTP_DELAY_RESP_FINAL.getValue();
                fillFrame(messageFrame, code, value, value);
                break;

            // 固件升级
            case 0:
                Logger2.i("DFU_BEGIN：" + value);
                code = ProtocolCommand.DFU_BEGIN.getValue();
                // Firmware-update start sends no sub-command (-1) and the argument as the value.
                fillFrame(messageFrame, code, -1, value);
                break;

            case 1:
                Logger2.i("DFU_DATA：" + value);
                code = ProtocolCommand.DFU_DATA.getValue();
                // The argument is ignored here and -1 is written to both slots, so any data
                // therefore rides in the payload that buildFrame set for a byte-array argument.
                fillFrame(messageFrame, code, -1, -1);
                break;

            case 2:
                Logger2.i("DFU_END：" + value);
                code = ProtocolCommand.DFU_END.getValue();
                // End mirrors begin: -1 as the sub-command and the argument as the value.
                fillFrame(messageFrame, code, -1, value);
                break;
        }
    }

    /**
     * 填充MessageFrame
     */
    private final void fillFrame(MessageFrame messageFrame, int command, int subCommand, int value) {
        // All three integers are set together and the payload is left alone, so a payload set by
        // buildFrame survives; the setters are independent, so their order does not matter.
        messageFrame.setCommand(command);
        messageFrame.setSubCommand(subCommand);
        messageFrame.setValue(value);
    }
}

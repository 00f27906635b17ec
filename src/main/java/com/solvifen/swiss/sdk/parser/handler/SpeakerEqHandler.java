/*
 * Reports the speaker's preset EQ, in the same way as the microphone EQ handler. It acts only when
 * firstMsgId maps to SpeakerParam.SYS_PRESET_EQ and the value at offsets 19–20 equals 3. It then
 * reads the index at 21–22, converts it to a SoundMode, and posts 30019 with the id in arg1. In
 * every other case it sends nothing, and it always returns null.
 */
package com.solvifen.swiss.sdk.parser.handler;

import android.os.Handler;
import android.os.Message;

import com.solvifen.swiss.config.SoundMode;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.SpeakerParam;
import com.solvifen.swiss.sdk.util.ByteUtils;
import com.solvifen.swiss.sdk.parser.FrameHandler;
import com.solvifen.swiss.sdk.parser.PacketParser;

public class SpeakerEqHandler implements FrameHandler {

    private Handler handler;
    private int id;

    public SpeakerEqHandler(Handler handler, int id) {
        this.handler = handler;
        this.id = id;
    }

    @Override
    public byte[] parseFrames(byte[] data, PacketParser packetParam) {
        SpeakerParam speakerParam = SpeakerParam.fromCode(packetParam.firstMsgId);
        int sysPresetValueStartIndex = 19;
        int sysPresetValueEndIndex = 20;
        // Always read, even when the parameter turns out not to be SYS_PRESET_EQ.
        int sysPresetValue = ByteUtils.readInt(data, sysPresetValueStartIndex, sysPresetValueEndIndex);

        if (speakerParam == SpeakerParam.SYS_PRESET_EQ && sysPresetValue == 0x03) {
            int sysPresetIndexStartIndex = 21;
            int sysPresetIndexEndIndex = 22;
            int sysPresetIndex = ByteUtils.readInt(data, sysPresetIndexStartIndex, sysPresetIndexEndIndex);
            SoundMode mode = SoundMode.fromValue(sysPresetIndex);
            Message eqMsg = new Message();
            eqMsg.what = 30019;
            eqMsg.obj = mode;
            eqMsg.arg1 = id;
            handler.sendMessage(eqMsg);
        }
        return null;
    }

}

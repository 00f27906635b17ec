/*
 * Reports the microphone's preset EQ. It acts only when firstMsgId maps to SYS_PRESET_EQ and the
 * 2-byte value at offsets 19–20 equals 3. It then reads the preset index at 21–22, converts it to
 * a Tone, and posts 30018 with arg1 set to the id. Otherwise it sends nothing, and it always
 * returns null.
 */
package com.solvifen.swiss.sdk.parser.handler;

import android.os.Handler;
import android.os.Message;

import com.solvifen.swiss.config.Tone;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.MicParam;
import com.solvifen.swiss.sdk.util.ByteUtils;
import com.solvifen.swiss.sdk.parser.FrameHandler;
import com.solvifen.swiss.sdk.parser.PacketParser;

public class EqHandler implements FrameHandler {
    private Handler handler;
    private int id;

    public EqHandler(Handler handler, int id) {
        this.handler = handler;
        this.id = id;
    }

    @Override
    public byte[] parseFrames(byte[] data, PacketParser packetParam) {
        MicParam micParam = MicParam.fromCode(packetParam.firstMsgId);
        int sysPresetValueStartIndex = 19;
        int sysPresetValueEndIndex = 20;
        // Read before the parameter check, so it is computed even for packets that are then
        // ignored.
        int sysPresetValue = ByteUtils.readInt(data, sysPresetValueStartIndex, sysPresetValueEndIndex);

        if (micParam == MicParam.SYS_PRESET_EQ && sysPresetValue == 0x03) {
            int sysPresetIndexStartIndex = 21;
            int sysPresetIndexEndIndex = 22;
            int sysPresetIndex = ByteUtils.readInt(data, sysPresetIndexStartIndex, sysPresetIndexEndIndex);
            Tone mode = Tone.fromValue(sysPresetIndex);
            Message eqMsg = new Message();
            eqMsg.what = 30018;
            eqMsg.obj = mode;
            eqMsg.arg1 = id;
            handler.sendMessage(eqMsg);
        }
        return null;
    }

}

/*
 * Reads DSP parameter reports at fixed offsets and posts up to four messages with the id in arg1.
 * It posts 30005 with the sound effect value when the id at 37–38 is SOUND_EFFECT, and 30006 with
 * the reverb ratio when the id at 19–20 is REVB_RATIO. It always posts 30009 with byte 34 and
 * 30008 with a flag taken from that byte's top bits. It always returns null.
 */
package com.solvifen.swiss.sdk.parser.handler;

import android.os.Handler;
import android.os.Message;

import com.solvifen.swiss.config.Switch;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.DspParam;
import com.solvifen.swiss.sdk.util.ByteUtils;
import com.solvifen.swiss.sdk.parser.FrameHandler;
import com.solvifen.swiss.sdk.parser.PacketParser;

import java.util.Arrays;

public class EffectHandler implements FrameHandler {

    private Handler handler ;
    private int id ;

    public EffectHandler(Handler handler,int id){
        this.handler = handler;
        this.id = id;
    }

    @Override
    public byte[] parseFrames(byte[] packetBytes, PacketParser packetParam) {
        int effectIndexStratIndex = 37;
        int effectInedexEndIndex = 38;
        //效果模式
        if (ByteUtils.readInt(packetBytes, effectIndexStratIndex, effectInedexEndIndex) == DspParam.SOUND_EFFECT.getValue()) {
            Message msg = new Message();
            msg.what = 30005;
            // The effect value is the two bytes right after the id, offsets 39–40.
            msg.obj = ByteUtils.readInt(packetBytes, effectInedexEndIndex + 1, effectInedexEndIndex + 2);
            msg.arg1 = id;
            handler.sendMessage(msg);
        }

        //混响和比例
        int reverRatioStartIndex = 19;
        int reverRatioEndIndex = 20;
        if (ByteUtils.readInt(packetBytes, reverRatioStartIndex, reverRatioEndIndex) == DspParam.REVB_RATIO.getValue()) {
            Message msg = new Message();
            msg.what = 30006;
            // The reverb ratio is the two bytes at offsets 21–22.
            msg.obj = ByteUtils.readInt(packetBytes, reverRatioEndIndex + 1, reverRatioEndIndex + 2);
            msg.arg1 = id;
            handler.sendMessage(msg);
        }

        Message msg1 = new Message();
        // Copies a single byte and reads it unsigned, 0–255. copyOfRange throws if the packet is
        // shorter than 34 bytes.
        int result = ByteUtils.readInt(Arrays.copyOfRange(packetBytes, 34, 35), 0, 0);
        msg1.what = 30009;
        msg1.obj = result;
        msg1.arg1 = id;
        handler.sendMessage(msg1);

        Message msgT= new Message();
        // Keeps the top two bits, 0–3; for example byte 0xC5 (197) gives 3, which is then compared
        // with Switch.OPEN's value.
        byte lightDetection = (byte)(result >> 6 & 0xff);
        msgT.what = 30008;
        msgT.obj = lightDetection == Switch.OPEN.getValue() ? true : false;
        msgT.arg1 = id;
        handler.sendMessage(msgT);
        return null;
    }
}

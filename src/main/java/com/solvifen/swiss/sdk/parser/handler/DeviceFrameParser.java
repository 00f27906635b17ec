package com.solvifen.swiss.sdk.parser.handler;

import android.os.Handler;
import android.os.Message;

import com.solvifen.swiss.sdk.parser.FrameHandler;
import com.solvifen.swiss.sdk.parser.PacketParser;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.StatusItem;
import com.solvifen.swiss.sdk.util.ByteUtils;

/**
 * STATUS_INFO: the status item code is firstMsgId. For the battery item it posts 30004 with the
 * level (bytes 21-22) as obj and the battery state (bytes 23-24) as arg2; other items post nothing.
 */
public class DeviceFrameParser implements FrameHandler {

    private Handler handler;
    private int id;

    public DeviceFrameParser(Handler handler, int id) {
        this.handler = handler;
        this.id = id;
    }

    @Override
    public byte[] parseFrames(byte[] packetBytes, PacketParser packetParam) {
        if (packetParam.firstMsgId == StatusItem.BAT_LEVEL.getCode()) {
            Message msg = new Message();
            msg.what = 30004;
            msg.obj = ByteUtils.readInt(packetBytes, 21, 22);
            msg.arg1 = id;
            msg.arg2 = ByteUtils.readInt(packetBytes, 23, 24);
            handler.sendMessage(msg);
        }
        return null;
    }
}

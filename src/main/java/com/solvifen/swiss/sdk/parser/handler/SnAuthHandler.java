/*
 * Extracts a serial and a machine code from SN auth packets whose 2-byte field at 17–18 equals 28.
 * The serial is bytes 21–36 and the machine code is bytes 37–44, each turned to hex with
 * HashUtils.bytesToHex. SN_AUTH_REPORT posts 30022 with the serial as obj. Challenge and response
 * packets post 30007 with a Bundle holding both strings under "sn" and "machine_code". It always
 * returns null.
 */
package com.solvifen.swiss.sdk.parser.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solvifen.swiss.sdk.util.HashUtils;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.ProtocolCommand;
import com.solvifen.swiss.sdk.util.ByteUtils;
import com.solvifen.swiss.sdk.parser.FrameHandler;
import com.solvifen.swiss.sdk.parser.PacketParser;

import java.util.Arrays;

public class SnAuthHandler implements FrameHandler {

    private Handler handler;
    private int id;

    public SnAuthHandler(Handler handler, int id) {
        this.handler = handler;
        this.id = id;
    }

    @Override
    public byte[] parseFrames(byte[] packetBytes, PacketParser packetParam) {

        //验证SN有效性的包验证 长度位置和长度
        if (28 == ByteUtils.readInt(packetBytes, 17, 18)) {
            //SN码
            byte[] firstBytes = Arrays.copyOfRange(packetBytes, 21, 37);
            //机器码
            byte[] secondBytes = Arrays.copyOfRange(packetBytes, 37, 41);
            // copyOfRange pads with zero bytes when the range passes the array end, and throws
            // only when the start is beyond it.
            byte[] thirdBytes = Arrays.copyOfRange(packetBytes, 41, 43);
            byte[] fourthBytes = Arrays.copyOfRange(packetBytes, 43, 45);
            //SN码
            String sn = HashUtils.bytesToHex(firstBytes);
            //机器码
            String machineCode = HashUtils.bytesToHex(secondBytes) + HashUtils.bytesToHex(thirdBytes) + HashUtils.bytesToHex(fourthBytes);
            if (packetParam.messageId == ProtocolCommand.SN_AUTH_REPORT) {
                Message snAuthMsg = new Message();
                snAuthMsg.what = 30022;
                snAuthMsg.obj = sn;
                snAuthMsg.arg1 = id;
                handler.sendMessage(snAuthMsg);
            } else {
                Message msg = new Message();
                msg.what = 30007;
                msg.arg1 = id;
                Bundle bundle = new Bundle();
                bundle.putString("sn", sn);
                bundle.putString("machine_code", machineCode);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
        return null;
    }
}

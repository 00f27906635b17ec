/*
 * Encodes firmware-update frames. Begin and end commands carry an 8-byte header, the data command
 * carries the frame's raw payload, and any other command gives null, so encode returns null.
 * encode stores the payload in a field before calling the base encode, because the base calls
 * buildPayload, which reads that field.
 */
package com.solvifen.swiss.sdk.protocol.encoder;

import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.OtaTarget;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.ProtocolCommand;
import com.solvifen.swiss.sdk.module.message.MessageFrame;
import com.solvifen.swiss.sdk.protocol.BasePacketEncoder;

public class OtaEncoder extends BasePacketEncoder {
    private byte[] firmwareData = null;

    private byte[] buildOtaHeader(MessageFrame messageFrame) {

        // Bytes 0-1 stay from BODY_HEADER, byte 2 is the OTA target code, byte 3 is zero and bytes
        // 4-7 hold the value big-endian. This 8-byte payload gives a 26-byte frame.
        byte[] otaheader = new byte[8];
        System.arraycopy(BODY_HEADER, 0, otaheader, 0, BODY_HEADER.length);
        otaheader[2] = (byte) OtaTarget.BLUETOOTH_OTA.getCode();
        otaheader[3] = (byte) 0;
        int value = messageFrame.getValue();

        otaheader[4] = (byte) (value >> 24 & 0xff);
        otaheader[5] = (byte) (value >> 16 & 0xff);
        otaheader[6] = (byte) (value >> 8 & 0xff);
        otaheader[7] = (byte) (value & 0xff);
        return otaheader;
    }

    @Override
    public byte[] encode(MessageFrame messageFrame) {

        firmwareData = messageFrame.getPayload();

        return super.encode(messageFrame);
    }

    @Override
    public byte[] buildPayload(MessageFrame messageFrame) {

        if (ProtocolCommand.DFU_BEGIN.getValue() == messageFrame.getCommand() || ProtocolCommand.DFU_END.getValue() == messageFrame.getCommand()) {
            return buildOtaHeader(messageFrame);
        } else if (ProtocolCommand.DFU_DATA.getValue() == messageFrame.getCommand()) {
            // A null payload here makes the base encode return null.
            return firmwareData;
        }
        return null;
    }
}

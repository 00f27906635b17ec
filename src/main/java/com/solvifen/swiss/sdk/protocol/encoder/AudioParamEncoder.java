package com.solvifen.swiss.sdk.protocol.encoder;

import com.solvifen.swiss.sdk.module.message.MessageFrame;
import com.solvifen.swiss.sdk.protocol.BasePacketEncoder;

public class AudioParamEncoder extends BasePacketEncoder {


    @Override
    public byte[] buildPayload(MessageFrame messageFrame) {

        byte[] bodyBytes = new byte[6];
        System.arraycopy(BODY_HEADER, 0, bodyBytes, 0, BODY_HEADER.length);
        // Upper byte is value >> 8, lower is value & 0xFF; 300 gives 0x01, 0x2C. getValue below
        // is split the same way.
        bodyBytes[2] = (byte) ((messageFrame.getSubCommand() >> 8) & 0Xff);
        bodyBytes[3] = (byte) (messageFrame.getSubCommand() & 0xff);
        bodyBytes[4] = (byte) ((messageFrame.getValue() >> 8) & 0Xff);
        bodyBytes[5] = (byte) (messageFrame.getValue() & 0Xff);
        return bodyBytes;

    }
}

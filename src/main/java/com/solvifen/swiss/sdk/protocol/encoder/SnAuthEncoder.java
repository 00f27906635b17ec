/*
 * Encodes the serial-number auth response as a 20-byte payload: AUTH_HEADER with the frame's
 * payload bytes copied in from offset 4. encode saves the payload first, since the base encode
 * calls buildPayload.
 */
package com.solvifen.swiss.sdk.protocol.encoder;

import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.ProtocolCommand;
import com.solvifen.swiss.sdk.module.message.MessageFrame;
import com.solvifen.swiss.sdk.protocol.BasePacketEncoder;

public class SnAuthEncoder extends BasePacketEncoder {

    private byte[] snBytes = null;

    @Override
    public byte[] encode(MessageFrame messageFrame) {
        snBytes = messageFrame.getPayload();

        return super.encode(messageFrame);
    }

    @Override
    public byte[] buildPayload(MessageFrame messageFrame) {
        byte[] bodyBytes = new byte[AUTH_HEADER.length];

        if (ProtocolCommand.SN_AUTH_RESPONSE.getValue() == messageFrame.getCommand()) {

            System.arraycopy(AUTH_HEADER, 0, bodyBytes, 0, AUTH_HEADER.length);
            // snBytes must be non-null and at most 16 bytes, or arraycopy throws. Other commands
            // get the array untouched, still all zeros.
            System.arraycopy(snBytes, 0, bodyBytes, 4, snBytes.length);

        }

        return bodyBytes;
    }
}

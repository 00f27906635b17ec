/*
 * Builds only the 9-byte frame header and ignores the MessageFrame. It copies the preamble, sets
 * the length byte to 9, takes the next shared PacketFactory sequence, stamps the session id and
 * ends with a checksum byte.
 */
package com.solvifen.swiss.sdk.protocol.encoder;

import com.solvifen.swiss.sdk.util.ByteUtils;
import com.solvifen.swiss.sdk.module.message.MessageFrame;
import com.solvifen.swiss.sdk.protocol.PacketEncoder;
import com.solvifen.swiss.sdk.protocol.PacketFactory;

/**
 * 只打包协议报文头
 */

public class BasicHeaderEncoder implements PacketEncoder {


    @Override
    public byte[] encode(MessageFrame messageFrame) {


        byte[] header;
        header = new byte[9];
        System.arraycopy(PacketEncoder.PREAMBLE, 0, header, 0, PacketEncoder.PREAMBLE.length);
        header[3] = (byte) header.length;

        if (PacketFactory.sequence > 255)
            PacketFactory.sequence = 0;

        header[5] = (byte) (PacketFactory.sequence++ & 0xFF);
        header[6] = (byte) (PacketFactory.sessionId & 0xFF);
        // Clears byte 7 from the preamble copy, unlike BasePacketEncoder, which keeps it.
        header[7] = 0;
        header[8] = ByteUtils.prefixChecksum(header, 8);

        return header;
    }


}

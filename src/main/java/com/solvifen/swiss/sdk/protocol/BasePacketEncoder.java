/*
 * Assembles a full frame around a payload that subclasses supply through buildPayload: a 9-byte
 * header, an 8-byte sub-header, the payload and a trailing checksum byte. encode derives both
 * lengths first, because fillSubHeader and fillHeader read them from fields. A null payload makes
 * encode return null.
 */
package com.solvifen.swiss.sdk.protocol;

import com.solvifen.swiss.sdk.util.ByteUtils;
import com.solvifen.swiss.sdk.module.message.MessageFrame;

public abstract class BasePacketEncoder implements PacketEncoder {

    private int payloadLength = -1;
    private int frameLength = -1;

    private byte[] header;
    private byte[] subHeader;
    private byte[] payload;


    private void fillHeader() {
        header = new byte[9];
        System.arraycopy(PREAMBLE, 0, header, 0, PREAMBLE.length);
        if (frameLength > 0) {
            // The cast keeps only the low 8 bits of the length.
            header[3] = (byte) frameLength;
        }
        if (PacketFactory.sequence > 255) PacketFactory.sequence = 0;
        // Sequence and session id come from PacketFactory's shared statics. The checksum byte is
        // computed after the other header bytes are set.
        header[5] = (byte) (PacketFactory.sequence++ & 0xFF);
        header[6] = (byte) (PacketFactory.sessionId & 0xFF);
        header[8] = ByteUtils.prefixChecksum(header, 8);
    }

    private void fillSubHeader(int command) {
        subHeader = new byte[8];
        System.arraycopy(SUB_HEADER, 0, subHeader, 0, SUB_HEADER.length);
        if (payloadLength > 0) {
            subHeader[5] = (byte) (payloadLength & 0Xff);
        }
        subHeader[7] = (byte) (command & 0xFF);
    }

    public abstract byte[] buildPayload(MessageFrame messageFrame);

    @Override
    public byte[] encode(MessageFrame messageFrame) {
        //create payload
        payload = buildPayload(messageFrame);

        if (payload == null)
            return null;
        // For a 6-byte payload, payloadLength = 6 + 8 - 2 = 12 and frameLength = 12 + 12 = 24,
        // which equals 9 + 8 + 6 + 1.
        payloadLength = payload.length + 8 - 2;
        frameLength = payloadLength + 11 + 1;

        //创建子包头
        fillSubHeader(messageFrame.getCommand());
        fillHeader();

        if (header == null || subHeader == null)
            return null;

        final byte[] frameBytes = new byte[frameLength];

        System.arraycopy(header, 0, frameBytes, 0, header.length);
        System.arraycopy(subHeader, 0, frameBytes, 9, subHeader.length);
        System.arraycopy(payload, 0, frameBytes, 17, payload.length);

        frameBytes[frameLength - 1] = ByteUtils.rangeChecksum(frameBytes, 9, frameLength - 1);

        return frameBytes;
    }
}

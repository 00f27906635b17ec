/*
 * Reads packet headers into a holder of the same simple name from the parser package. Packets that
 * pass the check are routed to a FrameHandler from the dispatcher. parseHeader fills in the
 * lengths, the checksum result and the message ids, and decodeFrame proceeds only when the check
 * passed and the message id resolved.
 */
package com.solvifen.swiss.sdk.module.decode;

import com.solvifen.swiss.sdk.util.HashUtils;
import com.solvifen.swiss.dsp.log.Logger2;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.ProtocolCommand;
import com.solvifen.swiss.sdk.util.ByteUtils;
import com.solvifen.swiss.sdk.parser.FrameHandler;
import com.solvifen.swiss.sdk.parser.PacketDispatcher;
import com.solvifen.swiss.sdk.protocol.PacketFactory;

public class PacketParser {

    protected byte[] decodeFrame(byte[] frameData, com.solvifen.swiss.sdk.parser.PacketParser info, PacketDispatcher dispatcher) {
        PacketFactory.sessionId = frameData[5] & 0xFF;
        // When the checksum fails, parseHeader returns before assigning messageId, so those
        // packets end here with checked false.
        if (info.checked && info.messageId != null) {
            FrameHandler frameHandler = dispatcher.createParser(info.messageId);
            if (frameHandler != null) {
                return frameHandler.parseFrames(frameData, info);
            }
        }
        return null;
    }

    /**
     * Reads the packet header; when a payload is present its checksum is verified first.
     */
    protected final com.solvifen.swiss.sdk.parser.PacketParser parseHeader(byte[] frameData) {
        com.solvifen.swiss.sdk.parser.PacketParser info = new com.solvifen.swiss.sdk.parser.PacketParser();
        info.packetLen = ByteUtils.readInt(frameData, 2, 3);
        info.payloadLen = ByteUtils.readInt(frameData, 13, 14);
        // Without a payload the checksum step is skipped, and checked keeps whatever value the
        // holder starts with.
        if (info.payloadLen > 0) {
            // The bounds test comes first so that frameData[packetLen - 1] is never read outside
            // the array. For a 32-byte buffer with packetLen 30, bytes from offset 9 are checked
            // against the byte at index 29.
            info.checked = info.packetLen > 0 && info.packetLen <= frameData.length
                    && ByteUtils.verifyChecksum(frameData, 9, info.packetLen - 1, frameData[info.packetLen - 1]);
            if (!info.checked) {
                HashUtils.dump("parsePacket", frameData);
                Logger2.e("frameData check fail");
                return info;
            }
        }
        info.messageId = ProtocolCommand.fromCode(ByteUtils.readInt(frameData, 15, 16));
        info.firstMsgId = ByteUtils.readInt(frameData, 19, 20);
        return info;
    }
}

/*
 * Records the packet's session byte in PacketFactory, parses the header and passes the buffer to
 * the matching frame handler; otherwise returns null.
 */
package com.solvifen.swiss.sdk.module.decode;

import com.solvifen.swiss.sdk.parser.PacketDispatcher;
import com.solvifen.swiss.sdk.protocol.PacketFactory;

public class PacketDecoder implements Decoder {

    private PacketParser parser;

    public PacketDecoder() {
        parser = new PacketParser();
    }

    @Override
    public byte[] decode(byte[] buffer, PacketDispatcher dispatcher) {
        // Set before parsing, so even a packet that fails the checksum updates the shared session
        // id.
        PacketFactory.sessionId = buffer[5] & 0xFF;
        if (null != parser) {
            com.solvifen.swiss.sdk.parser.PacketParser header = parser.parseHeader(buffer);
            if (null != header) {
                return parser.decodeFrame(buffer, header, dispatcher);
            }
        }
        return null;
    }
}

/*
 * Mutable holder for one packet's header fields; the handlers read messageId, payloadLen,
 * packetLen and firstMsgId from it. The numeric fields start at -1 and messageId at null until
 * assigned.
 */
package com.solvifen.swiss.sdk.parser;

import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.ProtocolCommand;

public class PacketParser {
    public boolean checked = false;
    public int packetLen = -1;
    public ProtocolCommand messageId = null;
    public int payloadLen = -1;
    public int firstMsgId = -1;

    @Override
    public String toString() {
        return "PacketParser{" +
                "checked=" + checked +
                ", packetLen=" + packetLen +
                ", messageId=" + messageId +
                ", payloadLen=" + payloadLen +
                ", firstMsgId=" + firstMsgId +
                '}';
    }
}

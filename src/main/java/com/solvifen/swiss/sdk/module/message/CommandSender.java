/*
 * Turns a command id and a value into encoded bytes: a PacketBuilder fills a MessageFrame, and an
 * encoder from PacketFactory then serializes that frame.
 */
package com.solvifen.swiss.sdk.module.message;

import com.solvifen.swiss.sdk.protocol.PacketEncoder;
import com.solvifen.swiss.sdk.protocol.PacketFactory;

public class CommandSender implements CommandEncoder {

    private PacketBuilder builder;

    {
        builder = new PacketBuilder();
    }

    public CommandSender() {
        super();
    }

    @Override
    public <T> byte[] encode(int command, T value) {
        if (null == builder) {
            return null;
        }
        MessageFrame messageFrame = builder.buildFrame(command, value);
        // The encoder is chosen by the frame's protocol command code, not by the caller's id. If
        // no encoder is found for that code, the result is null.
        PacketEncoder messageEncoder = PacketFactory.getInstance().createEncoder(messageFrame.getCommand());
        if (null == messageEncoder) {
            return null;
        }
        return messageEncoder.encode(messageFrame);
    }
}

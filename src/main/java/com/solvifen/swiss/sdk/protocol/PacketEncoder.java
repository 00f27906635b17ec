/*
 * Contract for turning a MessageFrame into frame bytes, plus shared byte templates that encoders
 * copy into their headers and payloads before filling fields.
 */
package com.solvifen.swiss.sdk.protocol;

import com.solvifen.swiss.sdk.module.message.MessageFrame;

public interface PacketEncoder {
    byte[] PREAMBLE = new byte[]{-1, 90, 0, 22, 64, 0, 0, 2, 0};
    byte[] SUB_HEADER = new byte[]{0, 0, 'S', 'S', 0, 12, 0, 0};
    byte[] BODY_HEADER = new byte[]{0, 6, 0, 0, 0, 0};

    byte[] AUTH_HEADER = new byte[]{0, 20, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};


    byte[] encode(MessageFrame messageFrame);
}

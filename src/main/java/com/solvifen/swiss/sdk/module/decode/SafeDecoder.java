/*
 * Delegates to a PacketDecoder and returns null when CheckUtils.isValid rejects it; the buffer
 * itself gets no extra checks.
 */
package com.solvifen.swiss.sdk.module.decode;

import com.solvifen.swiss.sdk.util.CheckUtils;
import com.solvifen.swiss.sdk.parser.PacketDispatcher;

public class SafeDecoder implements Decoder {

    private Decoder fallback;

    public SafeDecoder() {
        fallback = new PacketDecoder();
    }

    @Override
    public byte[] decode(byte[] buffer, PacketDispatcher dispatcher) {
        if (CheckUtils.isValid(fallback)) {
            return fallback.decode(buffer, dispatcher);
        }
        return null;
    }
}

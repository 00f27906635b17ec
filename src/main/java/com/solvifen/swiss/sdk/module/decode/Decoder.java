/*
 * Turns a raw packet buffer into bytes, with the dispatcher choosing the handler.
 */
package com.solvifen.swiss.sdk.module.decode;

import com.solvifen.swiss.sdk.parser.PacketDispatcher;

public interface Decoder {

    byte[] decode(byte[] buffer, PacketDispatcher dispatcher);
}

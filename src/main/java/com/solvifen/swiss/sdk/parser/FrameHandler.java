package com.solvifen.swiss.sdk.parser;

/**
 * Handles one packet of a command; returns the payload it cuts out (audio) or null.
 */
public interface FrameHandler {
    byte[] parseFrames(byte[] packetBytes, PacketParser packetParam);
}

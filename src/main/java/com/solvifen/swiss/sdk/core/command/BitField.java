package com.solvifen.swiss.sdk.core.command;

/**
 * A small field packed into a device code by BroadcastUtils.
 */
public interface BitField {
    int getValue();
}

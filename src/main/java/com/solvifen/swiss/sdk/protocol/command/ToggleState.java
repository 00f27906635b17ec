package com.solvifen.swiss.sdk.protocol.command;

import com.solvifen.swiss.sdk.core.command.BitField;

/**
 * The four values of a two-bit field of a scene or status code.
 */
public enum ToggleState implements BitField {
    CLOSE(0), OPEN(1), THIRD(2), FOURTH(3);

    private int value;

    ToggleState(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}

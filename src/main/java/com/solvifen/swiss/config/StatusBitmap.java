/*
 * Status states whose codes come from BroadcastUtils.packBits2 over two ToggleState values, with a
 * lookup from the literals 0x01 to 0x04 and a setter for a constant's code.
 */
package com.solvifen.swiss.config;

import com.solvifen.swiss.sdk.protocol.command.ToggleState;
import com.solvifen.swiss.sdk.util.BroadcastUtils;

public enum StatusBitmap {

    BITMAP_MIKE_ACTIVE(BroadcastUtils.packBits2(ToggleState.OPEN, ToggleState.CLOSE)),
    BITMAP_HEADSET_ACTIVE(BroadcastUtils.packBits2(ToggleState.CLOSE, ToggleState.THIRD)),
    BITMAP_BOTH_ACTIVE(BroadcastUtils.packBits2(ToggleState.OPEN, ToggleState.THIRD)),
    BITMAP_BOTH_INACTIVE(BroadcastUtils.packBits2(ToggleState.CLOSE, ToggleState.CLOSE));

    private int value;

    private StatusBitmap(int value){
        this.value = value;
    }
    /**
     * Matches fixed literals, not the stored value, so setValue does not change what this returns;
     * other codes give null.
     */
    public static StatusBitmap fromValue(int value){
        switch (value){
            case 0x01:
                return StatusBitmap.BITMAP_MIKE_ACTIVE;
            case 0x02:
                return StatusBitmap.BITMAP_HEADSET_ACTIVE;
            case 0x03:
                return StatusBitmap.BITMAP_BOTH_ACTIVE;
            case 0x04:
                return StatusBitmap.BITMAP_BOTH_INACTIVE;
            default:
                return null;
        }
    }

    public int getValue(){
        return value;
    }

    /**
     * Enum constants are single shared instances, so this changes the code seen by every user of
     * the constant.
     */
    public void setValue(int value){
        this.value = value;
    }
}

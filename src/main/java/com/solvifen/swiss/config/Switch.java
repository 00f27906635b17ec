/*
 * Two-state switch coded 0 for CLOSE and 1 for OPEN.
 */
package com.solvifen.swiss.config;

public enum Switch {
    CLOSE(0), OPEN(1);
    private int value;
    private Switch(int value){
        this.value = value;
    }
    /**
     * Any other code gives null, not CLOSE.
     */
    public static Switch fromValue(int value){
        switch (value)
        {
            case 0: return CLOSE;
            case 1: return OPEN;
            default: return null;
        }
    }
    public int getValue(){
        return value;
    }
}

/*
 * Four levels coded 0 to 3, with lookup from code to level.
 */
package com.solvifen.swiss.config;

public enum Level {
    OFF(0), LOW(1), MEDIUM(2), HIGHT(3);
    private int value;
    private Level(int value) {
        this.value = value;
    }
    public int getValue(){
        return value;
    }
    /**
     * Returns null for any code outside 0..3, so callers must check the result before using it; 3
     * maps to HIGHT.
     */
    public static Level fromValue(int value){
        switch (value){
            case 0:
                return OFF;
            case 1:
                return LOW;
            case 2:
                return MEDIUM;
            case 3:
                return HIGHT;
            default:
                return null;
        }
    }
}

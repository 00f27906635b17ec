/*
 * Four sound modes coded 0 to 3, with lookup both ways.
 */
package com.solvifen.swiss.config;

public enum SoundMode {
    NORMAL(0),VOCAL(1),POPULAR(2),SUBWOOFER(3);
    private int value;
    private SoundMode(int value){
        this.value = value;
    }
    /**
     * Codes outside 0..3 give NORMAL, so an unknown code decodes like 0 instead of failing.
     */
    public static SoundMode fromValue(int value)
    {
        switch (value)
        {
            case 0:
                return NORMAL;
            case 1:
                return VOCAL;
            case 2:
                return POPULAR;
            case 3:
                return SUBWOOFER;
            default:
                return NORMAL;
        }
    }
    public int getValue(){
        return value;
    }
}

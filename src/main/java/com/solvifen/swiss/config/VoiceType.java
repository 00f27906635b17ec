/*
 * Six voice types coded 0 to 5, with a static lookup from code to type and getValue for the
 * reverse.
 */
package com.solvifen.swiss.config;

public enum VoiceType {
    DEFAULT(0), MAN(1), WOMAN(2), CHILDREN(3),ELECTRIC(4), MACHINE(5);
    private int value;
    private VoiceType(int value){
        this.value = value;
    }
    public int getValue(){
        return value;
    }
    /**
     * Codes outside 0..5, such as 6 or -1, give DEFAULT, the same as 0, instead of null.
     */
    public static VoiceType fromValue(int value){
        switch (value)
        {
            case 0:
                return DEFAULT;
            case 1:
                return MAN;
            case 2:
                return WOMAN;
            case 3:
                return CHILDREN;
            case 4:
                return ELECTRIC;
            case 5:
                return MACHINE;
            default:
                return DEFAULT;
        }
    }
}

/*
 * Four media keys, each bound to a 16-bit code, with a static lookup from code to key.
 */
package com.solvifen.swiss.config;

public enum MediaKey {
    PLAYPAUSE(0x4045),
    STOP(0x4046),
    PLAY(0x4054),
    PAUSE(0x4055);
    private int value;

    private MediaKey(int value) {
        this.value = value;
    }
    /**
     * Any code other than the four listed, such as 0x4047, gives PLAYPAUSE rather than null.
     */
    public static MediaKey fromValue(int value){
        switch (value){
            case 0x4045:
                return PLAYPAUSE;
            case 0x4046:
                return STOP;
            case 0x4054:
                return PLAY;
            case 0x4055:
                return PAUSE;
            default:
                return PLAYPAUSE;
        }
    }

    public int getValue() {
        return value;
    }
}

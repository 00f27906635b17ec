/*
 * Three bit-rate levels, each tied to an integer code, with a lookup back from code to level.
 */
package com.solvifen.swiss.config;

public enum BitRate {
    HIGH_BITRATE(190),
    MEDIUM_BITRATE(170),
    LOW_BITRATE(140);

    private int value;

    BitRate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    /**
     * Instance method whose receiver is ignored; codes other than 170 and 140 give HIGH_BITRATE.
     */
    public BitRate fromValue(int value) {
        switch (value) {
            case 190:
                return HIGH_BITRATE;
            case 170:
                return MEDIUM_BITRATE;
            case 140:
                return LOW_BITRATE;
            default:
                return HIGH_BITRATE;
        }
    }

}

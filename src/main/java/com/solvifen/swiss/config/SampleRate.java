/*
 * Two sample-rate settings coded 0 and 1, with lookup both ways.
 */
package com.solvifen.swiss.config;

public enum SampleRate {
    SAMPLE_RATE_44K(0),
    SAMPLE_RATE_48K(1);
    private int value;
    private SampleRate(int value) {
        this.value = value;
    }
    /**
     * Any code other than 1, including negatives, gives SAMPLE_RATE_44K.
     */
    public static SampleRate fromValue(int value){
        switch (value){
            case 0:
                return SAMPLE_RATE_44K;
            case 1:
                return SAMPLE_RATE_48K;
            default:
                return SAMPLE_RATE_44K;
        }
    }
    public int getValue(){
        return this.value;
    }
}

/*
 * Eleven button events, each bound to a code from 0x00 to 0x0a; fromValue turns a code into its
 * event and getValue gives the code back.
 */
package com.solvifen.swiss.config;

public enum ButtonEvent {

    NORMAL(0x00),
    PRESS_EVENT(0x01),
    PLAYPAUSE_EVENT(0x02),
    PLAY_EVENT(0x03),
    PAUSE_EVENT(0x04),
    STOP_EVENT(0x05),
    SKIP_FORWARD_EVENT(0x06),
    SKIP_BACKWARD_EVENT(0x07),
    SKIP_DIALER_EVENT(0x08),
    DIAL_LAST_NUMBER_EVENT(0x09),
    UNDEFINED_EVENT(0x0a);

    private int value;

    private ButtonEvent(int value) {
        this.value = value;
    }
    /**
     * Codes outside 0x00..0x0a, including negatives, fall back to NORMAL, so an unknown code can't
     * be told apart from 0x00; UNDEFINED_EVENT comes only from 0x0a.
     */
    public static ButtonEvent fromValue(int value) {
        switch (value){
            case 0x00:
                return NORMAL;
            case 0x01:
                return PRESS_EVENT;
            case 0x02:
                return PLAYPAUSE_EVENT;
            case 0x03:
                return PLAY_EVENT;
            case 0x04:
                return PAUSE_EVENT;
            case 0x05:
                return STOP_EVENT;
            case 0x06:
                return SKIP_FORWARD_EVENT;
            case 0x07:
                return SKIP_BACKWARD_EVENT;
            case 0x08:
                return SKIP_DIALER_EVENT;
            case 0x09:
                return DIAL_LAST_NUMBER_EVENT;
            case 0x0a:
                return UNDEFINED_EVENT;
            default:
                return NORMAL;
        }
    }

    public int getValue() {
        return value;
    }
}

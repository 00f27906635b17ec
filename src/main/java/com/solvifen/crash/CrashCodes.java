/*
 * Groups integer error codes as compile-time constants in two inner classes: one for recording
 * start, pause, stop and failure, and one for event start and stop.
 */
package com.solvifen.crash;

/**
 * crash错误码收集
 */
public class CrashCodes {
    public class DeviceCodes {
        public static final int recordStartCode = 120101;
        public static final int recordPauseCode = 120102;
        public static final int recordStopCode = 120103;
        public static final int recordFailCode = 130101;
    }

    public class EventCodes {
        public static final int eventStartCode = 100601;
        public static final int eventStopCode = 100603;
    }
}

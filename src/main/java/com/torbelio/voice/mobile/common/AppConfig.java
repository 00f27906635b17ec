package com.torbelio.voice.mobile.common;

/**
 * App-wide configuration. The firmware update server is a setting (system property
 * audiowow.firmware.url) that runs and tests point at their own server.
 */
public class AppConfig {
    public static String FIRMWARE_URL = System.getProperty("audiowow.firmware.url", "http://127.0.0.1:8080/firmware");
}

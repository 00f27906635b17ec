package com.torbelio.voice.mobile.config;

/**
 * Addresses of the app's server APIs. The update server is a setting (system property
 * audiowow.update.url) that runs and tests point at their own server.
 */
public class ApiConfig {
    public static String UPDATE_URL = System.getProperty("audiowow.update.url", "http://127.0.0.1:8080/app");
}

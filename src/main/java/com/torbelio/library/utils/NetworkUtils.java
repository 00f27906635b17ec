/*
 * Two reachability checks: one asks ConnectivityManager for a connected active network without
 * touching the net, and the other sends a HEAD request to a probe address.
 */
package com.torbelio.library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether Google's site answers within 3 s (the address can be set with the system property
     * audiowow.probe.google). Blocks: call it off the main thread.
     */
    public static boolean isGoogleAvailable() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(System.getProperty("audiowow.probe.google", "https://www.google.com")).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("HEAD");
            // Any status below 400 counts, so a redirect still means reachable.
            return connection.getResponseCode() < 400;
        } catch (IOException e) {
            // Timeouts, unresolved hosts and a malformed probe address all end here as false.
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

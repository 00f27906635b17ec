/*
 * Holds SDK-wide static settings and runs authentication once per process. Callers set the
 * context, appKey and appValue before authenticate(). That call creates a native handle, checks it
 * natively and, when the network is up, confirms the key with AuthService in the background. The
 * static flags record progress and result for every later call.
 */
package com.solvifen.swiss.sdk;

import android.content.Context;
import android.os.Environment;

import com.solvifen.swiss.error.SwissException;
import com.solvifen.swiss.listener.FileResultListener;
import com.solvifen.swiss.sdk.product.SdkConfig;
import com.solvifen.swiss.sdk.util.DeviceUtils;

public class SDKHelper {
    private static Context context;
    private static String serialNumber = "";
    private static boolean enabled = true;
    private static String appKey = "";
    private static String appValue = "";
    /**
     * Resolved once when the class initializes, from the external storage root.
     */
    private static String baseDir = Environment.getExternalStorageDirectory() + "/swiss/";
    /**
     * Zero means the native handle has not been created yet; once set it is reused.
     */
    private static long handle = 0;

    static {
        System.loadLibrary("jni-authenticate");
    }

    private native static long init(Object context, byte[] appKey, byte[] appValue);

    public static void setContext(Context con) {
        context = con;
    }

    public static void setSerialNumber(String number) {
        serialNumber = number;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static Context getContext() {
        return context;
    }

    public static String getSerialNumber() {
        return serialNumber;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void setAppValue(String value) {
        appValue = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public interface AuthCallback {
        void onSuccess(String code, String message);

        void onFailure(String code, String errorMsg);
    }

    // 0 = not started, 1 = in progress, 2 = finished
    public static int authState = 0;
    public static boolean authenticated = false;

    private native static boolean checkAuthenticate(long handle);

    /**
     * Later calls return the stored result without checking again, and while the background check
     * runs, state stays 1 and the local result is returned.
     */
    public static synchronized boolean authenticate() {
        if (authState == 2) {
            return authenticated;
        } else if (authState == 1) {
            return authenticated;
        } else {
            if (context == null || appKey.isEmpty() || appValue.isEmpty()) {
                throw new SwissException(10000, "error initialize");
            }

            // State becomes 1 before the native check, so if that check fails and throws, later
            // calls return false instead of throwing again.
            authState = 1;

            if (handle == 0) {
                handle = init(context, appKey.getBytes(), appValue.getBytes());
            }

            authenticated = checkAuthenticate(handle);

            if (!authenticated) {
                throw new SwissException(10003, "error code =10003 case: authenticate failed, incorrect appKey or appValue");
            }

            if (authenticated && DeviceUtils.isNetworkAvailable(context)) {
                AuthService.verifyAppKey(appKey, appValue, new FileResultListener() {
                    @Override
                    public void onFileResult(boolean success, String filePathOrUrl, String errorMessage) {
                        // The server result replaces the native one, so a later call can see false
                        // even though this call returned true.
                        authenticated = success;
                        authState = 2;
                    }
                });
            } else {
                authState = 2;
            }

            return authenticated;
        }
    }

    public static String getVersion() {
        return SdkConfig.version;
    }
}

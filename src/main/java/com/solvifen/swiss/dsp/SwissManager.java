/*
 * Static entry point that forwards debug and version calls to SDKHelper. On initialization it
 * stores the application context, a generated serial number and the app credentials there.
 */
package com.solvifen.swiss.dsp;

import android.content.Context;

import com.solvifen.swiss.error.SwissException;
import com.solvifen.swiss.sdk.SDKHelper;

public class SwissManager {

    public static void setDebug(boolean enabled) {
        SDKHelper.setEnabled(enabled);
    }

    public static String getVersion() {
        return SDKHelper.getVersion();
    }

    // Passes no authentication parameters, so initialize() always throws.
    @Deprecated
    public static void init(Context context) {
        initialize(context, null, null);
    }

    /**
     * @param context application context
     * @param appKey  authentication code
     */
    public static void initialize(Context context, String appKey, String appValue) {
        // The context and serial are stored before the credential check, so they stay set even
        // when it throws. The serial is package name, underscore, milliseconds, e.g. "pkg_12345".
        SDKHelper.setContext(context.getApplicationContext());
        SDKHelper.setSerialNumber(context.getPackageName() + "_" + System.currentTimeMillis());
        if (appKey == null || appValue == null) {
            throw new SwissException(10001, "error code =10001 case: no authenticate paramter at SWSDKManager.init()");
        }
        SDKHelper.setAppKey(appKey);
        SDKHelper.setAppValue(appValue);
    }
}

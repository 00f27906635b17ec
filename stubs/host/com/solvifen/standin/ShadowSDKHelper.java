package com.solvifen.standin;

import com.solvifen.swiss.sdk.SDKHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the licence check jni-authenticate behind SDKHelper: it always refuses. Nothing in
 * the product passes the check; tests set SDKHelper.authState and authenticated themselves.
 */
@Implements(value = SDKHelper.class, isInAndroidSdk = false)
public class ShadowSDKHelper {
    @Implementation
    protected static long init(Object context, byte[] appKey, byte[] appValue) {
        return 1;
    }

    @Implementation
    protected static boolean checkAuthenticate(long handle) {
        return false;
    }
}

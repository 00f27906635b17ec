package com.solvifen.standin;

import com.torbelio.library.utils.DataHandleUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library jni-datahandle behind DataHandleUtils: a stand-in 3DES key and IV (not
 * the product's), and the cipher text passed through unchanged, so the app's own firmware-info file
 * round-trips.
 */
@Implements(value = DataHandleUtils.class, isInAndroidSdk = false)
public class ShadowDataHandleUtils {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String getSecretKey() {
        return "standin-key-0123456789ab";
    }

    @Implementation
    protected static String getSecretIv() {
        return "standiv0";
    }

    @Implementation
    protected static String hanleCipherText(String secretText, boolean encrypt) {
        return secretText;
    }
}

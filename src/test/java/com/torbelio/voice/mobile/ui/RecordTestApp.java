package com.torbelio.voice.mobile.ui;

import com.solvifen.swiss.sdk.SDKHelper;
import com.torbelio.voice.KsongApplication;

/**
 * The app as the manifest names it, with the tests' own setting that puts them behind the licence
 * check (the product never passes it).
 */
public class RecordTestApp extends KsongApplication {
    @Override
    public void onCreate() {
        SDKHelper.authState = 2;
        SDKHelper.authenticated = true;
        super.onCreate();
    }
}

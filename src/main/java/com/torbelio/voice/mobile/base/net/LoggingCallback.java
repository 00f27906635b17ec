/*
 * Default Callback that ignores onBefore and logs onError's text and each onAfter at error level
 * under one tag. requestFirmware reports through a callback of this type.
 */
package com.torbelio.voice.mobile.base.net;

import com.solvifen.alaya.util.LogUtils;

public class LoggingCallback implements Callback{
    private static final String TAG = "BaseCallback";
    @Override
    public void onBefore(Object request, int id) {

    }

    @Override
    public void onError(Object call, int status, String errorText) {
        LogUtils.error(TAG, "onError："  +errorText);
    }

    @Override
    public void onAfter(Object id) {
        LogUtils.error(TAG, "onAfter");
    }
}

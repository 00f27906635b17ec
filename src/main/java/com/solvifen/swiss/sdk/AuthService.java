/*
 * Sends credential checks to the remote auth service without blocking: each method builds form
 * parameters, wraps them in an HttpPostTask and hands it to the shared TaskScheduler. The callback
 * maps success and failure onto the listener's onFileResult, passing the server code as the second
 * argument, so callers read that argument as a result code.
 */
package com.solvifen.swiss.sdk;

import com.solvifen.swiss.listener.FileResultListener;
import com.solvifen.swiss.sdk.util.HashUtils;
import com.solvifen.swiss.sdk.async.worker.HttpPostTask;
import com.solvifen.swiss.sdk.async.worker.TaskScheduler;

import java.util.HashMap;
import java.util.Map;

public class AuthService {

    public static void verifyAppKey(String appKey, String appValue, final FileResultListener listener) {
        String url = "https://sdk.audio-sdk.example/v1/auth/checkSdk";
        Map<String, String> params = new HashMap<>();
        params.put("appKey", appKey);
        params.put("appValue", appValue);
        // The check code is the hash of appKey and appValue concatenated in that order.
        params.put("checkCode", HashUtils.hash(appKey + appValue));

        HttpPostTask httpTask = new HttpPostTask(url, params, new SDKHelper.AuthCallback() {
            @Override
            public void onSuccess(String code, String message) {
                listener.onFileResult(true,code,message);
            }

            @Override
            public void onFailure(String code,String errorMsg) {
                listener.onFileResult(false,code,errorMsg);
            }
        }, true);
        // Returns at once; the listener is called later from the callback.
        TaskScheduler.getInstance().execute(httpTask);

    }


    public static void verifySerialNumber(String serialNumber, String deviceMac,final FileResultListener listener) {
        String url = "https://sdk.audio-sdk.example/v1/auth/checkSerialNumber";
        Map<String, String> params = new HashMap<>();
        params.put("serialNumber", serialNumber);
        // The device MAC is sent under the machineCode field name.
        params.put("machineCode", deviceMac);

        HttpPostTask httpTask = new HttpPostTask(url, params, new SDKHelper.AuthCallback() {
            @Override
            public void onSuccess(String code,String message) {
                listener.onFileResult(true,code,message);
            }

            @Override
            public void onFailure(String code,String errorMsg) {
                listener.onFileResult(false,code,errorMsg);
            }
        },true);

        TaskScheduler.getInstance().execute(httpTask);
    }
}

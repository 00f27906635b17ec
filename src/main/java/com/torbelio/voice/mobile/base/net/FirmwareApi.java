/*
 * Queries the firmware server with data about the connected device and keeps a small encrypted
 * record of firmware info on disk. requestFirmware sends a GET with the app package and version,
 * the locale and the device's firmware and hardware versions. It parses the JSON reply into
 * firmwareBeans[i] and reports onBefore(null, 0) for a status 0 reply or onError with status -1
 * otherwise, forwarding okgo's onAfter as well. saveFirmwareInfo loads the stored record, changes
 * one key and writes it back encrypted under the app's external "auth" folder, and
 * loadFirmwareInfo reads and decrypts it.
 */
package com.torbelio.voice.mobile.base.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.torbelio.library.utils.DataHandleUtils;
import com.torbelio.voice.mobile.anim.RequestBuilder;
import com.torbelio.voice.mobile.common.AppConfig;
import com.torbelio.voice.mobile.entry.FirmwareBean;
import com.torbelio.voice.mobile.entry.FirmwareInfoBean;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.util.SystemUtils;
import com.solvifen.alaya.video.lib.util.TextUtil;
import com.solvifen.swiss.dsp.DeviceConnector;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 检测固件版本api
 *
 */

public class FirmwareApi {

    public static final String INFO_FILE_NAME = "firmware_info.txt";
    public static final String TAG = FirmwareApi.class.getSimpleName();
    /**
     * One slot per request index i; an i outside 0..1 throws ArrayIndexOutOfBoundsException inside
     * the response handler. Because the array is static and shared, a later reply for the same i
     * overwrites the earlier one.
     */
    public static FirmwareBean[] firmwareBeans = new FirmwareBean[2];


    public static void requestFirmware(Context activity, final int i, final LoggingCallback callback) {
        String packName = activity.getPackageName();
        String apkVer = SystemUtils.getVersion(activity);
        int system = 0;
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = activity.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = activity.getResources().getConfiguration().locale;
        }
        // E.g. English in the US gives "en_US", and a locale without a country gives "en_".
        String lang = locale.getLanguage() +"_"+locale.getCountry();
        HashMap<String, Object> params = new HashMap();
        params.put("type", 2);
        params.put("packName", packName);
        params.put("system", system);
        params.put("lang", lang);
        params.put("appVersion", apkVer);
        String fVersion = DeviceConnector.getInstance().getStatus().getFirmwareVersion();
        params.put("firmwareVersion", fVersion);
        String hVersion = DeviceConnector.getInstance().getStatus().getHardwareVersion();
        params.put("hardwareVersion", hVersion);
        GetRequest request = RequestBuilder.buildGetRequest(AppConfig.FIRMWARE_URL, AppConfig.FIRMWARE_URL, params);
        //设置连接超时
        request.connTimeOut(5000);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String body, Call call, Response response) {
                //网络请求成功
                handleResponse(body, call, response);

            }

            @Override
            public void onAfter(String s, Exception e) {
                notifyAfter(s, e);
            }

            public void notifyAfter(String s, Exception e) {
                // Only the body string is passed on; the exception given to onAfter is dropped.
                callback.onAfter(s);
            }

            public void handleResponse(String body, Call call, Response response) {
                // An empty body goes to onError with -1 and no text.
                if (!TextUtils.isEmpty(body)) {
                    try {
                        firmwareBeans[i] = GsonUtil.fromJson2(body, FirmwareBean.class);
                        // Status 0 counts as success and is signalled through onBefore(null, 0). A
                        // null bean or any other status gives onError with -1 and no text, yet the
                        // parsed bean stays stored in firmwareBeans[i].
                        if (null != firmwareBeans[i] && firmwareBeans[i].getStatus() == 0) {
                            callback.onBefore(null, 0);
                        } else {
                            callback.onError(response, -1, null);
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        callback.onError(response, -1, e.toString());
                    }
                } else {
                    callback.onError(response, -1, null);
                }

            }


            @Override
            public void onError(Call call, Response response, Exception e) {
                Log.i("postObj", "onError");
                // Transport failures also report -1, with the exception text.
                callback.onError(response, -1, e.toString());
            }
        });
    }



    public static void downloadFile(final FileCallback callback) {
    }

    /**
     * 记录固件信息到本地文本
     */
    public static void saveFirmwareInfo(Context context, String key, String value, String data) {
        // Read-modify-write: it starts from the stored record, or from a new empty one when that
        // can't be read, sets one key, then encrypts the JSON and writes it. Any exception is only
        // printed.
        try {
            FirmwareInfoBean cloudInfo = loadFirmwareInfo(context);
            cloudInfo.setValue(key, value,data);
            String result = DataHandleUtils.encrypt(GsonUtil.toJson(cloudInfo));
            TextUtil.writeTextFile(result, context.getExternalFilesDir("auth") + File.separator + INFO_FILE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure in reading, decrypting or parsing, or empty decrypted text, returns a new empty
     * FirmwareInfoBean instead of throwing.
     */
    public static FirmwareInfoBean loadFirmwareInfo(Context b) {
        try {
            String result = TextUtil.readAuthText(b, INFO_FILE_NAME);
            result = DataHandleUtils.decrypt(result);
            if (!TextUtils.isEmpty(result)) {
                return GsonUtil.fromJson2(result, FirmwareInfoBean.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new FirmwareInfoBean();
    }

    public static String getFileMD5(File file) {
        return FileUtils.getFileMD5(file);
    }
}

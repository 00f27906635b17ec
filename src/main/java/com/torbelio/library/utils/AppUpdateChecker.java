/*
 * Queries an update endpoint with the app's package name, version name and locale, then parses the
 * JSON reply into an AppUpdateBean kept in a static field. It forwards the outcome to the caller's
 * callback. getUpdateInfo returns null until a response has arrived, or when a reply parses to
 * null, and each new check overwrites the stored value.
 */
package com.torbelio.library.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.torbelio.voice.mobile.base.net.GsonUtil;
import com.torbelio.voice.mobile.config.ApiConfig;
import com.torbelio.voice.mobile.entry.AppUpdateBean;
import com.torbelio.voice.mobile.anim.RequestBuilder;
import com.solvifen.alaya.util.SystemUtils;

import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

public class AppUpdateChecker {

	public static final String TAG = "a";
	
	/**
	 * Shared by all callers and rewritten on every HTTP success, even when the status is non-zero,
	 * so it can hold a bean that was reported to the callback as an error.
	 */
	private static AppUpdateBean updateInfo;
	
	/**
	 * 检查版本更新
	 * 
	 * @param context
	 * @param callback
	 */
	public static void checkAppUpdate(final Context context, final StringCallback callback) {
		// App包名
		String packName = context.getPackageName();
        // App版本名
        String versionName = SystemUtils.getVersion(context);
        
        Locale loc;
        // From N on, the configuration holds a locale list whose first entry is the primary
        // locale; older versions have only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        	loc = context.getResources().getConfiguration().getLocales().get(0);
        }else {
        	loc = context.getResources().getConfiguration().locale;
        }
        // For example, English in the US gives "en_US", and a locale with no country gives "en_".
        String lang = loc.getLanguage()+"_"+loc.getCountry();

        HashMap<String, Object> params = new HashMap<>();
		params.put("packName", packName);
		params.put("system", 0);
		params.put("version", versionName);
		params.put("lang", lang);

		GetRequest request = RequestBuilder.buildGetRequest(
				ApiConfig.UPDATE_URL, ApiConfig.UPDATE_URL, params);
        // The connection timeout is 5000 ms.
        request.connTimeOut(5000L).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
            	updateInfo = GsonUtil.fromJson2(s, AppUpdateBean.class);
                // Only status 0 counts as success; a null parse or any other status goes to the
                // caller's onError with a null exception, so that handler must accept a null
                // exception.
                if(updateInfo != null && updateInfo.getStatus() == 0){
                	if (callback != null) callback.onSuccess(s, call, response);
                }else{
                	if (callback != null) callback.onError(call, response, null);
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
            	Log.e(TAG, "onError: "+e.toString());
            	if (callback != null) callback.onError(call, response, e);
            }

        });
	}
	
	
	// 获取升级信息
	public static AppUpdateBean getUpdateInfo() {
		return updateInfo;
	}

}

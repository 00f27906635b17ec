/*
 * Builds OkGo GET and POST requests from a parameter map and attaches the caller's tag. GET adds
 * map entries as query parameters, while POST serializes the whole map with Gson into an
 * application/json body and logs that JSON.
 */
package com.torbelio.voice.mobile.anim;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.solvifen.alaya.util.LogUtils;

import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RequestBuilder {
    public final static String TAG = "f";

    public static GetRequest buildGetRequest(Object tag, String url, Map<String, Object> paramMaps) {
        GetRequest request = OkGo.get(url);
        request.tag(tag);
        if (paramMaps != null && !paramMaps.isEmpty()) {
            Iterator it = paramMaps.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();

                // Only Integer and String values are added; null and other types such as Boolean
                // or Long are skipped without notice, so {page=1, q="a", flag=true} sends only
                // page and q.
                if (entry.getValue() instanceof Integer) {
                    request.params((String) entry.getKey(), ((Integer) entry.getValue()), new boolean[0]);
                } else if (entry.getValue() instanceof String) {
                    request.params((String) entry.getKey(), entry.getValue().toString(), new boolean[0]);
                }
            }
        }
        return request;
    }

    public static PostRequest buildPostRequest(Object tag, String url, Map<String, Object> paramMaps) {
        Gson gson = new GsonBuilder()
                .create();
        PostRequest request = OkGo.post(url);
        // A null map serializes to the JSON literal null.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), gson.toJson(paramMaps));
        LogUtils.info(TAG, gson.toJson(paramMaps));
        request.requestBody(body);
        request.tag(tag);
        return request;

    }
}

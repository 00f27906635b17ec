package com.lzy.okgo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import okhttp3.OkHttpClient;

/**
 * Stand-in for the OkGo HTTP library (not served by any registry): the members the app calls, handing the
 * requests on to okhttp3 and the callbacks back to the main thread.
 */
public class OkGo {
    private static final OkHttpClient client = new OkHttpClient();
    private static Handler delivery;

    /** The stand-in keeps no global state to set up. */
    public static void init(Application app) {
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static void runOnMain(Runnable r) {
        if (delivery == null) delivery = new Handler(Looper.getMainLooper());
        delivery.post(r);
    }
}

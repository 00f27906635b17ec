package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for OkGo's request base (see OkGo): collects tag, parameters and time-out, builds an okhttp3
 * request and runs it.
 */
@SuppressWarnings("unchecked")
public abstract class BaseRequest<R extends BaseRequest> {
    protected final String url;
    protected final Map<String, String> params = new LinkedHashMap<>();
    protected Object tag;
    private long connTimeOut = -1;
    private Call call;

    protected BaseRequest(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    /**
     * The replace flag is ignored in this stub, so a repeated key always overwrites the earlier
     * value, whereas OkGo keeps both values when replace is false.
     */
    public R params(String key, String value, boolean... replace) {
        params.put(key, value);
        return (R) this;
    }

    public R params(String key, int value, boolean... replace) {
        return params(key, String.valueOf(value), replace);
    }

    public R connTimeOut(long millis) {
        connTimeOut = millis;
        return (R) this;
    }

    public Call getCall() {
        return call;
    }

    protected abstract Request buildRequest();

    public <T> void execute(final AbsCallback<T> callback) {
        OkHttpClient client = OkGo.getClient();
        if (connTimeOut > 0) client = client.newBuilder().connectTimeout(connTimeOut, TimeUnit.MILLISECONDS).build();
        Request.Builder builder = buildRequest().newBuilder();
        if (tag != null) builder.tag(tag);
        call = client.newCall(builder.build());
        callback.onBefore(this);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                OkGo.runOnMain(() -> {
                    callback.onError(c, null, e);
                    callback.onAfter(null, e);
                });
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    T result = callback.convertSuccess(response);
                    OkGo.runOnMain(() -> {
                        callback.onSuccess(result, c, response);
                        callback.onAfter(result, null);
                    });
                } catch (Exception e) {
                    OkGo.runOnMain(() -> {
                        callback.onError(c, response, e);
                        callback.onAfter(null, e);
                    });
                } finally {
                    response.close();
                }
            }
        });
    }
}

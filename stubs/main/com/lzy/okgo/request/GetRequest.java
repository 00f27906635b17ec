package com.lzy.okgo.request;

import okhttp3.HttpUrl;
import okhttp3.Request;

/** Stand-in for OkGo's GET request (see OkGo): the parameters go into the query string. */
public class GetRequest extends BaseRequest<GetRequest> {
    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected Request buildRequest() {
        HttpUrl.Builder b = HttpUrl.get(url).newBuilder();
        for (java.util.Map.Entry<String, String> e : params.entrySet()) b.addQueryParameter(e.getKey(), e.getValue());
        return new Request.Builder().url(b.build()).get().build();
    }
}

/*
 * Wraps OkGo HTTP calls. Each public method builds a GET, POST or multipart request tagged with
 * the caller's tag and runs it asynchronously. The reply is turned into calls on a ListCallback,
 * ItemCallback, Callback or LoggingCallback, and every callback call passes the tag back. Replies
 * are JSON envelopes: code and codemsg are read first, then the payload under result, results or
 * data is handed to GsonUtil. The JSON methods route success through a local parseResponse and
 * finish in handleAfter, which OkGo reaches after either success or failure. downloadFile instead
 * drives a progress dialog and needs its tag to be an Activity.
 */
package com.torbelio.voice.mobile.base.net;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.torbelio.library.ui.views.DialogBuilder;
import com.solvifen.alaya.storage.PathConstants;
import com.solvifen.alaya.util.LogUtils;
import com.solvifen.audiowow.R;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil {
    private static final String KEY_CODE = "code";
    private static final String KEY_CODE_MSG = "codemsg";
    private static final String KEY_RESULT = "result";
    private static final String KEY_DATA = "data";
    private static final String KEY_RESULTS = "results";
    public static final String TAG = "NetUtil";

    /**
     * Fallback error text for empty bodies, missing payloads, and payloads that GsonUtil could not
     * turn into an object.
     */
    private static final String ERROR_TEXT_DEFAULT = "解析错误";

    /**
     * Every value is sent as its toString() text, and a null value is sent as an empty string, so
     * {page=2, q=null} sends page=2 and an empty q. No replace flag is passed, and entries follow
     * the map's own iteration order.
     */
    private static PostRequest buildPostRequest(Object tag, String path, Map<String, Object> params) {
        PostRequest postRequest = OkGo.post(path);
        postRequest.tag(tag);
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String param = entry.getValue() != null ? entry.getValue().toString() : "";
                postRequest
                        .params(entry.getKey(),
                                param,
                                new boolean[0]);
            }
        }
        return postRequest;
    }

    /**
     * Applies the same parameter rules as buildPostRequest, but to a GET request.
     */
    private static GetRequest buildGetRequest(Object tag, String path, Map<String, Object> params) {
        GetRequest getRequest = OkGo.get(path);
        getRequest.tag(tag);
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String param = entry.getValue() != null ? entry.getValue().toString() : "";
                getRequest
                        .params(entry.getKey(),
                                param,
                                new boolean[0]);
            }
        }
        return getRequest;
    }

    /**
     * Posts the params and expects {code, codemsg, result:{results:[...]}}. The results value is
     * read as text, so an array reaches GsonUtil.parseList as its JSON string.
     */
    public static <T> void requestList(final Object tag, String path, Map<String, Object> params, final Class<T> clazz, final
    ListCallback<T> callback) {
        PostRequest request = buildPostRequest(tag, path, params);
        request.execute(new StringCallback() {
            int code = -1;
            String codeMsg = "";

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                // Network and HTTP failures report only the exception's message; onAfter still
                // follows.
                callback.onError(tag, e.getMessage());
            }

            @Override
            public void onSuccess(String responseStr, Call call, Response response) {

                parseResponse(responseStr, call, response);
            }

            @Override
            public void onAfter(String responseStr, Exception e) {

                handleAfter(responseStr, e);
            }

            public void parseResponse(String responseStr, Call call, Response response) {
                try {
                    if (!TextUtils.isEmpty(responseStr)) {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        code = jsonObject.optInt(KEY_CODE);
                        codeMsg = jsonObject.optString(KEY_CODE_MSG);
                        JSONObject resultObject = jsonObject.optJSONObject(KEY_RESULT);
                        // A missing result object, or a result that is not an object, counts as an
                        // error; the code field plays no part in this decision.
                        if (resultObject == null) {
                            callback.onError(tag, ERROR_TEXT_DEFAULT);
                            return;
                        }
                        String result = resultObject.optString(KEY_RESULTS);
                        List<T> list = GsonUtil.parseList(result, clazz);
                        // When parseList returns null, neither onSuccess nor onError fires, and
                        // the caller hears only onAfter.
                        if (list != null) {
                            callback.onSuccess(tag, list);
                        }
                    } else {
                        callback.onError(tag, ERROR_TEXT_DEFAULT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON reports the parser's message instead of the default text.
                    callback.onError(tag, e.getMessage());
                }
            }

            public void handleAfter(String responseStr, Exception e) {
                // Reached once per request after success or error, so this is the one callback
                // that every outcome reaches.
                callback.onAfter(tag);
            }
        });
    }

    /**
     * Uses the same envelope as requestList, but result holds the object itself. For example,
     * {code:0,result:{id:7}} passes {"id":7} to GsonUtil.fromJson2 for clazz.
     */
    public static <T> void requestObject(final Object tag, String path, Map<String, Object> params, final Class<T> clazz, final
    ItemCallback<T> callback) {
        PostRequest request = buildPostRequest(tag,path,params);
        request.execute(new StringCallback() {
            int code = -1;
            String codeMsg = "";

            @Override
            public void onSuccess(String responseStr, Call call, Response response) {

                parseResponse(responseStr, call, response);
            }

            @Override
            public void onAfter(String responseStr, Exception e) {

                handleAfter(responseStr, e);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                callback.onError(tag, e.getMessage());
            }

            public void parseResponse(String responseStr, Call call, Response response) {

                try {
                    if (!TextUtils.isEmpty(responseStr)) {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        code = jsonObject.optInt(KEY_CODE);
                        codeMsg = jsonObject.optString(KEY_CODE_MSG);
                        // An absent result yields an empty string, and GsonUtil.fromJson2 decides
                        // what that becomes. Any null item is reported as the default error.
                        String result = jsonObject.optString(KEY_RESULT);
                        T item = GsonUtil.fromJson2(result, clazz);
                        if (item != null) {
                            callback.onSuccess(tag, item);
                        } else {
                            callback.onError(tag, ERROR_TEXT_DEFAULT);
                        }
                    } else {
                        callback.onError(tag, ERROR_TEXT_DEFAULT);
                    }
                } catch (JSONException e) {
                    callback.onError(tag, e.getMessage());
                }
            }

            public void handleAfter(String responseStr, Exception e) {
                callback.onAfter(tag);
            }
        });
    }

    /**
     * GET variant of requestObject that also accepts the payload under data.
     */
    public static <T> void getObject(final Object tag, String path, Map<String, Object> params, final Class<T> clazz, final
    ItemCallback<T> callback) {
        GetRequest getRequest = buildGetRequest(tag, path, params);

        getRequest.execute(new StringCallback() {
            int code = -1;
            String codeMsg = "";

            @Override
            public void onSuccess(String responseStr, Call call, Response response) {

                parseResponse(responseStr, call, response);
            }

            @Override
            public void onAfter(String responseStr, Exception e) {

                handleAfter(responseStr, e);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                LogUtils.info("postObj", "onError");
                callback.onError(tag, e.getMessage());
            }

            public void parseResponse(String responseStr, Call call, Response response) {

                try {
                    if (!TextUtils.isEmpty(responseStr)) {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        code = jsonObject.optInt(KEY_CODE);
                        codeMsg = jsonObject.optString(KEY_CODE_MSG);
                        String result = jsonObject.optString(KEY_RESULT);
                        // Falls back to data when result is missing or empty, so
                        // {code:0,data:{id:7}} parses the data object.
                        if (TextUtils.isEmpty(result)) {
                            result = jsonObject.optString(KEY_DATA);
                        }
                        T item = GsonUtil.fromJson2(result, clazz);
                        if (item != null) {
                            callback.onSuccess(tag, item);
                        } else {
                            callback.onError(tag, ERROR_TEXT_DEFAULT);
                        }
                    } else {
                        callback.onError(tag, ERROR_TEXT_DEFAULT);
                    }
                } catch (JSONException e) {
                    callback.onError(tag, e.getMessage());
                }
            }

            public void handleAfter(String responseStr, Exception e) {
                callback.onAfter(tag);
            }
        });
    }

    /**
     * Posts the params and reports only the status code. Code 0 arrives through
     * callback.onBefore(tag, 0), which acts as the success signal; any other code arrives through
     * onError with that code and the default text.
     */
    public static <T> void requestStatus(final Object tag, String path, Map<String, Object> params, final Callback
            callback) {

        PostRequest postRequest = buildPostRequest(tag, path, params);
        postRequest.execute(new StringCallback() {
            int code = -1;
            String codeMsg = "";

            @Override
            public void onError(Call call, Response response, Exception e) {

                // Unless parseResponse has already run, code still holds its initial -1 here.
                callback.onError(tag, code, e.getMessage());
            }

            @Override
            public void onSuccess(String responseStr, Call call, Response response) {

                parseResponse(responseStr, call, response);
            }

            @Override
            public void onAfter(String responseStr, Exception e) {

                handleAfter(responseStr, e);
            }

            public void handleAfter(String responseStr, Exception e) {
                callback.onAfter(tag);
            }

            public void parseResponse(String responseStr, Call call, Response response) {
                try {
                    LogUtils.info(TAG, "responseStr = " + responseStr);
                    if (!TextUtils.isEmpty(responseStr)){
                        JSONObject jsonObject = new JSONObject(responseStr);
                        code = jsonObject.optInt(KEY_CODE);
                        codeMsg = jsonObject.optString(KEY_CODE_MSG);
                        if (code == 0) {
                            callback.onBefore(tag, code);
                        } else {
                            // For example, {"code":3,"codemsg":"x"} gives onError(tag, 3,
                            // ERROR_TEXT_DEFAULT); codemsg is not passed on.
                            callback.onError(tag, code, ERROR_TEXT_DEFAULT);
                        }
                    }else {
                        // An empty body is reported with code -1.
                        callback.onError(tag, code, ERROR_TEXT_DEFAULT);
                    }

                } catch (JSONException e) {
                    // If the body is not JSON, the parse fails before code is set, so code is
                    // still -1 when this error is reported.
                    callback.onError(tag, code, e.getMessage());
                }
            }
        });
    }

    /**
     * Sends the file as a multipart POST, with its name in the fileName field and its contents in
     * the file_data part. The reply is parsed the same way as in requestObject.
     */
    public static <T> void uploadFile(final Object tag, String url, File file, final Class<T> clazz, final
    ItemCallback<T> callback) {
        PostRequest postRequest = OkGo.post(url);
        postRequest.tag(tag);
        postRequest.params("fileName", file.getName(), new boolean[0]);
        postRequest.params("file_data", file);
        postRequest.isMultipart(true);
        postRequest.execute(new StringCallback() {
            int code = 0;
            String codeMsg = "";

            @Override
            public void onError(Call call, Response response, Exception e) {

                callback.onError(tag, e.getMessage());
            }

            @Override
            public void onSuccess(String responseStr, Call call, Response response) {

                parseResponse(responseStr, call, response);
            }

            @Override
            public void onAfter(String responseStr, Exception e) {

                handleAfter(responseStr, e);
            }


            public void parseResponse(String responseStr, Call call, Response response) {
                try {
                    LogUtils.info(TAG, "responseStr = " + responseStr);
                    if (!TextUtils.isEmpty(responseStr)) {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        code = jsonObject.optInt(KEY_CODE);
                        codeMsg = jsonObject.optString(KEY_CODE_MSG);

                        final T item = GsonUtil.fromJson2(jsonObject.optString(KEY_RESULT), clazz);
                        if (item != null) {
                            callback.onSuccess(tag, item);
                        } else {
                            callback.onError(tag, ERROR_TEXT_DEFAULT);
                        }
                    } else {
                        callback.onError(tag, ERROR_TEXT_DEFAULT);
                    }
                } catch (JSONException e) {
                    callback.onError(tag, e.getMessage());
                }
            }

            public void handleAfter(String responseStr, Exception e) {
                callback.onAfter(tag);
            }
        });

    }

    /**
     * Downloads by a POST with no parameters, saving into PathConstants.CACHE_DIR under filename.
     * The tag must be an Activity, because onBefore casts it to build the dialog.
     */
    public static void downloadFile(final Object tag, String path, String filename, final LoggingCallback callback) {
        PostRequest postRequest = OkGo.post(path);
        postRequest.tag(tag);

        postRequest.execute(new FileCallback(PathConstants.CACHE_DIR, filename) { //文件下载时，可以指定下载的文件目录和文件名
            ProgressBar progressBar;
            DialogBuilder dialog;

            @Override
            public void onBefore(BaseRequest request) {
                //显示Dialog

                dialog = new DialogBuilder((Activity) tag);
                // The dialog cannot be dismissed by back or an outside touch; its cancel button
                // cancels the underlying OkHttp call.
                dialog.createProgressDialog(R.layout.dialog_downapk_progress)
                        .setCancelButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                request.getCall().cancel();
                            }
                        })
                        .setCancelable(false)
                        .showDirect();
                // The progress bar is kept from the dialog so that downloadProgress can update it.
                progressBar = dialog.getProgressBar();
            }

            @Override
            public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                // progress is a fraction from 0 to 1 scaled to the bar's maximum, so 0.25 with a
                // max of 100 sets 25.
                progressBar.setProgress((int) (progress * progressBar.getMax()));
            }

            @Override
            public void onSuccess(File file, Call call, Response response) {
                // The dialog is dismissed on both success and error.
                dialog.dismiss();
                handleFile(file, call, response);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                dialog.dismiss();
                // Failures are reported with code -1 and the exception's message.
                callback.onError(tag, -1, e.getMessage());
            }

            public void handleFile(File file, Call call, Response response) {
                // Success is reported as onBefore(tag, 0) without the File; the caller locates the
                // download from the directory and name it supplied.
                callback.onBefore(tag, 0);
            }
        });
    }
}

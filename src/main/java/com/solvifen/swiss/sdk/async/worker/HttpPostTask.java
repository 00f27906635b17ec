/*
 * Posts a form-style body over HTTPS and reports the parsed JSON reply to an AuthCallback, as a
 * Runnable meant for a worker thread. The constructor builds the body once from the input map, and
 * run() then takes one of two reply formats chosen by useStatusProtocol. Both paths swap in a
 * process-wide default hostname verifier that logs and then defers to the platform one. They write
 * the body only when it is non-empty, read the whole reply as UTF-8, and close the streams and
 * disconnect in finally.
 */
package com.solvifen.swiss.sdk.async.worker;

import android.text.TextUtils;

import com.solvifen.swiss.dsp.log.Logger2;
import com.solvifen.swiss.sdk.SDKHelper;
import com.solvifen.swiss.sdk.util.IoUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class HttpPostTask implements Runnable {
    // The platform verifier, captured before the logging verifier replaces the default.
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    private String url;
    /**
     * Stays empty when the input map is null, and both post methods skip writing an empty body, so
     * the request then goes out with no payload.
     */
    private String body = "";
    private SDKHelper.AuthCallback callback;
    private boolean useStatusProtocol;


    /**
     * Joins entries as key=value pairs separated by '&', in the map's iteration order, with keys
     * and values appended as given. A map iterating a=1 then b=2 yields "a=1&b=2", and a null
     * value becomes the text null.
     */
    public HttpPostTask(final String url,
                        final Map<String, String> input,
                        final SDKHelper.AuthCallback callback,
                        boolean useStatusProtocol) {
        this.url = url;
        this.callback = callback;
        this.useStatusProtocol = useStatusProtocol;

        if (input != null) {
            StringBuffer buffer = new StringBuffer();
            for (Map.Entry<String, String> entry : input.entrySet()) {
                buffer.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            // Drops the trailing '&' left by the loop; the length check keeps an empty map from
            // calling delete(-1, 0), which would throw.
            if (buffer.length() > 0) {
                buffer.delete(buffer.length() - 1, buffer.length());
            }
            body = buffer.toString();
        }
    }

    /**
     * Handles replies of the form {"code":..,"codemsg":..}: code 0 goes to onSuccess and any other
     * code to onFailure, both with codemsg and an empty second argument. Exceptions from the URL,
     * the cast, I/O or JSON parsing all end in the catch below.
     */
    private void postRaw() {
        InputStream stream = null;
        OutputStream outputStream = null;
        InputStreamReader inputReader = null;
        BufferedReader bufferedReader = null;
        HttpsURLConnection connection = null;
        try {
            // A null or empty URL returns before any request is made and without calling the
            // callback.
            if (TextUtils.isEmpty(url)) {
                return;
            }

            final StringBuffer stringBuffer = new StringBuffer();

            // Replaces the JVM-wide default verifier on every call, so it also applies to later
            // HTTPS connections elsewhere in the process. It is set before openConnection because
            // a new connection takes the default current at that moment. The result always equals
            // the platform verifier's; the wrapper only logs first.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    Logger2.e("PostRunnable", "hostname = " + hostname);
                    Logger2.e("PostRunnable", "session = " + session.toString());

                    return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
                }
            });

            URL urlObject = new URL(url);
            connection = (HttpsURLConnection) urlObject.openConnection();

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());

            connection.setSSLSocketFactory(sslContext.getSocketFactory());

            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            if (body != null && !"".equals(body)) {
                outputStream = connection.getOutputStream();
                outputStream.write(body.getBytes("UTF-8"));
            }

            // For an HTTP error status this throws an IOException, which lands in the catch.
            stream = connection.getInputStream();
            inputReader = new InputStreamReader(stream, "UTF-8");
            bufferedReader = new BufferedReader(inputReader);

            String readLine = null;
            while ((readLine = bufferedReader.readLine()) != null) {
                stringBuffer.append(readLine);
            }

            JSONObject resultObject = new JSONObject(stringBuffer.toString());
            String msg = resultObject.optString("codemsg");
            // optInt yields 0 when code is missing or not numeric, so such a reply counts as
            // success.
            int code = resultObject.optInt("code");
            if (0 == code) {
                callback.onSuccess(msg, "");
            } else {
                callback.onFailure(msg, "");
            }
        } catch (Exception e) {
            callback.onSuccess(e.getMessage(), "");
        } finally {
            IoUtils.closeQuietly(bufferedReader);
            IoUtils.closeQuietly(inputReader);
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(stream);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Handles replies of the form {"status":..,"msg":..,"result":..} and checks the HTTP status
     * line before reading the body; the request setup matches postRaw's.
     */
    private void postWithStatus() {
        InputStream stream = null;
        OutputStream outputStream = null;
        InputStreamReader inputReader = null;
        BufferedReader bufferedReader = null;
        HttpsURLConnection urlConnection = null;
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }

            final StringBuffer stringBuffer = new StringBuffer();

            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    Logger2.e("PostRunnable", "hostname = " + hostname);
                    Logger2.e("PostRunnable", "session = " + session.toString());

                    return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
                }
            });

            URL urlObject = new URL(url);
            urlConnection = (HttpsURLConnection) urlObject.openConnection();

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());

            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            if (body != null && !"".equals(body)) {
                outputStream = urlConnection.getOutputStream();
                outputStream.write(body.getBytes("UTF-8"));
            }

            // getResponseCode sends the request and reads the status. Any code but 200, including
            // other 2xx codes, calls onSuccess with two empty strings and returns, and finally
            // still closes everything.
            if (urlConnection.getResponseCode() != 200) {
                callback.onSuccess("", "");
                return;
            }

            stream = urlConnection.getInputStream();
            inputReader = new InputStreamReader(stream, "UTF-8");
            bufferedReader = new BufferedReader(inputReader);

            String readLine = null;
            while ((readLine = bufferedReader.readLine()) != null) {
                stringBuffer.append(readLine);
            }

            JSONObject resultObject = new JSONObject(stringBuffer.toString());
            int status = resultObject.optInt("status");
            String msg = resultObject.optString("msg");
            String result = resultObject.optString("result");

            // Status 2 is the only failure value, and a missing status reads as 0.
            // {"status":1,"msg":"ok","result":"r"} gives onSuccess("ok","r"), while status 2 gives
            // onFailure(msg, "").
            if (2 != status) {
                callback.onSuccess(msg, result);
            } else {
                callback.onFailure(msg, "");
            }
        } catch (Exception e) {
            callback.onSuccess(e.getMessage(), "");
        } finally {
            IoUtils.closeQuietly(bufferedReader);
            IoUtils.closeQuietly(inputReader);
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(stream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    public void run() {
        if (!useStatusProtocol) {
            postRaw();
        } else {
            postWithStatus();
        }
    }
}

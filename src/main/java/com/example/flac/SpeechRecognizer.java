/*
 * Cuts an audio file into one FLAC clip per time segment, posts each clip to the configured speech
 * API on the shared TaskExecutor pool, and returns one transcript per segment through a
 * SubtitleMaker.SubtitleCallback. recognize encodes all clips before sending any, then keeps at
 * most ten segments in progress. requestTranscript tries a clip once and passes failures to
 * requestWithFallback, which tries once more and then reports failure text. The per-run fields are
 * shared by pool threads and updated under this object's lock.
 */
package com.example.flac;

import android.content.Context;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.util.TaskExecutor;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer implements Recognizer {

    /**
     * Read once per instance from the system property audiowow.speech.key, falling back to the
     * literal default when the property is unset.
     */
    private final String apiKey=System.getProperty("audiowow.speech.key", "YOUR_GOOGLE_API_KEY");
    public final static String FLAC_DIR = Environment.getExternalStorageDirectory() + "/flac";
    /**
     * Ends in lang= so the request methods can append the language code and then &key= with
     * apiKey.
     */
    private final String apiUrl = System.getProperty("audiowow.speech.url", "https://www.google.com/speech-api/v2/recognize") + "?client=chromium&lang=";
    private String language;
    /**
     * Used only to load the speech_failure string resource in requestWithFallback.
     */
    private Context context;
    /**
     * Upper bound on segments in progress during one recognize run, and the offset used to pick
     * the next chunk when one completes.
     */
    private final int concurrency = 10;

    /**
     * Segments that have received a result in the current run; reset by recognize and changed only
     * under the instance lock.
     */
    private int completedCount;
    private List<List<Double>> segments;
    /**
     * One map per segment index, each filled with a single entry from transcript text to that
     * segment's list.
     */
    private List<Map<String,List<Double>>> results;
    private SubtitleMaker.SubtitleCallback listener;
    /**
     * Index i holds a one-entry map from i to the FLAC clip path for segment i.
     */
    private List<Map<Integer, String>> filePaths;

    SpeechRecognizer(Context context) {
        this.context = context;
    }

    /**
     * Holds the lock only while building the URL and queuing the upload; the request itself runs
     * later on a pool thread.
     */
    private synchronized void requestTranscript(final int i , final String filePath, final String lang, final RecognitionCallback callback) {
        final String apiUrl = this.apiUrl + lang + "&key=" + this.apiKey;

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(apiUrl);
                    HttpURLConnection co = (HttpURLConnection) url.openConnection();
                    co.setConnectTimeout(20000);
                    co.setReadTimeout(20000);
                    co.setRequestMethod("POST");
                    co.setRequestProperty("Charset", "utf-8");
                    co.setDoOutput(true);
                    co.setDoInput(true);
                    co.setUseCaches(false);
                    // The header always declares a 16000 Hz rate; nothing here reads the rate from
                    // the clip itself.
                    co.addRequestProperty("Content-Type","audio/x-flac; rate=16000");
                    File file = new File(filePath);
                    if (!file.exists()) {
                        return;
                    }

                    OutputStream out = co.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(out);
                    FileInputStream fs = new FileInputStream(file);

                    byte[] buffer = new byte[1024];
                    int len;
                    try {
                        while ((len = fs.read(buffer)) != -1) {
                            dos.write(buffer, 0, len);
                        }
                    } finally {
                        fs.close();
                    }

                    dos.flush();
                    int code = co.getResponseCode();

                    if (code == 200) {
                        StringBuilder sb = new StringBuilder();
                        String readLine;
                        BufferedReader responseReader = new BufferedReader(new InputStreamReader(co.getInputStream()));
                        while ((readLine = responseReader.readLine()) != null) {
                            sb.append(readLine).append("\n");
                        }
                        responseReader.close();
                        co.disconnect();
                        // split drops trailing empty strings, so length 0 means every line was
                        // blank, while an empty body still yields one empty element and an empty
                        // transcript.
                        String[] split = sb.toString().split("\n");
                        if (split.length == 0) {
                            requestWithFallback(i, filePath, lang, callback);
                            return;
                        }
                        // The first line is skipped; with only one line the segment gets an empty
                        // string, and a second line lacking a result entry throws JSONException,
                        // also giving an empty string.
                        if (split.length > 1) {
                            // 取第二行中第一个结果的第一个候选文本
                            JSONObject jsonObject = new JSONObject(split[1]);
                            JSONArray resultArray = jsonObject.getJSONArray("result");
                            JSONObject resultObject = (JSONObject) resultArray.get(0);
                            JSONArray alternativeArray = resultObject.getJSONArray("alternative");
                            String content = ((JSONObject) alternativeArray.get(0)).getString("transcript");
                            callback.onResult(i, content);
                        }else {
                            callback.onResult(i, "");
                        }
                    } else {
                        // Any status other than 200 gets one more attempt through
                        // requestWithFallback rather than a result.
                        requestWithFallback(i, filePath, lang, callback);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    requestWithFallback(i, filePath, lang, callback);// 网络异常时重试一次
                    e.printStackTrace();
                } catch (JSONException e) {
                    callback.onResult(i, "");
                    e.printStackTrace();
                }
            }
        });
    }

    // 重试一次，失败时以 speech_failure 文本回调
    private synchronized void requestWithFallback(final int i, final String filePath, final String lang, final RecognitionCallback callback) {
        // Same request as requestTranscript, but its failure paths report speech_failure text
        // instead of requesting again, so a clip is sent at most twice.
        final String apiUrl = this.apiUrl + lang + "&key=" + apiKey;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(apiUrl);
                    HttpURLConnection co = (HttpURLConnection) url.openConnection();
                    co.setConnectTimeout(20000);
                    co.setReadTimeout(20000);
                    co.setRequestMethod("POST");
                    co.setRequestProperty("Charset", "utf-8");
                    co.setDoOutput(true);
                    co.setDoInput(true);
                    co.setUseCaches(false);
                    co.addRequestProperty("Content-Type","audio/x-flac; rate=16000");
                    File file = new File(filePath);
                    if (!file.exists()) {
                        return;
                    }

                    OutputStream out = co.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(out);
                    FileInputStream fs = new FileInputStream(file);

                    byte[] buffer = new byte[1024];
                    int len;
                    try {
                        while ((len = fs.read(buffer)) != -1) {
                            dos.write(buffer, 0, len);
                        }
                    } finally {
                        fs.close();
                    }

                    dos.flush();
                    int code = co.getResponseCode();

                    if (code == 200) {
                        StringBuilder sb = new StringBuilder();
                        String readLine;
                        BufferedReader responseReader = new BufferedReader(new InputStreamReader(co.getInputStream()));
                        while ((readLine = responseReader.readLine()) != null) {
                            sb.append(readLine).append("\n");
                        }
                        responseReader.close();
                        co.disconnect();
                        String[] split = sb.toString().split("\n");
                        // Here a blank response counts as a failure, unlike the empty transcript
                        // from a one-line response.
                        if (split.length == 0) {
                            callback.onResult(i, context.getString(R.string.speech_failure));
                            return;
                        }
                        if (split.length > 1) {
                            // 取第二行中第一个结果的第一个候选文本
                            JSONObject jsonObject = new JSONObject(split[1]);
                            JSONArray resultArray = jsonObject.getJSONArray("result");
                            JSONObject resultObject = (JSONObject) resultArray.get(0);
                            JSONArray alternativeArray = resultObject.getJSONArray("alternative");
                            String content = ((JSONObject) alternativeArray.get(0)).getString("transcript");
                            callback.onResult(i, content);
                        }else {
                            callback.onResult(i, "");
                        }
                    } else {
                        callback.onResult(i, context.getString(R.string.speech_failure));
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    callback.onResult(i, context.getString(R.string.speech_failure));
                    e.printStackTrace();
                } catch (JSONException e) {
                    // Unlike the first attempt, a parse error here reports speech_failure rather
                    // than an empty transcript.
                    callback.onResult(i, context.getString(R.string.speech_failure));
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void recognize(final String filePath, List<List<Double>> segments, String language, SubtitleMaker.SubtitleCallback listener) {
        // Stored in fields because the async callbacks in recognizeChunk read them; a later call
        // overwrites them.
        this.language = language;
        this.segments = segments;
        this.listener = listener;

        // 分段生成flac文件
        filePaths = new ArrayList<>();
        // One encoder serves every segment, and all clips are encoded on the calling thread before
        // any request starts.
        FlacEncoder encoder = new FlacEncoder();
        for(int i=0;i<segments.size();i++){
            Map<Integer, String> map = new HashMap<>();
            try {
                map.put(i, encodeSegment(i, filePath, encoder, segments.get(i)));
            } catch (IOException e) {
                // A failed encode stops the loop, leaving filePaths shorter than segments, which
                // the check below turns into one onError call.
                break;
            }
            filePaths.add(map);
        }
        if (filePaths.size() != segments.size()) {
            listener.onError(RecognizeError.WAV_COMPILE_FLAC_ERROR, "Wav compile flac error");
            return;
        }

        // An empty map per segment lets callbacks fill results by index in any completion order.
        this.results = new ArrayList<>();
        for (int i=0; i<filePaths.size(); i++) {
            HashMap<String, List<Double>> map = new HashMap<>();
            results.add(map);
        }

        completedCount = 0;
        // Starts min(size, concurrency) requests: 4 segments start all 4, while 25 segments start
        // indices 0 to 9.
        if(filePaths.size()<concurrency){
            for (int i=0; i<filePaths.size(); i++) {
                recognizeChunk(i);
            }
        }else {
            for (int i=0; i<concurrency; i++) {
                recognizeChunk(i);
            }
        }
    }

    /**
     * Each map holds one entry, so this issues exactly one request, for segment from.
     */
    private void recognizeChunk(final int from) {
        for(Map.Entry<Integer,String> entry : filePaths.get(from).entrySet()){
            requestTranscript(from, entry.getValue(), language, new RecognitionCallback() {
                @Override
                public void onResult(int index, String content) {
                // The instance lock serializes callbacks from pool threads, keeping the count,
                // result store and next index consistent.
                synchronized (SpeechRecognizer.this) {
                        completedCount++;
                        results.get(index).put(content,segments.get(index));
                        listener.onProgress(completedCount, filePaths.size());
                        // onComplete runs when the count reaches the segment count, passing the
                        // list of per-segment maps.
                        if (completedCount == filePaths.size()) {
                            listener.onComplete(results);
                        } else if (completedCount+concurrency <= filePaths.size()) { // 请求数量尚未耗尽
                            // For 25 segments the next index is completedCount+9: completion 1
                            // starts index 10, completion 15 starts index 24, and from completion
                            // 16 on nothing more starts.
                            recognizeChunk(completedCount+concurrency-1);
                        }
                    }
                }
            });
        }
    }

    private String encodeSegment(int i, String wavPath, FlacEncoder encoder, List<Double> segment) throws IOException {
        // Clip names depend only on the index, e.g. segment 3 is written to FLAC_DIR/3out.flac.
        String path = FLAC_DIR + "/" + i + "out" + ".flac";
        FileUtils.createFile(new File(path));
        // Elements 0 and 1 of the segment are passed as the range start and end, narrowed to
        // float.
        encoder.encodeFileByRange(wavPath, path, segment.get(0).floatValue(), segment.get(1).floatValue());
        return path;
    }

    private interface RecognitionCallback {
        void onResult(int index, String content);
    }
}

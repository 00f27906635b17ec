/*
 * Burns an SRT file into a video by running an FFmpeg re-encode on a background task, and reports
 * progress and the result through Callback. burnSubtitles picks a font size from the frame ratio
 * and rotation, copies the bundled fonts into the cache dir and builds the command. It then
 * registers the FFmpeg statistics and log callbacks, and onFfmpegFinished and reportProgress relay
 * those to the Callback. setCallback must be called before burnSubtitles, since the callback is
 * used without a null check.
 */
package com.torbelio.subtitle;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.Statistics;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.alaya.video.format.VideoUtils;
import com.solvifen.audiowow.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;

public class SubtitleVideoComposer {
    public interface Callback {
        void onSuccess();

        void onError(String error);

        void onProgress(int percent);
    }

    private Activity activity;
    private Toast toast;
    private Callback callback;

    public SubtitleVideoComposer(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void burnSubtitles(String inputVideo, int videoRatio, String srtPath, String outPutPath) {
        // The input's bitrate is passed to -b:v as the output's target bitrate.
        int bitrate = VideoUtils.getVideoBitrate(inputVideo);
        int videoRotation = VideoUtils.getVideoRotation(inputVideo);

        File outputFile = new File(outPutPath);
        // The output file is created before the SRT check, so a missing SRT still leaves it on
        // disk.
        FileUtils.createFile(outputFile);

        //计算字体大小
        int fontSize = getFontSize(videoRatio, videoRotation);

        String fontSizeStr = String.valueOf(fontSize);

        File srtFile = new File(srtPath);
        if (!srtFile.exists()) {
            callback.onError("srt file is null");
            showMessage("srt file is null " + srtPath);
            return;
        }

        // A font copy failure is only logged, and encoding still runs.
        try {
            installFonts(activity);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Arguments are separated by two spaces so that split("  ") yields the argument array.
        // force_style sets the font name and size, bottom-centre alignment (Alignment=2), a
        // vertical margin of 20 and a thin outline with no shadow.
        String cmd = "-y  -i  %s  -c:v  libx264  -preset:v  ultrafast  -tune:v  zerolatency  -threads  20  -thread_type  20  -r  30  -b:v  %s" +
                "  -vf  subtitles=%s:force_style='FontName=方正黑体_GBK,FontSize=%s,Alignment=2,MarginV=20,OutlineColour=&H333333,BorderStyle=1,OutLine=0.2,Shadow=0'  %s";
        cmd = String.format(cmd, inputVideo, String.valueOf(bitrate), srtPath, fontSizeStr, outPutPath);

        // Statistics are reset before the task starts, so the reported time counts from this run.
        Config.resetStatistics();

        new FfmpegAsyncTask((resultCode, output) -> onFfmpegFinished(resultCode, output))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd.split("  "));
        Config.enableStatisticsCallback(statistics -> reportProgress(inputVideo, statistics));
        Config.enableLogCallback(message -> logFfmpegMessage(message));
    }

    /**
     * Result code 0 reports success, any other code reports the ffmpeg output as the error.
     */
    private void onFfmpegFinished(int resultCode, String output) {
        if (resultCode == 0) {
            showMessage("完成");
            callback.onSuccess();
        } else {
            callback.onError(output);
        }
    }

    /**
     * Each statistics update reopens the input with MediaPlayer to read its duration. The percent
     * is time * 100 / duration at scale 0 with rounding mode 4 (half up), so 12345 ms of 60000 ms
     * gives 20.575, reported as 21. Values of 100 or more are not reported, and a read error drops
     * the update.
     */
    private void reportProgress(String inputVideo, Statistics statistics) {
        int time = statistics.getTime();
        File file = new File(inputVideo);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(file.getPath());
            mp.prepare();
            long duration = mp.getDuration();
            mp.release();

            BigDecimal percent = new BigDecimal(time).multiply(new BigDecimal(100))
                    .divide(new BigDecimal(duration), 0, 4);
            String percentText = percent.toString();
            if (Integer.parseInt(percentText) < 100) {
                showMessage("视频合成进度：" + percentText + "%");
                callback.onProgress(Integer.parseInt(percentText));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void logFfmpegMessage(com.arthenica.mobileffmpeg.LogMessage message) {
        Log.d("AudioWow", "FFmpeg: " + message.getText());
    }

    /**
     * A rotation other than 0 or 180 means the frame is shown sideways, which gives a smaller size
     * for 4:3 (12 instead of 16) and 16:9 (8 instead of 26). 1:1 gives 14, and any other ratio
     * gets the default of 15. Listing default first does not stop a matching case from being
     * chosen.
     */
    private int getFontSize(int videoRatio, int videoRotation) {
        VideoConfig.FrameRatio videoRatioEnum = VideoConfig.FrameRatio.fromValue(videoRatio);
        int fontSize = 0;
        switch (videoRatioEnum) {
            default:
                fontSize = 15;
                break;
            case FRAME_1_1:
                fontSize = 14;
                break;
            case FRAME_4_3:
                if (videoRotation != 0 && videoRotation != 180) {
                    fontSize = 12;
                } else {
                    fontSize = 16;
                }
                break;
            case FRAME_16_9:
                if (videoRotation != 0 && videoRotation != 180) {
                    fontSize = 8;
                } else {
                    fontSize = 26;
                }
                break;
        }
        return fontSize;
    }

    private void showMessage(String info) {
    }

    /**
     * Copies both bundled font resources into the cache dir on every call, then hands that dir to
     * the FFmpeg config along with a font name mapping, so the subtitles filter can look there for
     * fonts.
     */
    private void installFonts(Activity activity) throws IOException {
        File cacheDir = activity.getCacheDir();
        copyRawResource(activity, R.raw.fzhtk, new File(cacheDir, "方正黑体_GBK.ttf"));

        copyRawResource(activity, R.raw.truenorg, new File(cacheDir, "truenorg.otf"));

        HashMap<String, String> map = new HashMap<>();
        map.put("MyFontName", "Doppio One");
        Config.setFontDirectory(activity, cacheDir.getAbsolutePath(), map);
    }

    /**
     * Any old file is deleted first, then the resource is copied in 1 KB chunks until end of
     * stream. A read error is logged and the partial file is kept, and both streams are closed in
     * finally.
     */
    private void copyRawResource(Activity activity, int resId, File outputFile) throws IOException {

        InputStream is = activity.getResources().openRawResource(resId);
        int size = 0;
        byte[] buffer = new byte[1024];
        if (outputFile.exists()) {
            outputFile.delete();
        }
        FileOutputStream fos = new FileOutputStream(outputFile);
        try {
            while ((size = is.read(buffer)) > 0) {
                fos.write(buffer, 0, size);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            is.close();
            fos.flush();
            fos.close();
        }
    }
}

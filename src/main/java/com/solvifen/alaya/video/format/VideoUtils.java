/*
 * Camera and media helpers. supports1080p checks a CameraView's supported sizes, and
 * calculatePointerDistance measures the distance between the first two touch pointers. Two readers
 * open a local path or an http URL with MediaMetadataRetriever and parse metadata strings into
 * ints. They print and swallow exceptions and return whatever was parsed before a failure. Both
 * release the retriever in a finally block.
 */
package com.solvifen.alaya.video.format;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.torbelio.cameraview.CameraOptions;
import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.size.CameraSize;

import java.io.IOException;
import java.util.HashMap;

/**
 * 视频相关的功能类
 */

public class VideoUtils {

    /**
     * Accepts 1920 by 1080 in either orientation, so a size listed as 1080 by 1920 also counts.
     * Returns false when the camera options are not yet available.
     */
    private boolean supports1080p(CameraView cameraView) {
        CameraOptions options = cameraView.getCameraOptions();
        if (options != null) {
            for (CameraSize size : options.getSupportedSizes()) {
                if ((size.getWidth() >= 1920 && size.getHeight() >= 1080) || (size.getWidth() >= 1080 && size.getHeight() >= 1920)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 计算两点之间的距离
     */
    public static float calculatePointerDistance(MotionEvent event) {
        // Uses pointer indexes 0 and 1, so the event must carry at least two pointers; points
        // (0,0) and (3,4) give 5.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 获取视频的旋转角度
     */
    public static int getVideoRotation(String sFileName) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        int rotationData = 0, videoWidth = 0, videoHeight = 0;
        try {
            if (sFileName != null) {
                // The header map is passed only for http sources; local paths use the plain
                // setDataSource.
                HashMap<String, String> headers = null;
                headers = new HashMap<String, String>();
                headers.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
                // startsWith("http") also matches https URLs.
                if (sFileName.startsWith("http")) {
                    mediaMetadataRetriever.setDataSource(sFileName, headers);
                } else {
                    mediaMetadataRetriever.setDataSource(sFileName);
                }
            }

            mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String widthStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            // Missing or empty metadata leaves each value at 0.
            if (!TextUtils.isEmpty(rotationStr)) {
                rotationData = Integer.parseInt(rotationStr);
            }

            if (!TextUtils.isEmpty(widthStr)) {
                videoWidth = Integer.parseInt(widthStr);
            }

            if (!TextUtils.isEmpty(heightStr)) {
                videoHeight = Integer.parseInt(heightStr);
            }

            // A portrait frame with no rotation tag is reported as 90, so 720 wide by 1280 high
            // with rotation 0 returns 90. A 1280 by 720 file tagged 90 also returns 90.
            if (rotationData == 0 && videoWidth < videoHeight) {
                rotationData += 90;
            }
        } catch (Exception ex) {
            // A data-source or parse failure keeps the values parsed before it, so the method
            // returns the rotation read so far, possibly 0.
            ex.printStackTrace();
        } finally {
            // Release runs on every path, including early returns and exceptions, so the native
            // retriever is always freed.
            // release() declares IOException since API 29.
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rotationData;
    }

    /**
     * 获取视频的比特率
     */
    public static int getVideoBitrate(String sFileName) {

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        int videoBitrate = 0;
        try {
            if (sFileName != null) {
                HashMap<String, String> headers = null;
                headers = new HashMap<String, String>();
                headers.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
                if (sFileName.startsWith("http")) {
                    mediaMetadataRetriever.setDataSource(sFileName, headers);
                } else {
                    mediaMetadataRetriever.setDataSource(sFileName);
                }
            }

            // METADATA_KEY_BITRATE gives the bitrate in bits per second, as a string.
            String videoBitrateStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

            // The early return still runs the finally block, so the retriever is released.
            if (TextUtils.isEmpty(videoBitrateStr)) {
                return 0;
            }
            // A non-numeric string throws NumberFormatException, which is caught below and leaves
            // the result at 0.
            videoBitrate = Integer.parseInt(videoBitrateStr);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // release() declares IOException since API 29.
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return videoBitrate;
    }
}

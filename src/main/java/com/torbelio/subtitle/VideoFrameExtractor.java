package com.torbelio.subtitle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pulls one thumbnail per second of video (at most MAX_FRAME_COUNT, spread evenly over the video)
 * and posts MSG_FRAME_READY to the handler when done.
 */
public class VideoFrameExtractor {
    private String videoPath;
    private List<Bitmap> frames;
    private Context context;
    private Handler mHandler;

    public final static int MAX_FRAME_COUNT = 28;
    public final static int MSG_FRAME_READY = 14;

    public VideoFrameExtractor(Context context, String path, Handler handler) {
        this.videoPath = path;
        this.context = context;
        this.mHandler = handler;
        frames = new ArrayList<>();
    }

    /**
     * Uses stream copy, so nothing is re-encoded. endTime is passed to -t, which FFmpeg reads as a
     * length, not an end point. The trim is written beside the video and replaces it once FFmpeg
     * succeeds.
     */
    public void trimVideo(String startTime, String endTime) {
        String cmd = "-y  -i  %s  -c  copy  -ss  %s  -t  %s  %s";
        String inputVideo = videoPath;
        String outputVideo = videoPath + ".trim.mp4";
        cmd = String.format(cmd, inputVideo, startTime, endTime, outputVideo);
        new FfmpegAsyncTask((resultCode, output) -> onTrimFinished(resultCode, outputVideo))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd.split("  "));
    }

    private void onTrimFinished(int resultCode, String trimmedPath) {
        if (resultCode == 0) {
            new File(trimmedPath).renameTo(new File(videoPath));
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void extractFrames(int videoDuration) {
        final int frameCount = Math.max(1, Math.min(MAX_FRAME_COUNT, videoDuration / 1000));
        final int intervalTime = videoDuration / frameCount;
        //使用异步子线程完成。
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(context, Uri.parse(videoPath));
                // The list is refilled on the worker thread. Read getFrames only after
                // MSG_FRAME_READY.
                frames.clear();
                for (int index = 0; index < frameCount; ++index) {
                    final int time = index * intervalTime;
                    // getFrameAtTime takes microseconds. CLOSEST_SYNC snaps to a keyframe, so
                    // neighbouring frames can repeat or be null.
                    Bitmap bitmap = mmr.getFrameAtTime(time * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    frames.add(bitmap);
                }
                mHandler.sendEmptyMessage(MSG_FRAME_READY);
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }.execute();
    }

    public List<Bitmap> getFrames() {
        return frames;
    }

}

/*
 * Prepares the name and location of a new MP4 recording and registers it with the media store. The
 * constructor gets a timestamp name from FileUtils and uses it for the title, file name and
 * absolute path under the default video directory, creating that directory if needed.
 * insertIntoMediaStore adds a row that takes the file's size from disk at that moment and the
 * duration from the stored timestamp. Call it after the file is written and after setTimeStamp.
 * deleteFromMediaStore removes rows by display name.
 */
package com.solvifen.alaya.video.format;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.storage.PathConstants;

import java.io.File;
import java.util.Date;

public class VideoFileRecord {


    /**
     * insertIntoMediaStore fills and sends this map, then sets it to null on every path.
     */
    private ContentValues values = null;
    private Context context;
    private String filePath = null;//绝对路径
    private String fileName = null;//文件名
    private String title = null;
    /**
     * Written into the DURATION column; it stays 0 unless setTimeStamp is called first.
     */
    private long timeStamp;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * 构造函数
     *
     * @param context 上下文环境
     */
    public VideoFileRecord(Context context) {
        this.context = context;
        values = new ContentValues();
        initDefaults(context);
    }

    private void initDefaults(Context context) {
        // One timestamp string supplies the title, the base of the file name and the base of the
        // path, so all three stay consistent.
        String formatTime = FileUtils.getTimestampName();
        String fileName = formatTime + VideoConfig.FILE_EXTENSION;
        String absolutePath = buildFilePath(formatTime + "", true, null);
        setTitle(formatTime);
        setFileName(fileName); //文件名
        setFilePath(absolutePath); //文件路径
    }

    /**
     * customDir is read only when defaultDir is false.
     */
    private static String buildFilePath(String fileNameNoExt, boolean defaultDir, File customDir) {
        String fileName = fileNameNoExt + VideoConfig.FILE_EXTENSION;
        String newFilePath;
        if (defaultDir) {
            newFilePath = PathConstants.VIDEO_DIR;
            // 文件夹不存在，则自动创建
            FileUtils.ensureDirectory(new File(newFilePath));
        } else {
            newFilePath = customDir.getAbsolutePath();
        }
        // The name is appended with no separator, so VIDEO_DIR must end with a path separator for
        // the file to land inside that directory.
        newFilePath += fileName;
        return newFilePath;
    }

    /**
     * 将视频插入到多媒体数据库中
     */
    public void insertIntoMediaStore() {
        try {
            values.put(MediaStore.Video.Media.TITLE, getTitle());
            values.put(MediaStore.Video.Media.DISPLAY_NAME, getFileName());
            values.put(MediaStore.Video.Media.DATE_TAKEN, new Date().getTime());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, getFilePath());
            // File.length() returns 0 for a file that does not exist yet, so the size is only
            // correct once recording has finished writing.
            values.put(MediaStore.Video.Media.SIZE, new File(getFilePath()).length());
            values.put(MediaStore.Video.Media.DURATION, getTimeStamp());

            // Any exception from the insert is printed and swallowed, and the caller receives no
            // failure result.
            context.getContentResolver().insert(Uri.parse(VideoConfig.VIDEO_MEDIA_URI), values);
            values.clear();
            values = null;
        } catch (Exception e) {
            values = null;
            e.printStackTrace();
        } finally {
            values = null;
        }

    }

    /**
     * 从多媒体数据库中删除
     *
     * @param context      上下文环境
     * @param display_name 文件名
     */
    public static void deleteFromMediaStore(Context context, String display_name) {
        // Deletes every row whose DISPLAY_NAME equals the argument, whatever directory each file
        // sits in.
        context.getContentResolver().delete(Uri.parse(VideoConfig.VIDEO_MEDIA_URI), MediaStore.Video.Media.DISPLAY_NAME + "=?", new String[]{display_name});
    }
}

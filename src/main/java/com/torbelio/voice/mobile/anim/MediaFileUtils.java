/*
 * Derives local paths for media files and their cover images from a media path's base name,
 * renames a media file together with its cover and any companion video, and reads duration and
 * display name from the MediaStore audio table. Cover paths are IMAGE_DIR + name + ".jpg" and
 * video paths sit in the app's external "Video" directory as name + ".mp4", both built with
 * getNameWithoutExtension, so renaming works by mapping old and new paths through the same
 * functions. When no name is given, the current time in milliseconds is used as the name.
 */
package com.torbelio.voice.mobile.anim;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.torbelio.voice.KsongApplication;
import com.solvifen.alaya.storage.PathConstants;

import java.io.File;

public class MediaFileUtils {

    private static final String SP_RECORD_FILE_NAME_KEY = "sp_record_file_name";
    private static final String DES_INFO_SUFFIX = "_des_info";

    /**
     * 根据音频或者视频的名称，计算音频或者视频缩略图存放在本地的路径
     *
     * @param mediaFilePath 视频或者音频的文件路径
     */
    public static String getImagePath(String mediaFilePath) {
        // "/sdcard/rec/song.aac" gives IMAGE_DIR + "song.jpg"; an empty path or one without a
        // separator uses the timestamp, so each call then returns a different path.
        String imageName = "" + System.currentTimeMillis();
        if (!TextUtils.isEmpty(mediaFilePath) && mediaFilePath.contains(File.separator)) {
            imageName = getNameWithoutExtension(mediaFilePath);
        }
        return PathConstants.IMAGE_DIR + imageName + ".jpg";
    }

    /**
     * 根据视频文件名称，计算其本地存放的路径
     */
    public static String getVideoPath(String videoFilePath) {
        // Only an empty argument uses the timestamp; a bare name without a separator makes
        // getNameWithoutExtension return "", giving a file named ".mp4".
        String videoName = "" + System.currentTimeMillis();
        if (!TextUtils.isEmpty(videoFilePath)) {
            if (videoFilePath.contains(File.separator)) {
                videoName = getNameWithoutExtension(videoFilePath);
            } else {
                videoName = getNameWithoutExtension(videoFilePath);
            }
        }
        return KsongApplication.getContext().getExternalFilesDir("Video") + File.separator + videoName + ".mp4";
    }

    public static String getSafeBaseName(String filePathOrName) {
        if (!TextUtils.isEmpty(filePathOrName)) {
            return getNameWithoutExtension(filePathOrName);
        }else {
            return "";
        }
    }

    /**
     * 当视频或者音频重命名时，也需要修改之前生成的封面名称
     *
     * @param oldFilePath 文件之前的路径
     * @param newName     新的文件名称
     * @return 视频或者音频修改名称后新的全路径
     */
    public static String renameMediaFile(String oldFilePath, String newName) {
        String result = "";
        if (!TextUtils.isEmpty(oldFilePath)) {
            // The type comes from the last four characters, so only ".mp4" and ".aac" get a new
            // path and any other ending leaves result as ""; a path shorter than four characters
            // makes substring throw.
            String suffix = oldFilePath.substring(oldFilePath.length() - 4, oldFilePath.length());
            if (suffix.equals(".mp4")) { //视频
                result = PathConstants.VIDEO_DIR + File.separator + newName + suffix;
            } else if (suffix.equals(".aac")) {
                result = PathConstants.AUDIO_DIR + File.separator + newName + suffix;
                // An audio file may have a video with the same base name in the Video directory;
                // it is moved to match the new name, e.g. old.mp4 to new.mp4.
                File videoFile = new File(getVideoPath(oldFilePath));
                if (videoFile.exists()) {
                    videoFile.renameTo(new File(getVideoPath(result)));
                }
            }
            File file = new File(oldFilePath);
            if (file.exists()) {
                file.renameTo(new File(result));
            }
            // The cover follows the same name mapping, e.g. IMAGE_DIR/old.jpg to
            // IMAGE_DIR/new.jpg; renameTo's result is not checked, so a missing cover is passed
            // over.
            file = new File(getImagePath(oldFilePath));
            file.renameTo(new File(getImagePath(result)));
        }
        return result;
    }

    /**
     * 提取文件名称
     *
     * @param filePath 文件路径，或者文件名称
     */
    public static String getNameWithoutExtension(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        // Takes the text between the last separator and the last dot: "/a/b/song.mp3" gives
        // "song". With no separator or no dot the result is ""; a dot only in a directory, as in
        // "/a.b/song", puts end before start and substring throws.
        int start = filePath.lastIndexOf(File.separator);
        int end = filePath.lastIndexOf(".");
        if (start >= 0 && end >= 0) {
            return filePath.substring(start + 1, end);
        } else {
            return "";
        }
    }

    public static String getFileName(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        // With no separator lastIndexOf gives -1, so the whole string is returned.
        return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
    }

    public static long getAudioDuration(Context context, String path) {
        String[] keys = {MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DURATION};
        ContentResolver resolver = context.getContentResolver();
        // Selects the audio row whose DATA column equals path; the projection order makes column 1
        // the duration in milliseconds. Returns 0 when the cursor is null or no row matches.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, keys, MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{path}, null);
        try {
            if (null != cursor && cursor.getCount() > 0 && (cursor.moveToFirst())) {
                return cursor.getLong(1);// MediaStore.Audio.AudioColumns.DURATION 列
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return 0;
    }

    public static String getAudioDisplayName(Context context, String path) {
        String[] keys = {MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DISPLAY_NAME};
        ContentResolver resolver = context.getContentResolver();
        // Same lookup as getAudioDuration with DISPLAY_NAME as column 1; "" is returned when
        // nothing matches.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, keys, MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{path}, null);
        try {
            if (null != cursor && cursor.getCount() > 0 && (cursor.moveToFirst())) {
                return cursor.getString(1);// MediaStore.Audio.AudioColumns.DISPLAY_NAME 列
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return "";
    }


}

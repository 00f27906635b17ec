/*
 * Loads media-store metadata for one video file path when the object is constructed. The
 * constructor stores the path, and queryMediaStore then looks up the external video table by its
 * DATA column. It fills the public fields from the first matching row through typed column
 * helpers. When no row matches, only title is set, taken from the file name. Any exception during
 * the lookup is printed, and the fields keep their initial values.
 */
package com.solvifen.alaya.video.format;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class VideoFileInfo {

    /**
     * These initial values remain whenever the lookup finds no row or fails.
     */
    public Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public String filePath = "";
    public String displayName = "";
    public String url = "";
    public String title = "";
    public int size = 0;
    public long dateTaken = 0;
    public long duration = 0;

    private Context context;

    /**
     * 构造函数
     *
     * @param context  上下文环境
     * @param filePath 文件路径
     */
    public VideoFileInfo(Context context, String filePath) {
        // context must be set before queryMediaStore runs, because the query goes through its
        // ContentResolver.
        this.context = context;
        this.filePath = filePath;
        try {
            queryMediaStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 多媒体数据查询
     */
    private void queryMediaStore() {
        // Of these columns, only TITLE, DISPLAY_NAME, DATE_TAKEN, SIZE and DURATION are read
        // below.
        String[] selectColumn = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN};
        Uri mUri = Uri.parse(VideoConfig.VIDEO_MEDIA_URI);
        // Rows are matched on the exact stored path string, so the path must be written exactly as
        // it was inserted.
        Cursor mCursor = context.getContentResolver().query(mUri, selectColumn, MediaStore.Video.Media.DATA + "=?", new String[]{filePath}, null);

        try {
            if (mCursor.getCount() == 0) {
                title = fileNameWithoutExtension(filePath);
                return;
            }
            // Only the first row is read when several rows share the path.
            mCursor.moveToFirst();

            title = getStringColumn(mCursor, MediaStore.Video.Media.TITLE);
            // A missing or empty title falls back to the file name without its extension.
            if (title == null || title.length() == 0)
                title = fileNameWithoutExtension(filePath);

            displayName = getStringColumn(mCursor, MediaStore.Video.Media.DISPLAY_NAME);
            dateTaken = getLongColumn(mCursor, MediaStore.Video.Media.DATE_TAKEN);
            size = getIntColumn(mCursor, MediaStore.Video.Media.SIZE);
            duration = getLongColumn(mCursor, MediaStore.Video.Media.DURATION);
        } finally {
            // The cursor is closed both on the no-row return and on the normal path.
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }

    /**
     * 获取int类型类别
     */
    private int getIntColumn(Cursor mCursor, String columnName) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the
        // projection.
        Integer tmpInt = mCursor.getInt(mCursor.getColumnIndexOrThrow(columnName));
        if (tmpInt != null) {
            return tmpInt;
        }
        return -1;
    }

    /**
     * 获取long类型类别
     */
    private long getLongColumn(Cursor mCursor, String columnName) {
        // A stored 0 is reported as -1, so a zero duration or zero date reads as -1.
        long tmp = mCursor.getLong(mCursor.getColumnIndexOrThrow(columnName));
        if (tmp != 0) {
            return tmp;
        }
        return -1;
    }

    /**
     * 获取string类型类别
     */
    private String getStringColumn(Cursor mCursor, String columnName) {
        // Empty strings are turned into null.
        String tmp = mCursor.getString(mCursor.getColumnIndexOrThrow(columnName));
        if (tmp != null && tmp.length() > 0) {
            return tmp;
        }
        return null;
    }

    /**
     * 获取路径中不包含扩展名的文件名
     */
    private String fileNameWithoutExtension(String filePath) {
        // For "/sdcard/Movies/clip.mp4", start is 15 and dot is 19, which gives "clip". In
        // "/a.b/file" the dot comes before the last slash, so the whole "file" is kept.
        int start = filePath.lastIndexOf('/') + 1;
        int dot = filePath.lastIndexOf('.');
        return filePath.substring(start, dot > start ? dot : filePath.length());
    }
}

/*
 * Helpers that check whether an app is installed, open an app's store page and share a file to one
 * chosen app. shareFile asks the package manager which activities accept ACTION_SEND for the type;
 * if the target package has none, it opens that package's market page instead. For videos it finds
 * the file's MediaStore content URI by path and inserts a row when none exists, while other types
 * get a file URI. It then starts a chooser aimed at the matched activity with SHARE_REQUEST_CODE,
 * so the result returns to the activity.
 */
package com.torbelio.library.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.torbelio.voice.KsongApplication;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ShareUtils {

    /**
     * This request code is passed to startActivityForResult so the activity's result handler can
     * recognise the share.
     */
    public static final int SHARE_REQUEST_CODE = 1000;

    /**
     * 判断应用是否已安装
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        // A null or empty name counts as not installed, and the package manager is not asked.
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            // An unknown package throws NameNotFoundException, which is reported as false.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (info == null) {
                return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openInMarket(Context context, String packageName) {
        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure to start the view, such as no app handling market links, is shown as a
            // toast instead of being thrown.
            Toast.makeText(context, "您没有安装应用市场", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 跳转指定应用分享
     *
     * @param activity    跳转调用所在的Activity
     * @param contentType 分享文件类型  例如视频文件是"video/*"
     * @param packageName 跳转应用的包名 例如,朋友圈是"com.tencent.mm"
     * @param filePath    分享的文件
     */
    public static void shareFile(Activity activity, String contentType, String packageName, String filePath) {
        boolean isAppAvail = false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(contentType);

        ResolveInfo resolveInfo = null;
        List<ResolveInfo> resInfoList = KsongApplication.getContext().getPackageManager().queryIntentActivities(intent, 0);
        // When the target package has several matching activities, the first one returned is used.
        for (ResolveInfo info : resInfoList) {
            if (packageName.equals(info.activityInfo.packageName)) {
                isAppAvail = true;
                resolveInfo = info;
                break;
            }
        }

        // The market page opens without a request code, so the caller's result handler sees
        // nothing for this path.
        if (!isAppAvail) {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(it);
            return;
        }

        Uri photoUri;
        if ("video/*".equals(contentType)) {
            photoUri = getVideoUri(activity, new File(filePath));
            if (photoUri == null) {
                // Have to add it to mediastore, the sharing app needs the content URI
                photoUri = insertVideoIntoMediaStore(activity, filePath);
                if (photoUri == null) {
                    // If no content URI can be found or created, the share ends without any
                    // message.
                    return;
                }
            }
        } else {
            photoUri = Uri.fromFile(new File(filePath));
        }
        intent.putExtra(Intent.EXTRA_STREAM, photoUri);
        // resolveInfo is non-null here because the loop sets it together with isAppAvail.
        intent.setClassName(packageName, resolveInfo.activityInfo.name);
        activity.startActivityForResult(Intent.createChooser(intent, "share to"), SHARE_REQUEST_CODE);
    }

    public static Uri insertVideoIntoMediaStore(Context activity, String filePath) {
        ContentValues values = new ContentValues();
        Uri videoUri = null;
        try {
            values.put(MediaStore.Video.Media.TITLE, "");
            values.put(MediaStore.Video.Media.DISPLAY_NAME, new File(filePath).getName());
            // DATE_TAKEN is stored in milliseconds since the epoch, which is what getTime returns.
            values.put(MediaStore.Video.Media.DATE_TAKEN, new Date().getTime());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, filePath);
            values.put(MediaStore.Video.Media.SIZE, new File(filePath).length());
            // Returns null when the insert fails or throws, and the MIME type is set to video/mp4
            // whatever the file holds.
            videoUri = activity.getContentResolver().insert(Uri.parse("content://media/external/video/media"), values);
            values.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return videoUri;
    }

    public static Uri getVideoUri(Activity activity, File vedio) {
        int id = queryVideoId(activity, vedio);
        // -1 is queryVideoId's value for no match or a null cursor.
        if (id == -1) {
            return null;
        } else {
            return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
    }

    private static int queryVideoId(Activity activity, File file) {
        String[] columns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DISPLAY_NAME};
        // Rows are matched on the absolute path in the DATA column, and managedQuery leaves the
        // cursor's lifecycle to the activity.
        Cursor cursor = activity.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Video.Media.DATA + "=?", new String[]{
                        file.getAbsolutePath()}, null);

        if (cursor == null) {
            return -1;
        } else {
            int videoId = -1;
            // Every matching row is visited and each one overwrites videoId, so when several rows
            // share the path, the last row's id is returned.
            if (cursor.moveToFirst()) {
                do {
                    videoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                } while (cursor.moveToNext());
            }
            return videoId;
        }
    }
}

/*
 * Static view helpers built on the application context and Handler from ApiApplication. They
 * inflate layouts, find views with an unchecked cast, set text and visibility with null checks,
 * load local image files through Picasso, open the comment web screen and launch the package
 * installer for an APK file.
 */
package com.torbelio.voice.mobile.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.torbelio.voice.mobile.base.api.ApiApplication;
import com.torbelio.voice.mobile.ui.ActCommentWeb;

import java.io.File;
import java.util.List;

/**
 * api 工具类
 */

public class ViewUtil {


    private static final String TAG = "ApiUtil";

    public static Context getContext() {
        return ApiApplication.getApplication();
    }

    public static Handler getHandler() {
        return ApiApplication.getHandler();
    }

    /**
     * Inflates with the application context and no parent, so the root's layout params are dropped
     * and the view gets the application's theme.
     */
    public static View inflate(int res) {
        return View.inflate(getContext(), res, null);
    }

    /**
     * Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, not
     * here.
     */
    public static <T extends View> T findView(Activity act, int res) {
        return (T) act.findViewById(res);
    }

    public static <T extends View> T findChildView(View v, int res) {
        return (T) v.findViewById(res);
    }

    public static void setTextOrEmpty(TextView view, int resId) {
        if (view == null) {
            return;
        }
        // Zero or negative ids clear the text instead of being looked up as resources.
        if (resId > 0) {
            view.setText(resId);
        } else {
            view.setText("");
        }
    }

    public static <T extends View> void setVisible(T v, boolean visible) {
        if (v == null) {
            return;
        }
        // Hidden views use GONE, so they also give up their layout space.
        int visibility = visible ? View.VISIBLE : View.GONE;
        v.setVisibility(visibility);
    }

    /**
     * Only an existing file is loaded, resized to 300 by 210 and tagged with placeHolder so
     * Picasso can pause or cancel by that tag; otherwise the view is left unchanged.
     */
    public static <T extends ImageView> void loadImage(T img, File file, Object placeHolder) {
        if (file != null && file.exists()) {
            Picasso
                    .with(getContext())
                    .load(file)
                    .resize(300, 210)
                    .tag(placeHolder)
                .into(img);
            return;
        }

    }

    public static <T extends ImageView> void loadImage(T img, String url, int w, int h) {
        if (img == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The string is treated as a local file path, not as a URL.
        loadImage(img, new File(url), w, h);
    }

    public static <T extends ImageView> void loadImage(T img, File file, int w, int h) {
        if (file == null) {
            return;
        }
        Picasso
                .with(getContext())
                .load(file)
                .resize(w, h)
                .into(img);

    }

    public static void openCommentWeb(Activity act) {
        act.startActivity(new Intent(act, ActCommentWeb.class));
    }


    public static void installApk(Context context, String strFileName) {
        File file = new File(strFileName);
        if (!file.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //兼容android7.0，使用共享文件的形式
            Uri uri =
                    FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets a non-activity context start the installer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    public static <T> void traverseList(String tag, List<T> list) {
        if (list == null) {
            return;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            T item = list.get(i);
        }
    }
}

/*
 * Static wrappers around Android Resources and AssetManager: looking up resource ids by name and
 * type, reading whole asset or raw files into byte arrays and UTF-8 strings, and fetching strings,
 * colors, drawables, arrays and dimensions by id. The string constants are type names to pass to
 * getResourceId, which hands them to getIdentifier. Byte reads size their buffer from available()
 * and fill it through readFully. Methods without a Context argument resolve through
 * ViewUtil.getContext() instead.
 */
package com.torbelio.voice.mobile.anim;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.torbelio.voice.mobile.base.ViewUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 资源相关的辅助函数
 */

public class ResourceUtils {

    public static final String LAYOUT_TYPE = "layout";
    public static final String DRAWABLE_TYPE = "drawable";
    public static final String ID = "id";
    public static final String COLOR = "color";
    public static final String MIPMAP_TYPE = "mipmap";
    public static final String MENU_TYPE = "menu";
    public static final String RAW_TYPE = "raw";
    public static final String ANIM_TYPE = "anim";
    public static final String STRING_TYPE = "string";
    public static final String STYLE_TYPE = "style";
    public static final String STYLEABLE_TYPE = "styleable";
    public static final String INTEGER_TYPE = "integer";
    public static final String DIMEN_TYPE = "dimen";
    public static final String BOOL_TYPE = "bool";
    public static final String ATTR_TYPE = "attr";

    /**
     * getIdentifier returns 0 when nothing matches, and exceptions also map to 0, so 0 means not
     * found. getResourceId(ctx, "main", LAYOUT_TYPE) looks up a layout named main in the app's own
     * package.
     */
    public static int getResourceId(Context context, String name, String type) {
        context.getPackageManager();
        int id;
        try {
            Resources resources = context.getResources();
            id = resources.getIdentifier(name, type, context.getPackageName());
        } catch (Exception e) {
            id = 0;
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 获取asset目录下资源文件的内容
     */
    public static byte[] readAssetBytes(Context context, String assetFilePath) {
        InputStream inputStream = null;
        byte[] buffer = null;
        try {
            AssetManager am = context.getAssets();
            inputStream = am.open(assetFilePath);
            // The buffer is sized by available(); bytes beyond that count are not read, and if the
            // stream ends early the tail of the buffer stays zero.
            buffer = new byte[inputStream.available()];
            readFully(inputStream, buffer);
        } catch (IOException e) {
            // If open fails the result is null; if reading fails after allocation, the partly
            // filled buffer is returned.
            e.printStackTrace();
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    /**
     * 获取raw目录下的资源
     */
    public static byte[] readRawBytes(Context context, int resId) {
        InputStream inputStream = null;
        byte[] buffer = null;
        try {
            inputStream = context.getResources().openRawResource(resId);
            // Same sizing and failure rules as readAssetBytes, for a resource id under res/raw.
            buffer = new byte[inputStream.available()];
            readFully(inputStream, buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    /**
     * Reads until the buffer is full or the stream ends.
     */
    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        // A single read may return fewer bytes than asked, so it repeats until the buffer is full;
        // -1 at end of stream stops the loop early.
        int offset = 0;
        while (offset < buffer.length) {
            int n = in.read(buffer, offset, buffer.length - offset);
            if (n < 0) {
                break;
            }
            offset += n;
        }
    }

    public static String readAssetString(Context context, String assetFilePath) {
        // When the asset cannot be opened bytes is null and the String constructor throws
        // NullPointerException, which is not caught here.
        byte[] bytes = readAssetBytes(context, assetFilePath);
        String str = null;
        try {
            // UTF-8 support is guaranteed by the Java platform, so this catch is not reached in
            // practice.
            str = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String readRawString(Context context, int resId) {
        // Same decoding and null behaviour as readAssetString, for raw resources.
        byte[] bytes = readRawBytes(context, resId);
        String ret = null;
        try {
            ret = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * These getters let Resources.NotFoundException from an unknown id reach the caller; nothing
     * here catches it.
     */
    public static String getStringRes(Context context, int res) {
        return context.getResources().getString(res);
    }

    public static String getString(int res) {
        return ViewUtil.getContext().getResources().getString(res);
    }

    public static int getColorRes(Context context, int res) {
        return context.getResources().getColor(res);
    }

    public static int getColor(int res) {
        return ViewUtil.getContext().getResources().getColor(res);
    }

    public static Drawable getDrawable(int res) {
        return ViewUtil.getContext().getResources().getDrawable(res);
    }

    public static Drawable getDrawableRes(Context context, int res) {
        return context.getResources().getDrawable(res);
    }

    public static String[] getStringArray(Context context, int res) {
        return context.getResources().getStringArray(res);
    }

    public static int[] getIntArrayRes(Context context, int res) {
        return context.getResources().getIntArray(res);
    }

    public static float getDimensionRes(Context context, int res) {
        // getDimension converts to pixels with the current display metrics and returns a float
        // without rounding.
        return context.getResources().getDimension(res);
    }

}

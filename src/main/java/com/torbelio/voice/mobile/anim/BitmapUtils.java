/*
 * Static helpers that turn views, image files, URLs and video frames into bitmaps, shrink them,
 * blur them with RenderScript and write them out as JPEG files. Most paths go through
 * scaleBitmapToMax, which caps the longer side, and saveBitmap, which creates the parent directory
 * and writes at quality 100. File decoding first runs a bounds-only pass to fill
 * outWidth/outHeight, then calculateInSampleSize picks the divisor for the real decode.
 * saveViewCache is the only method that starts a thread, handing the write to a worker and
 * switching the view's cache off afterwards. Many I/O and decode failures are caught and printed
 * or ignored, so callers see null or no file instead of an exception.
 */
package com.torbelio.voice.mobile.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import com.torbelio.voice.mobile.base.ViewUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 图片处理类
 */
public class BitmapUtils {

    /**
     * 保存当前View的Cache VIew到文件
     */
    public static void saveViewCache(final View view, final String viewCacheFilePath, final int maxCacheWidth) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        final Bitmap bitmap = view.getDrawingCache();
        // The drawing cache is built on the calling thread; only scaling and the JPEG write move
        // to a new thread.
        new Thread(() -> saveBitmapAndReset(bitmap, viewCacheFilePath,
                maxCacheWidth, view)).start();
    }

    private static void saveBitmapAndReset(final Bitmap bitmap, final String viewCacheFilePath, final int maxCacheWidth,
                                           final View view) {
        // A null cache bitmap skips the write, but the cache is still disabled below.
        if (bitmap != null) {
            saveBitmap(viewCacheFilePath, scaleBitmapToMax(bitmap, maxCacheWidth));

        }
        // Disabling is posted through ViewUtil's handler only after the write has finished, so the
        // cache bitmap is not released while compress is still reading it.
        ViewUtil.getHandler().post(() -> disableDrawingCache(view));
    }

    private static void disableDrawingCache(final View view) {
        view.setDrawingCacheEnabled(false);// 关闭drawingCache，释放资源
    }

    /**
     * Divides both sides by the same factor so the longer one equals maxCacheWidth: 1920x1080 with
     * a cap of 960 gives div 2.0 and 960x540. When the longer side already fits, the same instance
     * comes back rather than a new bitmap, so callers must not recycle it as if it were separate.
     */
    public static Bitmap scaleBitmapToMax(Bitmap bitmap, int maxCacheWidth) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int maxBitmapLength = Math.max(bitmapWidth, bitmapHeight);
        if (maxBitmapLength > maxCacheWidth) {
            float div = (float) maxBitmapLength / maxCacheWidth;
            int scaleWidth = Math.round(bitmapWidth / div);
            int scaleHeight = Math.round(bitmapHeight / div);
            bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
        }
        return bitmap;
    }

    /**
     * Saves a given bitmap image
     */
    public static void saveBitmap(String cacheFilePath, final Bitmap bitmap) {
        // The directory is everything before the last '/', so the path must contain one; with
        // none, lastIndexOf gives -1 and substring throws.
        String imageDirectory = cacheFilePath.substring(0, cacheFilePath.lastIndexOf("/"));
        File directory = new File(imageDirectory);
        // create the directory if not exists
        if (!directory.exists() || directory.isDirectory()) {
            directory.mkdirs();
        }
        File f = new File(cacheFilePath);
        try {
            // A failure here is ignored; opening the FileOutputStream below creates or truncates
            // the file anyway and is where a failure makes the method return.
            f.createNewFile();
        } catch (IOException e) {
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // JPEG has no alpha channel, so transparency is not kept in the saved file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        try {
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Flush and close are caught separately, so the stream is still closed when the flush
        // fails.
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or decoding fails or throws. RGB_565 stores two bytes
     * per pixel instead of four and drops alpha.
     */
    public static Bitmap getBitmap(String filePath) {
        Bitmap bitmap = null;
        try {
            boolean isexist = (new File(filePath)).exists();
            if (isexist) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(filePath, opts);
            }
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Reads the image size first, then decodes through a FileInputStream with the chosen
     * inSampleSize. With isDelByFin set, the source file is deleted right after decodeStream,
     * whether or not a bitmap came back. Returns null when the file does not exist.
     */
    public static Bitmap loadSampledBitmap(String filePath, int reqWidth, int reqHeight, boolean isDelByFin) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In bounds-only mode decodeFile fills outWidth/outHeight and returns no pixels, so the
        // bitmap assigned here is replaced below.
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        // Must be reset before the second decode, or it would again read only the bounds.
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        InputStream is = null;
        File fin = new File(filePath);
        try {

            if (fin.exists()) {
                is = new FileInputStream(fin);
                bitmap = BitmapFactory.decodeStream(is, null, options);
                if (isDelByFin) {
                    fin.delete();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Divides the image's shorter side by the matching requested side: 4000x3000 against 1000x1000
     * uses height, round(3000/1000) = 3; portrait 1080x1920 against 540x960 uses width,
     * round(1080/540) = 2. An image within both limits keeps 1, meaning full size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Tries the frame 2000 microseconds in, then the first frame. The caller gets the frame capped
     * at maxOutputWidth, while the copy saved at MediaFileUtils.getImagePath(videoPath) is further
     * capped at thumbWidth. Returns null when neither frame can be read.
     */
    public static Bitmap getVideoThumbnail(final String videoPath, final int maxOutputWidth, final int thumbWidth) {
        Bitmap thumbNailBitmap = null;
        try {
            // 先取2000微秒处的帧作为封面
            thumbNailBitmap = getVideoFrame(videoPath, maxOutputWidth, 2000);
            if (null == thumbNailBitmap) {
                // 取不到则取开头的帧
                thumbNailBitmap = getVideoFrame(videoPath, maxOutputWidth, 0);
            }
            if (null != thumbNailBitmap) {
                BitmapUtils.saveBitmap(MediaFileUtils.getImagePath(videoPath), scaleBitmapToMax(thumbNailBitmap, thumbWidth));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbNailBitmap;
    }

    /**
     * Returns null when the source cannot be opened or yields no frame; the retriever is released
     * in every case and exceptions from setDataSource, getFrameAtTime and release are swallowed.
     */
    public static Bitmap getVideoFrame(final String videoPath, final int maxOutputWidth, int atTimeMicroSecond) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime(atTimeMicroSecond);
        } catch (RuntimeException ex) {
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ex) {

            }
        }

        return null != bitmap ? BitmapUtils.scaleBitmapToMax(bitmap, maxOutputWidth) : null;

    }

    /**
     * Same bounds-then-sample decode as loadSampledBitmap, but straight from the path, with the
     * default bitmap config and no deletion; returns null when the file cannot be decoded.
     */
    public static Bitmap decodeFileSampled(final String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Blocks the calling thread; on Android's main thread the network call throws
     * NetworkOnMainThreadException, which is not caught here. Returns null on I/O errors or when
     * the body does not decode as an image.
     */
    public static Bitmap downloadBitmap(final String url) {
        Bitmap bitmap = null;
        try {
            URL picurl = new URL(url);
            URLConnection conn = picurl.openConnection();
            conn.connect();
            try (InputStream is = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(is);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Blurs into a new ARGB_8888 bitmap of the same size, with a RenderScript context created and
     * destroyed on each call. The input is recycled before returning, so callers must not draw or
     * reuse it afterwards.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, Context context, float radius) {
        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, bitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outBitmap);
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25; other values are rejected.
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outBitmap);
        bitmap.recycle();
        rs.destroy();
        return outBitmap;
    }

    /**
     * Shrinks by scaleRatio before blurring, e.g. 1080x1920 at 0.25 becomes 270x480, so the blur
     * runs over fewer pixels. Unlike blurBitmap the source is not recycled; a null source gives
     * null.
     */
    public static Bitmap scaleAndBlurBitmap(Context context, Bitmap source, float scaleRatio, float blurRadius) {
        if (source == null) {
            return null;
        }

        // With filter false, scaling samples nearest pixels without bilinear smoothing.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scaleRatio), Math.round(source.getHeight() * scaleRatio), false);
        // This bitmap has the scaled size and receives the blurred pixels at the end through
        // copyTo.
        Bitmap blurredBitmap = Bitmap.createBitmap(scaledBitmap);

        RenderScript rs = RenderScript.create(context);

        // Create an Intrinsic Blur Script using the Renderscript
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        // Create the Allocations (in/out) with the Renderscript and the in/out bitmaps
        Allocation allIn = Allocation.createFromBitmap(rs, scaledBitmap);
        Allocation allOut = Allocation.createFromBitmap(rs, blurredBitmap);

        blurScript.setRadius(blurRadius);
        blurScript.setInput(allIn);

        blurScript.forEach(allOut);

        allOut.copyTo(blurredBitmap);
        rs.destroy();

        return blurredBitmap;
    }
}

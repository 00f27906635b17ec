/*
 * Resolves and caches one storage directory: external storage plus subDir, or the app's internal
 * files directory plus subDir when the external folder cannot be created. It also reads and writes
 * whole text files. dirPath and internalPath are static caches filled on first use, so setSubDir
 * only changes paths that have not been resolved yet.
 */
package com.solvifen.alaya.video.lib.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class StorageUtil {

    public  final static File externalDir = Environment.getExternalStorageDirectory();

    public static String internalPath = null;

    public static String dirPath = null;

    private static String subDir = "acme/video";

    public static void setSubDir(String subDir) {
        StorageUtil.subDir = subDir;
    }

    /**
     * 返回存储目录
     */
    public static String getPath() {
        return getOrCreatePath(null);
    }

    /**
     * 返回存储目录，外部存储目录无法创建时改用内部存储目录
     */
    public static String getOrCreatePath(Context context) {
        // The path is computed once, and later calls return it even with a different context. If
        // external creation fails and context is null, getInternalPath hands back the cached
        // internalPath, which may be null. That null is stored, so the next call tries again.
        if (dirPath == null){
            dirPath = externalDir.getAbsolutePath() + "/" + subDir;

            // 检查扩展存储卡，如果不存在则返回内部存储目录
            File exfile = new File(dirPath);
            if (!exfile.exists() && !exfile.mkdirs()) {
                dirPath = getInternalPath(context,true);
            }
        }
        return dirPath;
    }

    /**
     * 返回内存路径
     */
    public static String getInternalPath(Context context, boolean make) {
        // With a null context this only returns the cache, possibly null. A failed mkdirs clears
        // internalPath so that a later call with a context retries.
        if (null == context || null != internalPath)
            return internalPath;

        // 内存下获取
        internalPath = (context.getFilesDir() + "/" + subDir);
        File inlfile = new File(internalPath);
        if (!inlfile.exists() && !inlfile.mkdirs())
            return (internalPath = null);
        return internalPath;
    }

    /**
     * Encodes with the platform default charset, and errors are printed and swallowed.
     */
    public static void writeTextFile(String text, String filename) {
        try {
            FileOutputStream f = new FileOutputStream(filename);
            f.write(text.getBytes());
            f.flush();
            f.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads in 256-byte chunks and decodes with the default charset. It returns null for a null
     * filename or for any open or read failure.
     */
    public static String readTextFile(String filename) {
        if (null == filename) {
            return null;
        }

        String fileText = "";
        int readLen = 0;
        byte[] byteBuffer = new byte[256];

        FileInputStream f = null;
        try {
            f = new FileInputStream(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((readLen = f.read(byteBuffer)) > 0) {
                bytes.write(byteBuffer, 0, readLen);
            }
            fileText = bytes.toString();
        } catch (Exception ex) {
            return null;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (Exception ignored) {
                }
            }
        }

        return fileText;
    }
}

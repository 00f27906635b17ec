/*
 * writeText calls createFile, which calls ensureDirectory, so text can be written into a folder
 * that does not exist yet. Failures are not thrown: createFile gives false, getFileMD5 gives null,
 * writeText only prints the stack trace, and renameFile falls back to the old path. shareFile
 * hands a file to other apps as a content URI.
 */
package com.solvifen.alaya.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers of the recording library: names, creation, deletion, renaming and sharing.
 */
public class FileUtils {

    /**
     * The current time as yyyyMMddHHmmss, the base name of every new recording.
     */
    public static String getTimestampName() {
        // A fresh formatter per call keeps SimpleDateFormat's internal state from being shared
        // between threads. Two calls in the same second give the same name.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /**
     * Creates the parent folders and the file. True only when the file did not exist before.
     */
    public static boolean createFile(File file) {
        // Parent folders come first, since createNewFile throws an IOException when they are
        // missing; a null parent is skipped.
        ensureDirectory(file.getParentFile());
        try {
            // An existing file gives false, even though it is there to use.
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void ensureDirectory(File dir) {
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * Renames the file inside its folder. Returns the new full path, or the old one when the file
     * could not be renamed.
     */
    public static String renameFile(String oldPath, String newName) {
        File oldFile = new File(oldPath);
        File newFile = new File(oldFile.getParentFile(), newName);
        // Example: ("/a/b/take.aac", "x.aac") gives "/a/b/x.aac". Callers can compare the result
        // with oldPath to learn whether the rename worked.
        return oldFile.renameTo(newFile) ? newFile.getPath() : oldPath;
    }

    /**
     * The file's name without folder and extension: "/a/b/take.aac" gives "take".
     */
    public static String getFileName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole, so ".nomedia" stays ".nomedia",
        // while "a.tar.gz" gives "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static long getFileSizeBytes(File file) {
        return file.length();
    }

    public static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        String value = null;
        FileInputStream in = null;
        try {

            char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            in = new FileInputStream(file);
            // The whole file is mapped read-only, and the digest reads the mapping directly.
            MappedByteBuffer byteBuffer = in.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, file.length());

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);

            byte[] md = md5.digest();
            int j = md.length;
            StringBuffer buf = new StringBuffer(2 * j);
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // Each byte becomes two lowercase hex digits, high nibble first, so 0x3f gives
                // "3f" and the 16-byte digest gives 32 characters. The masks drop the sign of
                // negative bytes.
                buf.append(hexDigits[(byte0 & 0xf0) >> 4]);
                buf.append(hexDigits[byte0 & 0xf]);
            }
            value = buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    public static void writeText(String path, String text) {
        // This creates any missing parent folders. Its return value is ignored because
        // FileOutputStream overwrites an existing file anyway.
        createFile(new File(path));
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the library's folders (audio, video, covers, cache).
     */
    public static void createAppDirs(Context context) {
        // CACHE_DIR is created too, as the parent of AUDIO_CACHE_WAV_DIR.
        for (String dir : new String[]{PathConstants.AUDIO_DIR, PathConstants.VIDEO_DIR,
                PathConstants.IMAGE_DIR, PathConstants.AUDIO_CACHE_WAV_DIR}) {
            ensureDirectory(new File(dir));
        }
    }

    /**
     * Opens the system share sheet for the file, through the app's FileProvider.
     */
    public static void shareFile(Activity activity, File file) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // The authority must match the FileProvider the app declares, and the file must lie under
        // that provider's configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type != null ? type : "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the chosen app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}

package com.torbelio.library.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {
	private Context mContext;
	public AssetCopier(Context ctx){
		mContext = ctx;
	}
    /**
     * Copy assets from res to the file system which can be control by File api
     * @param path  start path, a file or directory (without assets/ prefix)
     * @param target    the target path
     * @param keepExisting   when true, files that already exist are left untouched
     * @throws IOException
     */
    @SuppressWarnings("WeakerAccess")
    public void copyAssets(String path, String target, boolean keepExisting) throws IOException {
        AssetManager assetManager = mContext.getAssets(); 
        String assets[] = assetManager.list(path);
        if (assets.length == 0) {
        	File outFile = new File(target);
        	if (keepExisting && outFile.exists()) return;
            outFile.getParentFile().mkdirs();
            outFile.createNewFile();
        	copyStream(assetManager.open(path), new FileOutputStream(outFile));
        } else {
            for (String filename : assets) {
                final String subPath = joinPaths(path, filename);
                final String subTarget = joinPaths(target, filename);
                copyAssets(subPath, subTarget, keepExisting);
            }
        }
    }

    private static String joinPaths(String head, String tail) {
        boolean headEndWithSep = head.length() > 0 && head.charAt(head.length() - 1) == File.separatorChar;
        if (!headEndWithSep && head.length() > 0) {
            if (tail.length() == 0 || tail.charAt(0) != File.separatorChar) {
                head = head + File.separatorChar;
            }
        }
        return head + tail;
    }

    /**
     * Delete a directory or file recursively
     * @param fileOrDirectory   the directory or file to delete
     */
    @SuppressWarnings("WeakerAccess")
    public void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
            fileOrDirectory.delete();
        } else {
            fileOrDirectory.delete();
        }
    }

    /**
     * Read from input stream and write into output stream.
     * All streams are closed even if an exception occurred.
     * @param in    The input stream
     * @param out   The output stream
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte buffer[] = new byte[4096];

        try {
            for (;;) {
                int bytes = in.read(buffer);
                if (bytes == -1) {
                    break;
                }
                out.write(buffer, 0, bytes);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }
}

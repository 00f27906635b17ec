/*
 * Streams the body into destFileDir/destFileName, creating its folders, and posts byte counts,
 * fraction done and bytes-per-second speed to the main thread after each read.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.OkGo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * Stand-in for OkGo's FileCallback (see com.lzy.okgo.OkGo): saves the body as destFileName in destFileDir,
 * reporting progress (a fraction from 0 to 1) on the main thread.
 */
public abstract class FileCallback extends AbsCallback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertSuccess(Response response) throws Exception {
        File dir = new File(destFileDir);
        dir.mkdirs();
        File file = new File(dir, destFileName);
        long total = response.body().contentLength();
        long done = 0;
        long start = System.currentTimeMillis();
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                final long current = done;
                final long speed = current * 1000 / Math.max(1, System.currentTimeMillis() - start);
                OkGo.runOnMain(() -> downloadProgress(current, total, total > 0 ? current * 1f / total : 0, speed));
            }
        }
        return file;
    }
}

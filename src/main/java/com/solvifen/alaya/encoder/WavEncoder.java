/*
 * Records raw PCM into a timestamped .wav file under PathConstants.AUDIO_DIR by handing each chunk
 * to a WavFileWriter. start() creates the file and the writer, which lays down the header, and
 * write() appends chunks. pause() and stop() let the writer rewrite the header with the current
 * sizes, and stop() also closes it. After stop() or close(), both file and writer are null, so the
 * next start() begins a new file.
 */
package com.solvifen.alaya.encoder;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.storage.PathConstants;
import com.solvifen.alaya.storage.WavFileWriter;

import java.io.File;
import java.io.IOException;

/**
 * description wav编码器
 */
public class WavEncoder implements AudioEncoder {

    private File file;
    private String fileName;
    private String filePath;
    private WavFileWriter writer;
    /**
     * PCM bytes handed to write(), counted even when the writer reports 0 for a failed write.
     */
    private long size;
    private Context context;
    private int channelCount;
    private int sampleRate;

    private String contentType;
    private static final String TAG = "d";

    @Override
    public boolean start(Context context, int channelCount, int sampleRate, String contentType)
            throws IOException {
        this.context = context;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.contentType = contentType;
        boolean isNewCreated = false;
        if (file == null) {
            fileName = FileUtils.getTimestampName() + ".wav";
            file = new File(PathConstants.AUDIO_DIR + fileName);
            isNewCreated = FileUtils.createFile(file);
            filePath = file.getPath();
        }
        // A writer is made only once per file; stop() and close() null it together with file.
        if (writer == null && file != null) {
            writer = new WavFileWriter(file, channelCount, sampleRate);
        }
        size = 0;
        return isNewCreated;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public int write(byte[] bytes) {
        int written = 0;
        if (writer != null) {
            written = writer.write(bytes);
            size += bytes.length;
        }
        return written;
    }

    @Override
    public void pause() throws IOException {
        if (writer != null) {
            // The writer rewrites the header with the sizes so far, and recording continues
            // afterwards.
            writer.pause();
        }
    }

    @Override
    public void stop() throws IOException {
        if (writer != null) {
            // stop() fixes the header sizes before closing, while close() leaves the header as it
            // was last written by the constructor or by a pause().
            writer.stop();
            writer = null;
        }
        if (file != null) {
            file = null;
        }
        size = 0;
    }

    @Override
    public void close() throws IOException {
        size = 0;
        if (writer != null) {
            writer.close();
            writer = null;
        }
        // 释放资源
        if (file != null) {
            file = null;
        }
    }

    private void addToMediaStore() {
        if (context == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.Media.TITLE, getFileName());
        cv.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis());
        cv.put(MediaStore.MediaColumns.DATA, getFilePath());
        // Duration in ms from PCM bytes at 2 bytes per sample: 882,000 bytes with 1 channel at
        // 44100 Hz gives 882,000 / 88,200 = 10 s, stored as 10000.
        cv.put(MediaStore.Audio.Media.DURATION, (long) (getSize()
                / ((double) channelCount * sampleRate * 2) * 1000));
        cv.put(MediaStore.Audio.Media.SIZE, getSize());
        cv.put(MediaStore.Audio.Media.ARTIST, "acmeAudio");
        cv.put(MediaStore.Audio.Media.MIME_TYPE, getMimeType());
        cv.put("vnd.android.cursor.dir/audio", contentType);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
    }

    @Override
    public String getFilePath() {
        return filePath;
    }


    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getMimeType() {
        return "audio/wav";
    }

    @Override
    public String getFormatName() {
        return "WAV";
    }
}

/*
 * Encodes PCM chunks to AAC through an AacCodec and streams the returned bytes into a file.
 * start() picks the output file, which is the constructor path or, when that path is empty, a
 * timestamped .aac name under PathConstants.AUDIO_DIR. It then opens a FileOutputStream and
 * initialises the codec. write() passes each chunk through the codec and appends the result, and
 * stop() or close() closes the stream and releases the codec. write(), stop() and close()
 * coordinate through the lock object, and the encoding flag decides whether write() does anything
 * and whether release() still has work to do.
 */
package com.solvifen.alaya.encoder;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.solvifen.alaya.codec.AacCodec;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.storage.PathConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AacEncoder implements AudioEncoder {
    private AacCodec encoderCore;
    private File file;
    private String fileName;
    private String filePath;
    private FileOutputStream outputStream;
    private String contentType;
    private Context context;

    private int channelCount;
    private int sampleRate;
    private int bitRate = 128000;
    private int bitsPerSample = 16;
    /**
     * Counts PCM bytes passed to write(), not AAC bytes written; stop() and close() reset it to 0.
     */
    private long size = 0;
    /**
     * Set by start() and cleared by release(); while it is false, write() returns -1 without
     * touching the codec.
     */
    private boolean encoding = false;
    /**
     * Guards write(), stop() and the release step in close(), so the codec is not stopped or
     * dropped while encode() is running.
     */
    private final Object lock = new Object();

    public AacEncoder(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public boolean start(Context context, int channelCount, int sampleRate, String contentType) throws Exception {
        this.context = context;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.contentType = contentType;
        boolean isNewCreated = false;
        // Taken only when no path was given and no file exists yet; the generated path is stored
        // in filePath, so a later start() after stop() goes to the next branch and reuses that
        // same path.
        if (TextUtils.isEmpty(filePath) && file == null) {
            if (TextUtils.isEmpty(fileName)) {
                fileName = FileUtils.getTimestampName() + ".aac";
            }
            file = new File(PathConstants.AUDIO_DIR + fileName);
            isNewCreated = FileUtils.createFile(file);
            filePath = file.getPath();
        }
        if (file == null && !TextUtils.isEmpty(filePath)) {
            file = new File(filePath);
            // isNewCreated is whatever FileUtils.createFile reports, and it becomes the return
            // value of start().
            isNewCreated = FileUtils.createFile(file);
        }
        if (outputStream == null && file != null) {
            // FileOutputStream opens without append, so restarting on the same path truncates what
            // an earlier session wrote.
            outputStream = new FileOutputStream(file);
        }
        // release() nulls encoderCore, so each start() after stop() or close() builds and
        // initialises a fresh codec with the current rate and channel count.
        if (encoderCore == null) {
            encoderCore = new AacCodec();
            // 2: ADTS output (FDK TRANSMUX), as the AAC readers expect.
            encoderCore.initEncoder(sampleRate, channelCount, bitRate, 2);
        }
        prepare();
        encoding = true;
        return isNewCreated;
    }

    @Override
    public int write(byte[] bytes) throws Exception {
        synchronized (lock) {
            int result = -1;
            if (encoderCore != null && encoding) {
                // size grows by the input length even when encode() yields null; for example, a
                // 4096-byte chunk adds 4096 whatever the AAC output length is.
                size += bytes.length;
                byte[] aacBuffer = encoderCore.encode(bytes);
                if (aacBuffer != null && outputStream != null) {
                    outputStream.write(aacBuffer, 0, aacBuffer.length);
                    // Returns the encoded length; -1 means there is no codec, encoding is off, or
                    // the codec produced nothing for this chunk.
                    result = aacBuffer.length;
                }
            }
            return result;
        }
    }

    @Override
    public void stop() throws IOException {
        synchronized (lock) {
            prepare();
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            // Dropping file while filePath stays set makes the next start() reopen the same path
            // rather than generate a new name.
            if (file != null) {
                file = null;
            }
            size = 0;
            release();
        }
    }

    /**
     * Synchronized on this, which is a different monitor from lock; the encoding check makes a
     * second call, as in stop() followed by close(), a no-op.
     */
    private synchronized void release() {
        if (encoding) {
            encoding = false;
            // The codec is stopped and closed before the reference is dropped, so start() can
            // later build a new one.
            if (encoderCore != null) {
                encoderCore.stopEncoder();
            }
            if (encoderCore != null) {
                encoderCore.closeCoder();
            }
            if (encoderCore != null) {
                encoderCore = null;
            }
        }
    }

    private void prepare() {

    }

    private void addToMediaStore() {
        if (context == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.Media.TITLE, getFileName());
        cv.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis());
        cv.put(MediaStore.MediaColumns.DATA, getFilePath());
        // Duration in ms from PCM bytes at 2 bytes per sample: 1,764,000 bytes with 2 channels at
        // 44100 Hz gives 1,764,000 / 176,400 = 10 s, stored as 10000.
        cv.put(MediaStore.Audio.Media.DURATION, (long) (getSize()
                / ((double) channelCount * sampleRate * 2) * 1000));
        cv.put(MediaStore.Audio.Media.SIZE, getSize());
        cv.put(MediaStore.Audio.Media.ARTIST, "acmeAudio");
        cv.put(MediaStore.Audio.Media.MIME_TYPE, getMimeType());
        cv.put("vnd.android.cursor.dir/audio", contentType);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
    }

    @Override
    public void close() throws IOException {
        // Like stop(), this also releases the codec and clears the encoding flag.
        size = 0;
        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }
        if (file != null) {// 释放资源
            file = null;
        }
        // release() runs under lock as it does in stop(), so it waits for a write() in progress
        // before shutting the codec down.
        synchronized (lock) {
            release();
        }
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getMimeType() {
        return "audio/aac";
    }

    @Override
    public String getFormatName() {
        return "AAC";
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void pause() throws IOException {

    }
}

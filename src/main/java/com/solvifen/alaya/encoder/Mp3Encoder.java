/*
 * Encodes interleaved 16-bit stereo PCM to MP3 with the MP3Encode class and appends the output to
 * a timestamped .mp3 file under PathConstants.AUDIO_DIR. start() creates the file, opens its
 * stream and calls MP3Encode.init. write() splits each chunk into left and right sample arrays and
 * writes whatever the encoder returns. stop() writes the encoder's remaining output and then calls
 * close(). encodedBuffer is the single output area shared by write() and stop().
 */
package com.solvifen.alaya.encoder;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.example.lame.MP3Encode;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.storage.PathConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * description MP3编码器
 */
public class Mp3Encoder implements AudioEncoder {

    private File file;
    private String fileName;
    private FileOutputStream outputStream;
    /**
     * Filled by MP3Encode.encode and MP3Encode.flush; their return value is the number of valid
     * bytes at its start.
     */
    private byte[] encodedBuffer;
    /**
     * Counts MP3 bytes written by write(); bytes written by the flush in stop() are not added.
     */
    private long size;
    private Context context;
    private int channelCount;
    private int sampleRate;
    private String contentType;

    private static final int BIT_RATE = 128;
    private static final int QUALITY = 7;

    private String filePath;


    public Mp3Encoder() {
    }

    @Override
    public boolean start(Context context, int channelCount, int sampleRate, String contentType)
            throws Exception {
        this.context = context;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.contentType = contentType;
        // Allocated anew on every start(), so it is non-null once start() has run.
        encodedBuffer = new byte[73728000];
        // 创建文件
        boolean isNewCreated = false;
        // Only the first start() of a session creates a file; a repeated start() without close()
        // keeps the same file and reopens its stream, which truncates it.
        if (file == null) {
            fileName = FileUtils.getTimestampName() + ".mp3";
            file = new File(PathConstants.AUDIO_DIR + fileName);
            isNewCreated = FileUtils.createFile(file);
            filePath = file.getPath();
        }

        // 创建文件输出流
        if (outputStream != null) {
            // A stream left open by an earlier start() is closed before it is replaced.
            outputStream.close();
        }
        outputStream = new FileOutputStream(file);
        // 初始化MP3 Encoder
        MP3Encode.init(sampleRate, channelCount, sampleRate, BIT_RATE, QUALITY);
        size = 0;
        return isNewCreated;
    }

    @Override
    public int write(byte[] bytes) throws Exception {
        int encodedBytes = 0;
        if (bytes != null && bytes.length > 0) {
            // Expects a whole number of 4-byte frames, where bytes 0-1 are the left sample and 2-3
            // the right, both little-endian; for 8 bytes, left and right get 4 bytes each and each
            // sample array gets 2 shorts.
            short[] leftSamples = new short[bytes.length / 4];
            short[] rightSamples = new short[bytes.length / 4];
            byte[] left = new byte[bytes.length / 2];
            byte[] right = new byte[bytes.length / 2];
            for (int i = 0; i < bytes.length; i++) {
                int byteInFrame = i % 4;
                if (byteInFrame == 0) {
                    // i / 4 is the frame index and times 2 gives the byte offset in the channel
                    // array; for example, i = 5 has byteInFrame 1 and lands in left[3], the high
                    // byte of the second left sample.
                    left[i / 4 * 2] = bytes[i];
                } else if (byteInFrame == 1) {
                    left[i / 4 * 2 + 1] = bytes[i];
                } else if (byteInFrame == 2) {
                    right[i / 4 * 2] = bytes[i];
                } else if (byteInFrame == 3) {
                    right[i / 4 * 2 + 1] = bytes[i];
                }
            }
            // Reads each channel's byte pairs as little-endian shorts; the array sizes match
            // exactly, so get() fills the whole sample array.
            ByteBuffer.wrap(left).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(leftSamples);
            ByteBuffer.wrap(right).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(rightSamples);

            // leftSamples.length is the number of frames in this chunk.
            encodedBytes = MP3Encode.encode(leftSamples, rightSamples, leftSamples.length, encodedBuffer);
            // 对PCM数据进行编码
            if (encodedBytes > 0) {
                // 保存文件
                outputStream.write(encodedBuffer, 0, encodedBytes);
                size += encodedBytes;
            }
        }
        // Returns 0 for null or empty input; a non-positive encoder result is passed back without
        // writing anything.
        return encodedBytes;
    }

    @Override
    public void stop() throws IOException {
        // Writes out what the encoder still holds, then closes the file and the encoder.
        int flushResult = MP3Encode.flush(encodedBuffer);
        if (flushResult > 0) {
            outputStream.write(encodedBuffer, 0, flushResult);
        }
        close();
    }

    @Override
    public void close() throws IOException {
        // Resets size and drops file, so the next start() creates a new timestamped file and
        // counts from 0.
        size = 0;
        outputStream.close();
        MP3Encode.close();
        // 释放资源
        if (file != null) {
            file = null;
        }

    }

    private void addToMediaStore() {
        // context is set only by start(), so no entry is inserted before that.
        if (context == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.Media.TITLE, getFileName());
        cv.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis());
        cv.put(MediaStore.MediaColumns.DATA, getFilePath());
        cv.put(MediaStore.Audio.Media.DURATION, (long) (getSize()
                / ((double) channelCount * sampleRate * 2) * 1000));
        cv.put(MediaStore.Audio.Media.SIZE, getSize());
        cv.put(MediaStore.Audio.Media.ARTIST, "acmeAudio");
        cv.put(MediaStore.Audio.Media.MIME_TYPE, getMimeType());
        cv.put("vnd.android.cursor.dir/audio", contentType);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
    }

    @Override
    public long getSize() {
        return size;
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
        return "audio/mp3";
    }

    @Override
    public String getFormatName() {
        return "MP3";
    }

    @Override
    public void pause() throws IOException {

    }
}

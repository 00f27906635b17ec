/*
 * Reads a PCM WAV file as raw bytes through a RandomAccessFile. openFile accepts only a RIFF/WAVE
 * header with format code 1 and reads the channel count, sample rate, data size and bits per
 * sample from the fixed 44-byte layout. It then derives the duration from the file size. read
 * continues from the position openFile left after the header, and seek moves to a 4-byte aligned
 * offset proportional to a time.
 */
package com.solvifen.alaya.reader;

import com.solvifen.alaya.audio.playback.ReadEndListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavFileReader implements AudioReader {
    private RandomAccessFile randomAccessFile;
    private ReadEndListener readListener;
    private String filePath;
    private String fileName;
    private long fileSize;
    private long duration;
    private byte[] headerBuffer;
    private int channels;
    private int sampleRate;
    private int dataSize;

    @Override
    public boolean openFile(String path) {
        File file = new File(path);
        fileSize = file.length();
        if (fileSize < 128) return false;
        headerBuffer = new byte[44];
        filePath = file.getPath();
        fileName = file.getName();

        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            randomAccessFile.read(headerBuffer, 0, headerBuffer.length);
            // Bytes 0 to 3 must spell RIFF and bytes 8 to 11 WAVE; any other file is closed and
            // rejected.
            if (headerBuffer[0] != 'R' || headerBuffer[1] != 'I' || headerBuffer[2] != 'F' || headerBuffer[3] != 'F' || headerBuffer[8] != 'W' || headerBuffer[9] != 'A' || headerBuffer[10] != 'V' || headerBuffer[11] != 'E') {
                close();
                return false;
            }
            // The little-endian audio format code sits at bytes 20 and 21; only 1, plain PCM,
            // passes.
            if (((headerBuffer[21] & 0xFF) << 8 | (headerBuffer[20] & 0xFF)) != 1) {
                close();
                return false;
            }
            channels = (headerBuffer[23] & 0xFF) << 8 | (headerBuffer[22] & 0xFF);
            // The fields are little-endian: channels at 22, sample rate at 24 to 27, data size at
            // 40 to 43. These fixed offsets hold only when the data chunk directly follows a
            // 16-byte fmt chunk.
            sampleRate = (headerBuffer[27] & 0xFF) << 24 | (headerBuffer[26] & 0xFF) << 16 | (headerBuffer[25] & 0xFF) << 8 | (headerBuffer[24] & 0xFF);
            dataSize = (headerBuffer[43] & 0xFF) << 24 | (headerBuffer[42] & 0xFF) << 16 | (headerBuffer[41] & 0xFF) << 8 | (headerBuffer[40] & 0xFF);
            // Uses the header's bits per sample and counts the header as audio. Example: 48000 Hz
            // 16-bit stereo at 1,920,044 bytes gives 10.0002 s, stored as 10000 ms.
            int bitsPerSample = (headerBuffer[35] & 0xFF) << 8 | (headerBuffer[34] & 0xFF);
            duration = (long) (((float) fileSize / (float) (sampleRate * channels * bitsPerSample / 8.0)) * 1000);
            headerBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
            randomAccessFile = null;
            headerBuffer = null;
            return false;
        }
        return true;
    }

    @Override
    public int read(byte[] buf) throws Exception {
        int result = -1;
        // Bytes come from the current file position, which openFile left at 44, just past the
        // header.
        if (randomAccessFile != null && buf != null) result = randomAccessFile.read(buf, 0, buf.length);
        // -1 covers end of file, no open file and a null buf, and each of these notifies the
        // listener.
        if (result < 0 && readListener != null) readListener.onReadEnd();
        return result;
    }

    /**
     * @param readDuration 准备跳转的时长
     */
    public void seek(long readDuration) throws Exception {
        // Byte offset past the 44-byte header, proportional to duration; duration must be
        // nonzero. Example: 2500 ms of the 10000 ms file above gives 44 + 480,000 = 480,044.
        long readSize = 44 + (fileSize - 44) * readDuration / duration;
        while (readSize % 4 != 0) readSize++;  // 对齐到 4 字节边界
        // Rounding up to a multiple of 4 turns 480,046 into 480,048. An aligned offset at or past
        // the end notifies the listener and leaves the position unchanged.
        if (readSize >= fileSize) {
            if (readListener != null) readListener.onReadEnd();
            return;
        }
        if (randomAccessFile == null) return;
        try {
            randomAccessFile.seek(readSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same effect as close: the file is released, and openFile must run again before the next
     * read.
     */
    public void stop() throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.close();
            randomAccessFile = null;
        }
    }

    public void close() throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.close();
            randomAccessFile = null;
        }
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public int getBitRate() {
        return 0;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public void setReadListener(ReadEndListener readListener) {
        this.readListener = readListener;
    }

    @Override
    public String getMimeType() {
        return "audio/wav";
    }

    @Override
    public String getCodecName() {
        return "WAV";
    }
}

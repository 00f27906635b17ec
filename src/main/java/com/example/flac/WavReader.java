package com.example.flac;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class WavReader implements AudioReader {

    private long duration;
    private int channels;
    private int sampleRate;
    private long fileSize;
    private String filePath;
    private String fileName;
    private int bytesPerSample;
    private RandomAccessFile raf;
    private byte[] header;
    // 数据在文件中的偏移量
    private int dataOffset;

    public boolean open(String filePath) {
        File file = new File(filePath);
        fileSize = file.length();
        // Files under 128 bytes are rejected before any header bytes are read.
        if (fileSize < 128) {
            return false;
        }
        header = new byte[40];
        this.filePath = file.getPath();
        try {
            // Opened in "r" mode. A file that cannot be read makes this throw, and open
            // returns false.
            raf = new RandomAccessFile(file, "r");
            raf.read(header, 0, header.length);
            if (header[0] != 'R' || header[1] != 'I' || header[2] != 'F' || header[3] != 'F' || header[8] != 'W' || header[9] != 'A' || header[10] != 'V' || header[11] != 'E') {
                return false;
            }
            // Header fields are little-endian: bytes 20–21 hold the format (1 is PCM), 22–23 the
            // channels and 24–27 the sample rate.
            int audioFormat = (header[21] & 0xff) << 8 | (header[20] & 0xff);
            if (audioFormat != 1) {
                return false;
            }
            channels = (header[23] & 0xff) << 8 | (header[22] & 0xff);
            sampleRate = (header[27] & 0xff) << 24 | (header[26] & 0xff) << 16 | (header[25] & 0xff) << 8 | (header[24] & 0xff);
            bytesPerSample = ((header[34] & 0xff) | (header[35] & 0xff00)) / 8;
            // Milliseconds, using the parsed bytes per sample and counting the header bytes. For
            // example, 1,764,044 bytes at 44100 Hz stereo 16-bit gives about 10000 ms.
            duration = (long) ((float) fileSize / (float) (sampleRate * channels * (double) bytesPerSample) * 1000);
            if (audioFormat == 1) {
                // Scans forward from byte 30, one byte at a time, for the "data" tag. Sample data
                // starts 8 bytes later, after the tag and its 4-byte size. Reaching the end of the
                // file first returns false.
                int i = 30;
                // 查找 "data" 块
                while (true) {
                    byte[] data = new byte[4];
                    raf.seek(i);
                    if (raf.read(data) < 4) {
                        return false;
                    }
                    int keyWord = (((data[3] << 8 | data[2]) << 8) | data[1]) << 8 | data[0];
                    if (keyWord == ('d' | ('a' << 8) | ('t' << 16) | ('a' << 24))) {
                        dataOffset = i + 8;
                        raf.seek(dataOffset);    // go the first byte of data area
                        // to release memory
                        header = null;
                        return true;
                    }
                    i++;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
        header = null;
        return false;
    }

    public void seekTo(int position) {
        try {
            if (raf != null) {
                raf.seek(position);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            raf = null;
        }
    }

    double getFrameCount() {
        // For example, (1,764,044 − 44) / (2 × 2) = 441,000 frames for a stereo file with 2-byte
        // samples.
        return((double) fileSize - dataOffset) / (channels * bytesPerSample);
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public long getDuration() {
        return duration;
    }

    public String getFileName() {
        return fileName;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /**
     * @param length 要读取的字节数
     * @return 读取的数据，出错时为 null
     */
    public byte[] read(int length) {
        // The cap is the whole file length, not the bytes left after the current position. A short
        // read returns a shorter array, and an empty one at the end of the file.
        if (length == 0) return new byte[0];
        byte[] data;
        try {
            data = new byte[length > raf.length() ? (int) raf.length() : length];
            int count = raf.read(data);
            if (count < data.length) {
                data = Arrays.copyOf(data, Math.max(count, 0));
            }
        } catch (IOException e) {
            data = null;
            e.printStackTrace();
        }
        return data;
    }

    public byte[] readSeconds(int second) {
        if (second == 0) return new byte[0];
        byte[] data;
        // The size is second × sampleRate × channels × bytesPerSample bytes. For
        // example, 100 × 44100 × 2 × 2 = 17,640,000 bytes.
        int byteCount = second * sampleRate * channels * bytesPerSample;
        try {
            data = new byte[byteCount >= raf.length() ? (int) raf.length() : byteCount];
            raf.read(data);
        } catch (IOException e) {
            data = null;
            e.printStackTrace();
        }
        return data;
    }

}

/*
 * Writes 16-bit PCM into a WAV file through a RandomAccessFile. The constructor writes a 44-byte
 * header with zero sizes, write() appends PCM after it, and pause() and stop() rewrite the header
 * in place with the sizes so far. bytesWritten is the file offset for the next PCM byte and
 * includes the header; close() sets it to 0, which makes later pause() and stop() calls return
 * early.
 */
package com.solvifen.alaya.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * description The type Wav file writer
 */
public class WavFileWriter {
    private RandomAccessFile randomAccessFile;
    private int sampleRate = 0;
    private int channelCount = 0;
    /**
     * Next write offset with the header included, so the PCM data size is bytesWritten minus 44.
     */
    private long bytesWritten = 0;
    private byte[] header = null;
    private File file;

    /**
     * Instantiates a new Wav file writer.
     *
     * @param file         the file
     * @param channelCount the channel count
     * @param sampleRate   the sample rate
     * @throws IOException the io exception
     */
    public WavFileWriter(File file, int channelCount, int sampleRate)
            throws IOException {
        this.file = file;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;

        // Mode "rw" creates the file if needed but does not truncate it.
        randomAccessFile = new RandomAccessFile(file, "rw");
        header = buildHeader(0);
        randomAccessFile.write(header, 0, header.length);
        bytesWritten = header.length;
    }

    /**
     * Write int.
     *
     * @param buffer the buffer
     * @return the int
     */
    public synchronized int write(byte[] buffer) {
        try {
            // The seek is needed because pause() and stop() leave the file pointer just after the
            // header, where the next write would otherwise overwrite earlier PCM.
            randomAccessFile.seek(bytesWritten);
            randomAccessFile.write(buffer, 0, buffer.length);
            bytesWritten += buffer.length;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure nothing is counted and 0 is returned, so the header sizes leave that
            // chunk out.
            return 0;
        }
        return buffer.length;
    }

    /**
     * Pause.
     *
     * @throws IOException the io exception
     */
    public synchronized void pause() throws IOException {
        // bytesWritten is below 44 only after close() has reset it; returning here keeps the
        // closed file from being used.
        if (bytesWritten < 44) {
            return;
        }
        // For example, bytesWritten 176,444 gives 176,400 data bytes and a RIFF size of 176,436.
        header = buildHeader(bytesWritten - header.length);
        randomAccessFile.seek(0);
        randomAccessFile.write(header, 0, header.length);
    }

    /**
     * Stop.
     *
     * @throws IOException the io exception
     */
    public synchronized void stop() throws IOException {
        if (bytesWritten < 44) {
            return;
        }
        randomAccessFile.seek(0);
        header = buildHeader(bytesWritten - header.length);
        randomAccessFile.write(header, 0, header.length);

        close();
    }

    /**
     * Build header byte [ ].
     *
     * @param dataSize the data size
     * @return the byte [ ]
     */
    private byte[] buildHeader(long dataSize) {
        long pcmDataSize = dataSize;
        // The RIFF size counts everything after its own 8-byte id and size fields, so it is the
        // data size plus 36.
        long waveDataSize = pcmDataSize + 44 - 8;

        long sampleFrequency = sampleRate;
        long bytesPerSample = 16 / 8;

        long audioChannels = channelCount;
        // Fixed at 2 bytes per sample, so 44100 Hz stereo gives 176,400 bytes per second, and the
        // block align below is 4.
        long byteRate = sampleRate * bytesPerSample * audioChannels;

        byte[] header = new byte[44];

        // RIFF/WAVE header
        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // All multi-byte fields are little-endian, and only the low 32 bits of a size are stored.
        header[4] = (byte) (waveDataSize & 0xff);
        header[5] = (byte) ((waveDataSize >> 8) & 0xff);
        header[6] = (byte) ((waveDataSize >> 16) & 0xff);
        header[7] = (byte) ((waveDataSize >> 24) & 0xff);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';

        // 'fmt ' chunk
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';

        // 4 bytes: size of 'fmt ' chunk
        header[16] = 16;
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;

        // format = 1
        header[20] = 1;
        header[21] = 0;
        // The channel count takes one byte, and the byte after it stays 0.
        header[22] = (byte) audioChannels;
        header[23] = 0;

        header[24] = (byte) (sampleFrequency & 0xff);
        header[25] = (byte) ((sampleFrequency >> 8) & 0xff);
        header[26] = (byte) ((sampleFrequency >> 16) & 0xff);
        header[27] = (byte) ((sampleFrequency >> 24) & 0xff);

        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);

        header[32] = (byte) (2 * audioChannels);
        header[33] = 0;

        // bits per sample
        header[34] = 16;
        header[35] = 0;

        // data chunk header "data"
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';

        // data chunk size
        header[40] = (byte) (pcmDataSize & 0xff);
        header[41] = (byte) ((pcmDataSize >> 8) & 0xff);
        header[42] = (byte) ((pcmDataSize >> 16) & 0xff);
        header[43] = (byte) ((pcmDataSize >> 24) & 0xff);
        return header;
    }

    /**
     * Close.
     */
    public void close() {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
                randomAccessFile = null;
                bytesWritten = 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}

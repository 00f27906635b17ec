/*
 * Reads an ADTS AAC file through a RandomAccessFile and decodes it frame by frame to PCM with
 * AacCodec. openFile checks the first header's syncword, takes the sample rate, channel count and
 * third header byte from it, and asks MediaPlayer for the duration unless one is already known.
 * readFrame scans for the next header whose third byte matches, so it can resume after seek lands
 * mid-frame; read instead assumes the file pointer already sits on a header. seek maps a time to a
 * proportional byte offset, and the ReadEndListener is told when reading or seeking reaches the
 * end.
 */
package com.solvifen.alaya.reader;

import android.media.MediaPlayer;

import com.solvifen.alaya.audio.playback.ReadEndListener;
import com.solvifen.alaya.audio.util.MediaFileInfo;
import com.solvifen.alaya.codec.AacCodec;
import com.solvifen.alaya.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AacRandomAccessReader implements AudioReader {
    private RandomAccessFile randomAccessFile;
    private ReadEndListener readListener;
    private String filePath;
    private String fileName;
    private long fileSize;
    private long duration = 0;
    /**
     * True only between setDuration and the next openFile, which then uses the given duration
     * instead of probing.
     */
    private boolean durationSet;
    private byte[] headerBuffer;
    private int channels = 2;
    private int sampleRate = 48000;
    private int bitRate = 128 * 1000;
    private int samplesPerFrame;
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};
    /**
     * The third byte of the first header. readFrame accepts a header only when its third byte
     * equals this value.
     */
    private int frameHeaderByte;
    private MediaFileInfo audioHelper;
    private AacCodec decoder;

    /**
     * The decoder is initialised only here. close releases it, so a closed reader cannot decode
     * again.
     */
    public AacRandomAccessReader() {
        decoder = new AacCodec();
        decoder.initDecoder();
    }

    public void setDuration(Long duration) {
        this.duration = duration;
        this.durationSet = true;
    }

    @Override
    public boolean openFile(String path) {
        LogUtils.e("ReadFileAAC", "openFile");
        File file = new File(path);
        fileSize = file.length();
        // Files under 128 bytes are rejected before anything is read.
        if (fileSize < 128) return false;
        headerBuffer = new byte[7];
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            input.read(headerBuffer, 0, headerBuffer.length);
            // The first 12 bits, all of byte 0 and the high nibble of byte 1, must form the ADTS
            // syncword 0xFFF.
            int head = ((headerBuffer[0] & 0xFF) << 4) | ((headerBuffer[1] >> 4) & 0xF);
            int syncword = 0xFFF;
            if (head != syncword) {
                input.close();
                return false;
            }
            // Sampling frequency index, mapped to Hz; a reserved index stays in sampleRate as the
            // raw number.
            sampleRate = (headerBuffer[2] & 0x3C) >> 2;
            if (sampleRate < SAMPLE_RATES.length) sampleRate = SAMPLE_RATES[sampleRate];
            frameHeaderByte = headerBuffer[2] & 0xFF;
            // The channel configuration spans the low bit of byte 2 and the top two bits of byte
            // 3. Example: byte 2 ending in 0 and byte 3 of 0x80 give 2.
            channels = ((headerBuffer[2] & 0x1) << 2) | ((headerBuffer[3] & 0xC0) >> 6);
            fileName = file.getName();
            String localPath = file.getPath();

            // A duration given through setDuration before this call, or kept from the same file,
            // skips the MediaPlayer probe.
            if (duration == 0 || (!durationSet && !localPath.equals(filePath))) {
                duration = probeDuration(localPath);
            }
            durationSet = false;

            input.close();
            headerBuffer = null;
            // A reader reused for another file closes its previous handle before opening the new
            // one.
            if (randomAccessFile != null) {
                randomAccessFile.close();
                randomAccessFile = null;
            }
            randomAccessFile = new RandomAccessFile(file, "r");
            filePath = localPath;
        } catch (Exception e) {
            e.printStackTrace();
            headerBuffer = null;
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int read(byte[] buf) throws Exception {
        byte[] frameBuffer = new byte[4096];
        int result = -1;
        if (randomAccessFile != null) {
            if (randomAccessFile.read(frameBuffer, 0, 7) != -1) {
                // The 13-bit frame length, header included, spans the low 2 bits of byte 3, all of
                // byte 4 and the top 3 bits of byte 5. Example: bytes 0x00, 0x2E, 0x20 give 46 × 8
                // + 1 = 369.
                int aacFrameLen = (frameBuffer[3] & 0x3) << 11 | (frameBuffer[4] & 0xFF) << 3 | (frameBuffer[5] & 0xE0) >> 5;
                if (aacFrameLen < 7 || aacFrameLen > frameBuffer.length) return -1;
                randomAccessFile.read(frameBuffer, 7, aacFrameLen - 7);
                // The decoded PCM is copied into the caller's buffer, up to its length.
                byte[] pcm = decoder.decodeFrame(frameBuffer, aacFrameLen);
                if (pcm == null) return -1;
                // pcm is the codec's whole 4096-byte output buffer, so the count is min(4096,
                // buf.length) rather than the decoded amount.
                result = Math.min(pcm.length, buf.length);
                System.arraycopy(pcm, 0, buf, 0, result);
            }
        }
        return result;
    }

    public byte[] readFrame() throws Exception {
        if (randomAccessFile != null) {
            byte[] frameBuffer = new byte[1024];
            // The header scan holds a lock on the class, so scans from all instances run one at a
            // time; the reads after the scan are outside the lock.
            synchronized (AacRandomAccessReader.class) {
                boolean readOK = false;
                boolean readError = false;
                // Reads one byte at a time until 0xFF, 0xF1 and the stored third byte appear in a
                // row. A mismatch resumes at the following byte, and end of file at any step
                // notifies the listener and returns null.
                while (!readOK) {
                    int sign1 = randomAccessFile.read(frameBuffer, 0, 1);
                    if (sign1 == 1 && (0xFF & frameBuffer[0]) == 0xFF) {
                        int sign2 = randomAccessFile.read(frameBuffer, 1, 1);
                        if (sign2 == 1 && (0xFF & frameBuffer[1]) == 0xF1) {
                            int sign3 = randomAccessFile.read(frameBuffer, 2, 1);
                            // The third byte must equal the one in the header checked by openFile.
                            if (sign3 == 1 && (0xFF & frameBuffer[2]) == frameHeaderByte) {
                                readOK = true;
                            } else if (sign3 < 0) {
                                readError = true;
                            }
                        } else if (sign2 < 0) {
                            readError = true;
                        }
                    } else if (sign1 < 0) {
                        readError = true;
                    }
                    if (readError) {
                        if (readListener != null) readListener.onReadEnd();
                        return null;
                    }
                }
            }

            if (randomAccessFile.read(frameBuffer, 3, 4) > 0) {
                int aacFrameLen = (frameBuffer[3] & 0x3) << 11 | (frameBuffer[4] & 0xFF) << 3 | (frameBuffer[5] & 0xE0) >> 5;
                // The 1000 bound keeps the payload inside the 1024-byte frameBuffer. A rejected
                // length returns null without notifying the listener.
                if (aacFrameLen < 7 || aacFrameLen > 1000) return null;  // 过滤损坏数据
                if (randomAccessFile.read(frameBuffer, 7, aacFrameLen - 7) > 0) {
                    // On success this is the codec's shared output buffer, which the next decode
                    // overwrites.
                    byte[] buf = decoder.decodeFrame(frameBuffer, aacFrameLen);
                    if (buf != null && buf.length > 0) return buf;
                }
            }
        }
        return null;
    }

    /**
     * @param readDuration 准备跳转的时长
     */
    public void seek(long readDuration) {
        // The offset is proportional to the time, and duration must be nonzero or the long
        // division throws ArithmeticException. Example: seeking 50,000 ms into a 200,000 ms file
        // of 1,000,000 bytes gives 250,000, usually mid-frame, which readFrame's scan then skips
        // past.
        long readSize = fileSize * readDuration / duration;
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
     * Only the file is closed; the decoder stays ready, so openFile can follow.
     */
    public void stop() throws IOException {
        LogUtils.e("ReadFileAAC", "stop");
        if (randomAccessFile != null) {
            randomAccessFile.close();
            randomAccessFile = null;
        }
        if (audioHelper != null) audioHelper = null;
    }

    /**
     * After this the decoder has exited and the coder reference is gone, so the reader cannot
     * decode again even after openFile.
     */
    public void close() throws IOException {
        stop();
        if (decoder != null) {
            decoder.stopDecoder();
            decoder.closeCoder();
        }
    }

    /**
     * Prepares the file synchronously in a MediaPlayer and returns its duration in milliseconds.
     * An IOException yields 0, and the player is released in every case.
     */
    public static long probeDuration(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            player.release();
        }
        return 0;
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
        return bitRate;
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
        return "audio/aac";
    }

    @Override
    public String getCodecName() {
        return "AAC";
    }
}

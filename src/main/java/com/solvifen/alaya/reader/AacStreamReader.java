/*
 * Decodes an ADTS AAC file to PCM one frame at a time through AacCodec, moving forward only.
 * openFile validates the first header and takes the sample rate and channel count from it. It
 * always probes the duration with MediaPlayer and opens the stream that read, readFrame and seek
 * share. seek turns a time into a byte count, then walks whole frames from the start until that
 * count is reached. The ReadEndListener is notified when readFrame finds no bytes available.
 */
package com.solvifen.alaya.reader;

import android.media.MediaPlayer;
import android.os.SystemClock;

import com.solvifen.alaya.audio.playback.ReadEndListener;
import com.solvifen.alaya.audio.util.MediaFileInfo;
import com.solvifen.alaya.codec.AacCodec;
import com.solvifen.alaya.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Sequential ADTS reader over a FileInputStream. Seeking reads again from the file start, and
 * readFrame sleeps per frame to pace output.
 */
public class AacStreamReader implements AudioReader {
    private FileInputStream input;
    private ReadEndListener readListener;
    private String filePath;
    private String fileName;
    private long fileSize;
    private long duration;
    private byte[] headerBuffer;
    private int channels = 2;
    private int sampleRate = 48000;
    private int bitRate = 128 * 1000;
    private int samplesPerFrame;
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};
    /**
     * Counts the frames passed by skipFrames across all seeks. It is never reset and is only
     * logged.
     */
    private int frameCount = 0;
    private MediaFileInfo audioHelper;
    private AacCodec decoder;

    public AacStreamReader() {
        decoder = new AacCodec();
        decoder.initDecoder();
    }

    @Override
    public boolean openFile(String path) {
        // Any stream from an earlier file is closed before the new file is checked.
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtils.e("ReadFileAAC", "openFile");
        File file = new File(path);
        fileSize = file.length();
        if (fileSize < 128) return false;
        headerBuffer = new byte[7];
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            inputStream.read(headerBuffer, 0, headerBuffer.length);
            // Byte 0 and the high nibble of byte 1 must form the 12-bit syncword 0xFFF.
            int head = ((headerBuffer[0] & 0xFF) << 4) | ((headerBuffer[1] >> 4) & 0xF);
            int syncword = 0xFFF;
            if (head != syncword) {
                inputStream.close();
                return false;
            }
            // The index sits in bits 2 to 5 of byte 2. Indexes 0 to 12 map through SAMPLE_RATES,
            // so 3 gives 48000, while 13 to 15 stay as the raw index.
            sampleRate = (headerBuffer[2] & 0x3C) >> 2;
            if (sampleRate < SAMPLE_RATES.length) sampleRate = SAMPLE_RATES[sampleRate];
            channels = ((headerBuffer[2] & 0x1) << 2) | ((headerBuffer[3] & 0xC0) >> 6);
            fileName = file.getName();
            filePath = path;
            duration = probeDuration(file.getPath());

            inputStream.close();
            headerBuffer = null;
            // The header was read through a separate stream, so input starts at byte 0, on the
            // first header.
            input = new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            headerBuffer = null;
            if (inputStream != null) {
                try {
                    inputStream.close();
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
        if (input != null) {
            if (input.read(frameBuffer, 0, 7) != -1) {
                int aacFrameLen = (frameBuffer[3] & 0x3) << 11 | (frameBuffer[4] & 0xFF) << 3 | (frameBuffer[5] & 0xE0) >> 5;
                // The 13-bit length includes the 7-byte header. A frame too long for the 4096-byte
                // frameBuffer ends the read with -1.
                if (aacFrameLen < 7 || aacFrameLen > frameBuffer.length) return -1;
                input.read(frameBuffer, 7, aacFrameLen - 7);
                // The decoded PCM is copied into the caller's buffer, up to its length.
                byte[] pcm = decoder.decodeFrame(frameBuffer, aacFrameLen);
                if (pcm == null) return -1;
                // pcm is the codec's full 4096-byte output buffer, so the count is min(4096,
                // buf.length) whatever the frame decoded to.
                result = Math.min(pcm.length, buf.length);
                System.arraycopy(pcm, 0, buf, 0, result);
            }
        }
        return result;
    }

    public byte[] readFrame() throws Exception {
        // An available() of zero is taken as the end of the file: the listener is notified and
        // null is returned.
        if (input == null || input.available() <= 0) {
            if (readListener != null) readListener.onReadEnd();
            return null;
        }
        byte[] frameBuffer = new byte[4096];
        // Reads two bytes per step until a pair equals 0xFF 0xF1. End of file here returns null
        // without notifying the listener.
        do {
            if (input.read(frameBuffer, 0, 2) == -1) return null;
        } while ((0xFF & frameBuffer[0]) != 0xFF || (0xFF & frameBuffer[1]) != 0xF1);

        // These are the remaining five header bytes, indexes 2 to 6.
        if (input.read(frameBuffer, 2, 5) > 0) {
            int aacFrameLen = (frameBuffer[3] & 0x3) << 11 | (frameBuffer[4] & 0xFF) << 3 | (frameBuffer[5] & 0xE0) >> 5;
            if (aacFrameLen < 7 || aacFrameLen > frameBuffer.length) return null;
            input.read(frameBuffer, 7, aacFrameLen - 7);
            // The frame's playback time is its share of the file's bytes. Example: a 369-byte
            // frame of a 1,000,000-byte, 200,000 ms file gives 73 ms.
            int frameMs = (int) (aacFrameLen * duration / fileSize);
            byte[] buf = decoder.decodeFrame(frameBuffer, aacFrameLen);
            if (buf != null && buf.length > 0) {
                // No sleep happens when decoding fails or yields nothing.
                SystemClock.sleep(frameMs);
                return buf;
            }
        }
        return null;
    }

    /**
     * @param readDuration 准备跳转的时长
     */
    public void seek(long readDuration) {
        // duration must be nonzero. The offset is skipped forward from the file start.
        long readSize = fileSize * readDuration / duration;

        LogUtils.e("ReadFileAAC", "readDuration = " + readDuration);
        LogUtils.e("ReadFileAAC", "fileSize = " + fileSize);
        LogUtils.e("ReadFileAAC", "duration = " + duration);
        LogUtils.e("ReadFileAAC", "readSize = " + readSize);

        // An offset at or past the end becomes 0, the file start.
        readSize = readSize < fileSize ? readSize : 0;
        if (input != null) {
            try {
                // Moving the channel also moves input, because a FileInputStream reads at its
                // channel's position.
                input.getChannel().position(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        skipFrames(readSize);

        LogUtils.e("ReadFileAAC", "frameCount = " + frameCount);
    }

    /**
     * @param readSize 准备跳过帧的字节数
     */
    private void skipFrames(long readSize) {
        if (input == null || readSize > fileSize) return;
        long skipSize = 0;
        // Walks whole frames until their summed lengths reach readSize. Example: readSize 1000
        // over 369-byte frames stops after three frames, at 1107 bytes.
        while (skipSize < readSize) {
            try {
                byte[] frameBuffer = new byte[4096];
                do {
                    if (input.read(frameBuffer, 0, 2) == -1) return;
                } while ((0xFF & frameBuffer[0]) != 0xFF || (0xFF & frameBuffer[1]) != 0xF1);

                if (input.read(frameBuffer, 2, 5) != -1) {
                    int aacFrameLen = (frameBuffer[3] & 0x3) << 11 | (frameBuffer[4] & 0xFF) << 3 | (frameBuffer[5] & 0xE0) >> 5;
                    // A bad length stops the walk where it is, possibly mid-frame.
                    if (aacFrameLen < 7 || aacFrameLen > frameBuffer.length) break;
                    input.read(frameBuffer, 7, aacFrameLen - 7);
                    skipSize += aacFrameLen;
                }
                // The frame is counted even when the rest of its header could not be read.
                frameCount++;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Only the stream is closed; the decoder stays ready for another openFile.
     */
    public void stop() throws IOException {
        LogUtils.e("ReadFileAAC", "stop");
        if (input != null) {
            input.close();
            input = null;
        }
        if (audioHelper != null) audioHelper = null;
    }

    public void close() throws IOException {
        stop();
        if (decoder != null) {
            decoder.stopDecoder();
            decoder.closeCoder();
        }
    }

    /**
     * Prepares the file synchronously in a MediaPlayer and returns its duration in milliseconds.
     * An IOException gives 0, and the player is always released.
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

/*
 * Static helpers for 16-bit little-endian PCM byte arrays and for MP4 files on Android. The PCM
 * helpers convert between bytes and shorts, split and interleave 4-byte stereo frames, swap the
 * two halves of each frame in place, mix tracks by volume and read peak levels, all without shared
 * state. The file helpers read a duration with MediaPlayer and append the sound tracks of MP4
 * files with mp4parser. They also copy one video and one audio track into a new MP4 with
 * MediaExtractor and MediaMuxer, on a thread started by muxInBackground that reports through
 * MuxCallback.
 */
package com.solvifen.alaya.audio.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.util.LogUtils;
import com.solvifen.swiss.dsp.log.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class AudioUtils {
    /**
     * Bounds of a signed 16-bit sample, the same as Short.MAX_VALUE and Short.MIN_VALUE;
     * clampToShort limits mixed values to this range.
     */
    public static final int MAX_VALUE = 32767;
    public static final int MIN_VALUE = -32768;
    public static final String TAG = AudioUtils.class.getSimpleName();

    /**
     * When requestFocus is true, requests transient focus on STREAM_MUSIC with no listener; when
     * false, abandons it. Returns true only when the system grants the request. Returns false for a
     * null context, SDK 7 or lower, or any exception.
     */
    public static boolean setAudioFocus(Context ctx, boolean requestFocus) {
        if (ctx == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT <= 7) return false;
        try {
            // AUDIO_SERVICE is a static Context constant read through the instance; a null service
            // would throw here and end in the catch below, returning false.
            AudioManager myAudioManager = (AudioManager) ctx.getSystemService(ctx.AUDIO_SERVICE);
            if (requestFocus) {
                if (myAudioManager.requestAudioFocus(null,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    return false;
                }

            } else {
                // Abandons with a null listener, the same null listener that requestAudioFocus was
                // given.
                if (myAudioManager.abandonAudioFocus(null) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Prepares the file synchronously with a throwaway MediaPlayer and returns getDuration in
     * milliseconds. An IOException yields 0, other exceptions from setDataSource or prepare
     * propagate, and the finally releases the player in every case.
     */
    public static int getFileDuration(String filePath) {
        int time = 0;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            time = mediaPlayer.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mediaPlayer.release();
        }
        return time;
    }

    /**
     * Decodes little-endian 16-bit samples: low byte first, high byte shifted left 8, with masks
     * that stop each byte from sign-extending; an odd trailing byte is dropped. Example: {0x34,
     * 0x12} gives 0x1234 = 4660, and {0xFF, 0xFF} gives 0xFFFF, which the cast turns into -1.
     */
    public static short[] bytesToShorts(byte[] bytesValue) {
        short[] shortValue = new short[bytesValue.length / 2];
        for (int i = 0; i < shortValue.length; i++) {
            shortValue[i] = (short) (
                    (bytesValue[i * 2] & 0xff)
                            | (bytesValue[i * 2 + 1] & 0xff) << 8);
        }

        return shortValue;
    }

    /**
     * Inverse of bytesToShorts: the short widens to a sign-extended int, masking with 0xff00 keeps
     * bits 8 to 15, and the shift moves them into the low byte. Example: -1 becomes {0xFF, 0xFF}
     * and 4660 becomes {0x34, 0x12}.
     */
    public static byte[] shortsToBytes(short[] shortValue) {
        byte[] bytesValue = new byte[shortValue.length * 2];
        for (int i = 0; i < shortValue.length; i++) {
            bytesValue[i * 2] = (byte) (shortValue[i] & 0xff);
            bytesValue[i * 2 + 1] = (byte) ((shortValue[i] & 0xff00) >> 8);
        }
        return bytesValue;
    }

    /**
     * Swaps the two 2-byte halves of every 4-byte group in place and returns the same array, so
     * the left and right samples of 16-bit stereo frames trade places: {a, b, c, d} becomes {c, d,
     * a, b}. Returns null for null or empty input. The length must be a multiple of 4, otherwise
     * the last group reads past the end and throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] reorderBytes(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        byte b0, b2;
        // i moves 4 per pass (three increments in the body plus the loop's), and j moves 4 through
        // its own increments, so j equals i at the start of each group and every byte is read or
        // saved in b0/b2 before it is overwritten.
        for (int i = 0, j = 0; i < data.length; i++) {
            b0 = data[i++];
            b2 = data[i++];
            data[j++] = data[i++];
            data[j++] = data[i];
            data[j++] = b0;
            data[j++] = b2;
        }
        return data;
    }

    /**
     * 分离左右声道
     *
     * @param bytes 双声道 单个样本为32 bit
     * @return left[0]:[b0, b1, b4, b5] right[0]:[b2, b3, b6, b7]
     */
    public static byte[][] splitStereo(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        byte b0, b1;
        //保证数组长度时4的倍数
        int dataLen = bytes.length;
        int remainder = dataLen % 4;
        if (remainder != 0) {
            dataLen = dataLen - remainder;
        }
        // Each channel gets half of the trimmed length. Example: 10 input bytes trim to 8, giving
        // two 4-byte arrays, and the last 2 bytes are dropped.
        byte[][] rlt = new byte[2][dataLen / 2];
        int i = 0, j = 0;
        // Per 4-byte frame this pass copies offsets 0 and 1 into the left array and skips 2 and 3,
        // advancing 4 through three body increments plus the loop's.
        for (i = 0; i < dataLen; i++) {
            b0 = bytes[i++];
            b1 = bytes[i++];
            i++;

            rlt[0][j++] = b0;
            rlt[0][j++] = b1;
        }
        // This pass skips offsets 0 and 1 and copies 2 and 3 into the right array, again advancing
        // 4 per frame.
        for (i = 0, j = 0; i < dataLen; i++) {
            i++;
            i++;

            rlt[1][j++] = bytes[i++];
            rlt[1][j++] = bytes[i];
        }
        return rlt;
    }

    /**
     * Rebuilds 4-byte stereo frames from two bytes of the left array followed by two of the right,
     * the inverse of splitStereo: left {L0, L1, L2, L3} and right {R0, R1, R2, R3} give {L0, L1,
     * R0, R1, L2, L3, R2, R3}. Both arrays need the same even length; returns null when either is
     * null or empty.
     */
    public static byte[] interleave(byte[] bytesLeft, byte[] bytesRight) {
        if (bytesLeft == null || bytesLeft.length <= 0 || bytesRight == null || bytesRight.length <= 0) {
            return null;
        }
        byte[] rlt = new byte[bytesLeft.length + bytesRight.length];
        for (int i = 0, j = 0, k = 0; i < rlt.length; i++) {
            rlt[i++] = bytesLeft[j++];
            rlt[i++] = bytesLeft[j++];

            rlt[i++] = bytesRight[k++];
            rlt[i] = bytesRight[k++];
        }
        return rlt;
    }

    /**
     * Returns one value per channel: 20·log10 of the largest signed sample, truncated to int and
     * floored at 0. Reads use a fixed 4-byte frame of two little-endian 16-bit samples at offsets
     * 0 and 2, so bitPerSample 16 and numChannels 2 match this layout. Example: a peak of 32767
     * gives about 90.3, stored as 90. A peak of 0 gives -Infinity, which is cast to
     * Integer.MIN_VALUE and clamped to 0.
     */
    public static int[] computePeakLevels(byte[] bytes, int bitPerSample, int numChannels) {
        //compute peak levels
        int[] peakLevels = new int[numChannels];
        double[] levels = new double[numChannels];
        // Counts frames. With 16 bits and 2 channels the divisor is 4, so a 4096-byte buffer holds
        // 1024 frames.
        int numSamples = bytes.length / (bitPerSample * numChannels / 8);

        for (int i = 0; i < numChannels; i++) {
            peakLevels[i] = 0;
        }
        short[] samples = new short[numChannels];
        for (int i = 0; i < numSamples; i++) {
            samples[0] = (short) (
                    (bytes[i * 4] & 0xff)
                            | (bytes[i * 4 + 1] & 0xff) << 8);
            samples[1] = (short) (
                    (bytes[i * 4 + 2] & 0xff)
                            | (bytes[i * 4 + 3] & 0xff) << 8);

            // The first frame seeds the running maximum and later frames can only raise it. The
            // comparison is signed, so if every sample is negative the maximum stays negative. Its
            // log10 is then NaN, which the int cast turns into 0.
            if (i == 0) {
                levels[0] = samples[0];
                levels[1] = samples[1];
            } else {
                for (int j = 0; j < numChannels; j++) {
                    if (levels[j] < samples[j]) {
                        levels[j] = samples[j];
                    }
                }
            }
        }
        for (int i = 0; i < numChannels; i++) {
            double temp = Math.log10(levels[i]) * 20;
            peakLevels[i] = (int) temp;
            if (peakLevels[i] < 0) {
                peakLevels[i] = 0;
            }
        }
        return peakLevels;
    }

    /**
     * Returns true without doing any work if outPath already exists. The sound tracks of inPath,
     * then those of inPath2 when it is not null, are appended into one. If an IOException occurs,
     * any partly written output is deleted.
     */
    public static boolean mergeSoundTracks(String inPath, String inPath2, String outPath) {
        File fileout = new File(outPath);
        if (fileout.exists()) {
            return true;
        }
        Movie m = null;
        List<Track> audioList = new ArrayList<>();
        try {
            // Builds a one- or two-element path array so the same loop reads either input; m is
            // replaced on each pass and only its sound tracks are kept.
            for (String path : inPath2 == null ? new String[]{inPath} : new String[]{inPath, inPath2}) {
                m = MovieCreator.build(path);
                for (Track track : m.getTracks()) {
                    // "soun" is the MP4 handler type of audio tracks, so video and other tracks
                    // are skipped.
                    if (track.getHandler().equals("soun")) {
                        audioList.add(track);
                    }
                }
            }

            // The output file is created only after both inputs were read; a false result from
            // FileUtils.createFile ends the call without writing.
            if (!FileUtils.createFile(new File(outPath))) {
                return false;
            }
            Movie result = new Movie();
            // With no sound tracks the movie stays empty, yet an MP4 without tracks is still
            // written and true is returned.
            if (audioList.size() > 0) {
                // AppendTrack joins the tracks in list order, so the audio of inPath comes before
                // that of inPath2.
                result.addTrack(new AppendTrack(audioList.toArray(new Track[audioList.size()])));
            }
            Container out = new DefaultMp4Builder().build(result);
            FileChannel fc = new RandomAccessFile(outPath, "rw").getChannel();
            try {
                // The finally closes the channel even if writing throws; an IOException then
                // reaches the delete below.
                out.writeContainer(fc);
            } finally {
                fc.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            FileUtils.deleteFile(outPath);
        }
        return false;
    }

    /**
     * Returns at once. Each call runs muxMedia on a new thread, so every MuxCallback method is
     * invoked on that worker thread, not on the caller's.
     */
    public static void muxInBackground(String videoFile, String audioFile, String muxingFile, final MuxCallback callback) {
        Thread muxThread = new Thread(() -> {
            muxMedia(videoFile, audioFile, muxingFile, callback);
        });
        muxThread.start();
    }


    /**
     * Copies the first video track of mVideoPath, and then the first audio track of mAudioPath,
     * into an MP4 file at mOutputPath. Only IOException, IllegalArgumentException,
     * IllegalStateException and NullPointerException are reported through onError, always with
     * code 0.
     */
    private static void muxMedia(String mVideoPath, String mAudioPath, String mOutputPath, MuxCallback mMuxCallback) {
        MediaExtractor mVideoExtractor = null;
        MediaExtractor mAudioExtractor = null;
        MediaMuxer mMuxer = null;
        try {

            MediaFormat mVideoFormat = null;
            MediaFormat mAudioFormat = null;

            mVideoExtractor = new MediaExtractor();
            Log.e(TAG, "muxeMedia: " + mVideoPath);
            mVideoExtractor.setDataSource(mVideoPath);

            int videoTrackCount = mVideoExtractor.getTrackCount();
            // If no track has a video/ MIME type, mVideoFormat stays null, the log call below
            // throws NullPointerException, and the outer catch reports it through onError.
            int mVideoTrack = 0;
            Log.e(TAG, "muxeMedia: videoPath === " + mVideoPath);
            Log.e(TAG, "muxeMedia: videoTrackCount === " + videoTrackCount);
            for (int i = 0; i < videoTrackCount; i++) {
                MediaFormat format = mVideoExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                Log.e(TAG, "muxeMedia: mimeType === " + mime);
                if (mime.startsWith("video/")) {
                    mVideoTrack = i;
                    mVideoFormat = format;
                    break;
                }
            }

            LogUtils.info(TAG,
                    "muxeMedia: mVideoFormat = " + mVideoFormat.toString());

            mAudioExtractor = new MediaExtractor();
            mAudioExtractor.setDataSource(mAudioPath);
            int audioTrackCount = mAudioExtractor.getTrackCount();
            // -1 marks a missing audio track. As with video, a null mAudioFormat makes the log
            // call below throw before selectTrack is reached.
            int mAudioTrack = -1;
            for (int i = 0; i < audioTrackCount; i++) {
                MediaFormat format = mAudioExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    mAudioTrack = i;
                    mAudioFormat = format;
                    break;
                }
            }
            LogUtils.info(TAG, "muxeMedia: mAudioFormat = " + mAudioFormat.toString());

            // Each extractor reads only its selected track, so readSampleData below returns
            // samples of that track alone.
            mVideoExtractor.selectTrack(mVideoTrack);
            mAudioExtractor.selectTrack(mAudioTrack);

            MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
            int width = 0;
            try {
                // Width is only logged; a NullPointerException from the lookup leaves it at 0
                // instead of aborting the mux.
                width = mVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
            } catch (NullPointerException e) {
                LogUtils.info(TAG, "muxeMedia: " + e.getMessage());
            }
            LogUtils.info(TAG, "muxeMedia: " + width);

            mMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // MediaMuxer needs every addTrack before start and every writeSampleData after it; the
            // returned indices route samples to their track.
            int writeVideoTrackIndex = mMuxer.addTrack(mVideoFormat);
            int writeAudioTrackIndex = mMuxer.addTrack(mAudioFormat);

            mMuxer.start();
            // One 4 MiB (4,194,304-byte) buffer is reused for every sample of both tracks; each
            // sample is written before the next read overwrites it.
            ByteBuffer inputBuffer = ByteBuffer.allocate(1024 * 1024 * 4);

            long currentBytes = 0;
            long videoSampleTime = 0;
            // Progress divides the sample bytes written so far by the combined file sizes.
            // Example: a 6,000,000-byte audio file and a 14,000,000-byte video file give sumBytes
            // 20,000,000, so after 5,000,000 video bytes progress is 0.25. Headers and unselected
            // tracks count in the total, so the last value can stay below 1.
            long sumBytes = FileUtils.getFileSizeBytes(new File(mAudioPath)) + FileUtils.getFileSizeBytes(new File(mVideoPath));
            while (true) {
                int videoSampleSize = mVideoExtractor.readSampleData(inputBuffer, 0);
                // readSampleData returns a negative size once the selected track has no more
                // samples.
                if (videoSampleSize < 0) {
                    break;
                }
                currentBytes += videoSampleSize;
                videoInfo.size = videoSampleSize;
                // Keeps video timestamps non-decreasing: a sample whose time is earlier than the
                // last one written reuses that time. Example: times 0, 33366, 33000 are written as
                // 0, 33366, 33366.
                if (videoSampleTime <= mVideoExtractor.getSampleTime()) {
                    videoInfo.presentationTimeUs = mVideoExtractor.getSampleTime();
                } else {
                    videoInfo.presentationTimeUs = videoSampleTime;
                }
                videoSampleTime = videoInfo.presentationTimeUs;
                videoInfo.offset = 0;
                // Sample flags such as the sync-frame flag are passed on as the extractor reports
                // them.
                videoInfo.flags = mVideoExtractor.getSampleFlags();
                mMuxer.writeSampleData(writeVideoTrackIndex, inputBuffer, videoInfo);
                // update progress
                if (mMuxCallback != null) {
                    double progress = (double) currentBytes / (double) sumBytes;
                    mMuxCallback.onProgress(progress);
                }
                mVideoExtractor.advance();
            }

            // Audio is written only after every video sample, in a single pass, with the
            // extractor's timestamps unchanged.
            while (true) {
                int audioSampleSize = mAudioExtractor.readSampleData(inputBuffer, 0);
                if (audioSampleSize < 0) {
                    break;
                }
                currentBytes += audioSampleSize;
                audioInfo.size = audioSampleSize;
                audioInfo.presentationTimeUs = mAudioExtractor.getSampleTime();
                audioInfo.offset = 0;
                audioInfo.flags = mAudioExtractor.getSampleFlags();

                mMuxer.writeSampleData(writeAudioTrackIndex, inputBuffer, audioInfo);
                if (mMuxCallback != null) {
                    double progress = (double) currentBytes / (double) sumBytes;
                    mMuxCallback.onProgress(progress);
                }
                mAudioExtractor.advance();

            }
            // onFinish fires after stop() finalizes the file, so the output is complete at
            // that moment.
            mMuxer.stop();
            if (mMuxCallback != null) {
                mMuxCallback.onFinish();
            }

        } catch (IOException | IllegalArgumentException | IllegalStateException | NullPointerException e) {
            e.printStackTrace();
            if (mMuxCallback != null) {
                mMuxCallback.onError(0, e.getMessage());
            }
        } finally {
            // Release runs on success and on failure. After an error stop() is skipped, release
            // alone is called, and any IllegalStateException from it is only logged.
            if (mMuxer != null) {
                try {
                    mMuxer.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            if (mVideoExtractor != null) {
                mVideoExtractor.release();
            }
            if (mAudioExtractor != null) {
                mAudioExtractor.release();
            }
        }
    }

    /**
     * Mixes equal-length 16-bit little-endian tracks sample by sample. Each sample is multiplied
     * by its track's volume, the products are summed into an int, divided by the largest volume
     * and clamped to the short range. mMixVolume needs one entry per track. Returns null for null
     * or empty input, or when any track's length differs from the first.
     */
    public static byte[] mixTracks(byte[][] mAudioData, float[] mMixVolume) {
        if (mAudioData == null || mAudioData.length == 0) {
            return null;
        }
        int trackCount = mAudioData.length;
        byte[] result = new byte[mAudioData[0].length];
        for (int i = 0; i < mAudioData.length; i++) {
            if (mAudioData[i].length != result.length) {
                Logger2.i("column of the road of audio + " + i + " is diffrent.");
                return null;
            }
        }
        short[][] mAudioSample = new short[trackCount][result.length / 2];
        float totalVolume = 1;
        short[] sourceSample = new short[result.length / 2];
        int mixValueSum = 0;
        for (int i = 0; i < sourceSample.length; i++) {
            mixValueSum = 0;
            totalVolume = 0;
            for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                mAudioSample[trackIndex][i] =
                        (short) ((mAudioData[trackIndex][i * 2] & 0xff)
                                | (mAudioData[trackIndex][i * 2 + 1] & 0xff) << 8);
                // The compound assignment truncates the float sum back to int. Example: samples
                // 10000 and 20000 at volumes 1.0 and 0.5 sum to 20000, divide by 1.0 and give
                // 20000; two samples of 30000 at 0.5 each sum to 30000, divide to 60000 and clamp
                // to 32767.
                mixValueSum += mAudioSample[trackIndex][i] * mMixVolume[trackIndex];
                // totalVolume restarts at 0 for each sample, so it ends as the largest positive
                // volume, or 0 when no volume is above 0.
                if (mMixVolume[trackIndex] > totalVolume) {
                    totalVolume = mMixVolume[trackIndex];
                }
            }
            // When no volume is positive the sample is written as 0 instead of dividing by zero.
            if (totalVolume != 0) {
                mixValueSum = (int) (mixValueSum / totalVolume);
                sourceSample[i] = (short) clampToShort(mixValueSum);
                result[i * 2] = (byte) (sourceSample[i] & 0xff);
                result[i * 2 + 1] = (byte) ((sourceSample[i] & 0xff00) >> 8);
            } else {
                sourceSample[i] = 0;
                result[i * 2] = (byte) (sourceSample[i] & 0xff);
                result[i * 2 + 1] = (byte) ((sourceSample[i] & 0xff00) >> 8);
            }
        }
        return result;
    }

    /**
     * Example: 40000 becomes 32767, -40000 becomes -32768, and 1234 is returned unchanged.
     */
    public static int clampToShort(int value) {

        if (value > MAX_VALUE)
            return MAX_VALUE;
        if (value < MIN_VALUE)
            return MIN_VALUE;
        return value;

    }


    /**
     * Produces the same frame layout as interleave using System.arraycopy: the pair at index i of
     * each input lands at 2i (left) and 2i + 2 (right). Example: at i = 2 the output gets
     * left[2..3] at 4..5 and right[2..3] at 6..7. Empty inputs give an empty array, and the right
     * array must be at least as long as the left.
     */
    public static byte[] interleaveBlocks(byte[] bytesLeft, byte[] bytesRight) {
        if (bytesLeft == null || bytesRight == null) {
            return null;
        }
        byte[] readBuffer = new byte[bytesLeft.length + bytesRight.length];
        for (int i = 0; i < bytesLeft.length; i += 2) {
            System.arraycopy(bytesLeft, i, readBuffer, i * 2, 2);
            System.arraycopy(bytesRight, i, readBuffer, i * 2 + 2, 2);
        }
        return readBuffer;
    }


    /**
     * All methods are called from the muxing thread, and onProgress runs once for every sample
     * written from either track.
     */
    public interface MuxCallback {
        /**
         * @param progress progress of muxing[0~1]
         */
        void onProgress(double progress);

        void onFinish();

        /**
         * errMsg is the caught exception's getMessage(), which can be null.
         */
        void onError(int errCode, String errMsg);
    }
}

/*
 * Captures audio from one or two devices reached through DeviceConnector and delivers 16-bit
 * stereo PCM chunks to an AudioDataListener, while a local AudioRecord is read only to count
 * elapsed bytes as a clock. start picks dual mode when device 1 is enabled, resets all timing
 * state, and starts a thread that turns microphone byte counts into a time base for
 * DeviceConnector. It then registers read callbacks that pad each stream with silence for the gap
 * between startTime and its first packet. In single mode packets go to the listener directly, or
 * through mixBuffer and a drain thread. In dual mode each device fills its own ring, a mix thread
 * pairs 4096-byte chunks into one stereo chunk, and clearing running in stop lets these threads
 * flush and call onReadEnd.
 */
package com.solvifen.audio.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.torbelio.cameraview.log.CameraLog;
import com.solvifen.alaya.audio.util.AudioUtils;
import com.solvifen.alaya.audio.util.RingBuffer;
import com.solvifen.crash.CrashHelper;
import com.solvifen.service.SWRecordService;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.config.BitRate;
import com.solvifen.swiss.listener.IntEventListener;
import com.solvifen.swiss.listener.ReadListener;

public class SwissRecordDevice implements AudioCaptureDevice, IntEventListener {
    private static final String TAG = "SWissDevice";

    /**
     * Start of recording in the same millisecond time base as packet times; startRecord resets it
     * to 0, and while it stays 0 no bytes are counted and every packet is dropped.
     */
    public static long startTime = 0L;
    /**
     * Time of the first packet seen by applyDelay in single mode; it is compared with startTime
     * once to size the leading silence.
     */
    private long baseTime = 0;
    /**
     * Bytes per millisecond, used to turn a delay into padding and a byte count into time: a 25 ms
     * delay gives 25 × 192 = 4800 bytes of silence.
     */
    private float bytesPerMs = 192;
    private final int retryLimit = 100;
    /**
     * Time of the first packet from device 0 and from device 1; padding is added only for a packet
     * carrying this same time that is later than startTime.
     */
    private long firstPcmTime0;
    private long firstPcmTime1;
    private BitRate bitrateMode = BitRate.HIGH_BITRATE;
    /**
     * Delay in ms and the silence still to be written for each device; delayMs0 and padBytes0 are
     * also reused by applyDelay in single mode.
     */
    private int delayMs0;
    private int delayMs1;
    private int padBytes0;
    private int padBytes1;
    /**
     * Bytes of silence mixLoop substituted for a lagging device; writeChannel0/1 later skip this
     * many real bytes from that device so the two streams stay aligned.
     */
    private int padCount0;
    private int padCount1;
    private AudioRecorder.AudioDataListener listener;
    private AudioRecord audioRecord;
    private long bytesRecorded = 0;
    /**
     * Read by the record, drain and mix threads; clearing it in stop ends their loops.
     */
    private volatile boolean running = false;
    private boolean dualChannel;
    /**
     * One flag per device index, set when onProgress or onComplete arrives for that device.
     */
    private boolean[] ntpSynced;

    private int pendingCount;
    /**
     * Single-mode queue between singleChannelSink and the drain thread, guarded by mixLock; 4096 ×
     * 200 = 819200 bytes, kept across recordings.
     */
    private final RingBuffer mixBuffer;
    private boolean mixing;

    /**
     * Per-device queues filled by the channel sinks and read by mixLoop under channelLock;
     * replaced in startRecord and set to null by releaseBuffers when a dual recording ends.
     */
    private RingBuffer channelBuffer0;
    private RingBuffer channelBuffer1;
    /**
     * Receive the same bytes as the channel queues, in a smaller 24576-byte ring.
     */
    private RingBuffer backupBuffer0;
    private RingBuffer backupBuffer1;

    /**
     * channelLock guards the channel rings and the padCount fields; mixLock guards mixBuffer.
     * mixLoop takes channelLock before mixLock.
     */
    private final Object channelLock;
    private final Object mixLock;

    /**
     * Size of every chunk read from AudioRecord and emitted by the drain and mix threads.
     */
    private final int chunkSize;


    public SwissRecordDevice() {
        this.channelLock = new Object();
        this.mixLock = new Object();
        this.chunkSize = 4096;
        this.pendingCount = 0;
        this.dualChannel = false;
        this.mixBuffer = new RingBuffer(4096 * 200);
        this.mixing = false;
        this.channelBuffer0 = new RingBuffer(4096 * 200);
        this.channelBuffer1 = new RingBuffer(4096 * 200);
        this.backupBuffer0 = new RingBuffer(4096 * 6);
        this.backupBuffer1 = new RingBuffer(4096 * 6);
        ntpSynced = new boolean[2];
        init();
    }


    private void init() {
        try {
            // The recorder buffer is eight times the platform minimum for stereo 16-bit at
            // sampleRate; if creation throws, the exception is only printed and audioRecord keeps
            // its earlier value.
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setQuality(BitRate bitRate) {
        // The stored mode is applied later: by onProgress/onComplete through setBitrateMode and by
        // stop through setFilterModeLevel.
        this.bitrateMode = bitRate;
    }

    /**
     * Set the AudioDataListener.
     * @param listener the AudioDataListener.
     */
    public void setListener(AudioRecorder.AudioDataListener listener) {
        this.listener = listener;
    }


    @Override
    public void start(boolean mixing) {
        // Dual mode is chosen when DeviceConnector reports device index 1 enabled; the mixing flag
        // is passed through unchanged.
        if (DeviceConnector.getInstance().isEnabled(1)) {
            startRecord(mixing, true);
        } else {
            startRecord(mixing, false);
        }
    }

    /**
     * State, flags and fresh channel rings are all reset before any thread or read callback is
     * started, so no callback of this recording sees values left from the previous one.
     */
    public void startRecord(boolean mixing, boolean dualChannel) {
        CameraLog.e(TAG, "StartRecord");
        this.dualChannel = dualChannel;
        this.mixing = mixing;
        ntpSynced[0] = false;
        ntpSynced[1] = false;
        startTime = 0;
        baseTime = 0;
        bytesRecorded = 0;
        delayMs0 = 0;
        delayMs1 = 0;
        padBytes0 = 0;
        padBytes1 = 0;
        padCount0 = 0;
        padCount1 = 0;
        firstPcmTime1 = 0;
        firstPcmTime0 = 0;
        running = true;
        // Set before the time sync starts: its callbacks (onProgress, onComplete) clear it.
        SWRecordService.isRecordingInProgress = true;
        // The connector is reset before the record thread publishes new values: setEnabled(false),
        // this object registered through setOnLevel as its IntEventListener, buffering off and the
        // time range zeroed.
        DeviceConnector.getInstance().setEnabled(false);
        DeviceConnector.getInstance().setOnLevel(this);
        DeviceConnector.getInstance().setBuffering(0);
        DeviceConnector.getInstance().setTimeRange(0L, 0L);
        channelBuffer0 = new RingBuffer(4096 * 200);
        channelBuffer1 = new RingBuffer(4096 * 200);
        backupBuffer0 = new RingBuffer(4096 * 6);
        backupBuffer1 = new RingBuffer(4096 * 6);
        // The record thread starts before the sinks are registered; it spins until audioRecord
        // reaches the recording state below.
        new Thread(recordRunnable).start();

        // Dual mode switches buffering on, gives each device its own sink and starts the mix
        // thread; single mode registers one sink for device 0 and starts the drain thread only
        // when mixing.
        if (dualChannel) {
            DeviceConnector.getInstance().setBuffering(1);
            DeviceConnector.getInstance().setReadCallbackMode(channel0Sink, 0);
            DeviceConnector.getInstance().setReadCallbackMode(channel1Sink, 1);
            new Thread(mixRunnable).start();
        } else {
            DeviceConnector.getInstance().setReadCallbackMode(singleChannelSink, 0);
            if (mixing)
                new Thread(drainRunnable).start();
        }
        // If startRecording throws IllegalStateException, the recorder is released, rebuilt with
        // init and started once more; a second failure propagates to the caller.
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            audioRecord.release();
            init();
            audioRecord.startRecording();
        }
    }

    /**
     * Device 0 sink in single mode: applyDelay drops packets before startTime (null) and pads the
     * first one. When mixing, data is queued for the drain thread and both peak levels are
     * reported; otherwise the result, possibly null, goes straight to the listener.
     */
    private ReadListener singleChannelSink = new ReadListener() {
        @Override
        public void onData(byte[] data, long length, long time) {
            byte[] delayed = applyDelay(data, time);
            if (mixing) {
                if (null != delayed && delayed.length > 0) {
                    synchronized (mixLock) {
                        mixBuffer.write(delayed, delayed.length);
                        int[] values = AudioUtils.computePeakLevels(delayed, 16, 2);
                        if (null != listener) {
                            listener.onLevelChanged(values[0], values[1]);
                        }
                    }
                }
            } else if (null != listener) {
                listener.onAudioData(delayed);
            }
        }

        @Override
        public void onReadEnd() {
            // Forwarded directly, also in mixing mode, where the drain thread sends its own
            // onReadEnd after flushing.
            if (listener != null) {
                listener.onReadEnd();
            }
        }
    };
    /**
     * Measures elapsed audio: once the capture time reaches startTime, each read's byte count is
     * added to bytesRecorded and published through setTimeRange as (bytes / 192) × 1000, so 19200
     * bytes give 100 ms, sent as 100000, with the current elapsedRealtimeNanos.
     */
    private Runnable recordRunnable = new Runnable() {
        @Override
        public void run() {
            AudioTimestamp timestamp = new AudioTimestamp();
            byte[] data = new byte[chunkSize];
            while (running) {
                // Until recording starts, the loop spins without reading.
                if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    try {
                        // The array is overwritten on each pass and never forwarded; only the
                        // returned count is used.
                        int read = audioRecord.read(data, 0, chunkSize);
                        // On API 24 and later the comparison uses the frame timestamp in boot time
                        // converted to ms; older versions compare the current elapsedRealtime
                        // instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            audioRecord.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_BOOTTIME);
                            if (startTime != 0L && (timestamp.nanoTime / 1000000L) >= startTime) {
                                bytesRecorded = bytesRecorded + read;
                                DeviceConnector.getInstance().setTimeRange(((long) ((bytesRecorded / bytesPerMs) * 1000.0f)), SystemClock.elapsedRealtimeNanos());
                            }
                        } else {
                            if (startTime != 0L && SystemClock.elapsedRealtime() >= startTime) {
                                bytesRecorded = bytesRecorded + read;
                                DeviceConnector.getInstance().setTimeRange(((long) ((bytesRecorded / bytesPerMs) * 1000.0f)), SystemClock.elapsedRealtimeNanos());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed read is reported and the loop goes on with the next one.
                        CrashHelper.reportException(120102, e.toString());
                    }
                }
            }
        }
    };

    /**
     * Single-mode consumer: while running, it emits exactly chunkSize bytes at a time from
     * mixBuffer under mixLock, polling without sleeping. The same array is handed out each time
     * and overwritten by the next read.
     */
    private Runnable drainRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] buffer = new byte[chunkSize];
            while (running) {
                synchronized (mixLock) {
                    if (mixBuffer.getAvailableBytes() >= chunkSize) {
                        mixBuffer.read(buffer, buffer.length);
                        if (listener != null) {
                            listener.onAudioData(buffer);
                        }
                    }
                }
            }
            // After stop, the remaining full chunks are flushed; a tail shorter than chunkSize is
            // dropped by reset, then onReadEnd is sent once.
            while (mixBuffer.getAvailableBytes() >= chunkSize) {
                mixBuffer.read(buffer, buffer.length);
                if (listener != null) {
                    listener.onAudioData(buffer);
                }
            }
            mixBuffer.reset();
            if (listener != null) {
                listener.onReadEnd();
            }
        }
    };


    /**
     * Device 0 sink in dual mode, dropping packets before startTime or while it is 0. If the first
     * packet arrives after startTime, the gap is written as zeros before it: a 30 ms gap is 30 ×
     * 192 = 5760 bytes, so with 4096-byte packets the loop writes 4096 and then 1664 zero bytes.
     */
    private ReadListener channel0Sink = new ReadListener() {
        @Override
        public void onData(byte[] bytes, long length, long time) {
            if (running && bytes != null && length > 0L) {
                // Set once per recording, by whichever packet comes first, even one that is later
                // dropped.
                if (firstPcmTime0 == 0) {
                    firstPcmTime0 = time;
                }
                try {
                    if (startTime != 0L && time >= startTime) {
                        if (firstPcmTime0 == time && firstPcmTime0 > startTime) {
                            delayMs0 = (int) (firstPcmTime0 - startTime);
                            if (delayMs0 > 0) {
                                padBytes0 = (int) (delayMs0 * bytesPerMs);
                            }
                            while (padBytes0 > 0) {
                                if (padBytes0 >= bytes.length) {
                                    synchronized (channelLock) {
                                        if (channelBuffer0 != null) {
                                            channelBuffer0.write(new byte[bytes.length], bytes.length);
                                        }
                                    }
                                    padBytes0 -= bytes.length;
                                } else {
                                    synchronized (channelLock) {
                                        if (channelBuffer0 != null) {
                                            channelBuffer0.write(new byte[padBytes0], padBytes0);
                                        }
                                    }
                                    padBytes0 = 0;
                                }
                            }
                        }
                        // writeChannel0 runs under channelLock, so padCount0 and the queue change
                        // atomically with respect to mixLoop.
                        synchronized (channelLock) {
                            writeChannel0(bytes);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onReadEnd() {

        }
    };

    private  ReadListener channel1Sink = new ReadListener() {
        @Override
        public void onData(byte[] bytes, long length, long time) {
            if (running && bytes != null && length > 0L) {
                if (firstPcmTime1 == 0) {
                    firstPcmTime1 = time;
                }
                try {
                    // Same padding as channel 0; packets before startTime are dropped.
                    if (startTime == 0L || time < startTime) {
                        return;
                    }
                    if (firstPcmTime1 == time && firstPcmTime1 > startTime) {
                        delayMs1 = (int) (firstPcmTime1 - startTime);
                        if (delayMs1 > 0) {
                            padBytes1 = (int) (delayMs1 * bytesPerMs);
                        }
                        while (padBytes1 > 0) {
                            if (padBytes1 >= bytes.length) {
                                synchronized (channelLock) {
                                    if (channelBuffer1 != null) {
                                        channelBuffer1.write(new byte[bytes.length], bytes.length);
                                    }
                                }
                                padBytes1 -= bytes.length;
                            } else {
                                synchronized (channelLock) {
                                    if (channelBuffer1 != null) {
                                        channelBuffer1.write(new byte[padBytes1], padBytes1);
                                    }
                                }
                                padBytes1 = 0;
                            }
                        }
                    }
                    synchronized (channelLock) {
                        writeChannel1(bytes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onReadEnd() {

        }
    };

    /**
     * Returns null for empty input and for packets before startTime or while it is 0, otherwise
     * the input unchanged, except for the packet carrying the first seen time when that is after
     * startTime. Example: baseTime 1050 and startTime 1000 give 50 ms, so 9600 zero bytes come
     * before the data; gaps over 10000 ms count as no delay.
     */
    public byte[] applyDelay(byte[] bytes, long time) {
        if (bytes != null && bytes.length > 0) {
            if (baseTime == 0) {
                baseTime = time;
            }
            if (startTime != 0L && time >= startTime) {
                if (baseTime == time && baseTime > startTime) {
                    delayMs0 = (int) (baseTime - startTime);
                    if (delayMs0 > 10000) {
                        delayMs0 = 0;
                    }
                    if (delayMs0 > 0) {
                        // prepend silence covering the delay since startTime
                        padBytes0 = (int) (delayMs0 * bytesPerMs);
                        byte[] outBytes = new byte[padBytes0 + bytes.length];
                        System.arraycopy(bytes, 0, outBytes, padBytes0, bytes.length);
                        return outBytes;
                    }
                }
                return bytes;
            }
        }
        return null;
    }

    /**
     * Clearing running ends the record thread and lets the drain or mix thread flush and send
     * onReadEnd; stop does not wait for them. Then the filter mode level is set for device 0, and
     * for device 1 in dual mode.
     */
    @Override
    public void stop() {

        CameraLog.e(TAG, "StopRecord");
        running = false;
        SWRecordService.isRecordingInProgress = false;
        if (this.audioRecord != null) {
            try {
                this.audioRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DeviceConnector.getInstance().setFilterModeLevel(bitrateMode, 0);
        if (dualChannel) {
            DeviceConnector.getInstance().setFilterModeLevel(bitrateMode, 1);
        }
    }

    private Runnable mixRunnable = () -> mixLoop();

    /**
     * Dual-mode mixer at priority -20. While running, it mixes one chunk from each queue when both
     * hold at least 4096 bytes. If only one queue reaches 100 chunks (409600 bytes), that side is
     * drained below the mark, paired with silence, and the silence is added to the other device's
     * padCount. When nothing is mixed, onAudioData(null) is sent and the loop retries at once.
     */
    private void mixLoop() {
        Process.setThreadPriority(-20);
        byte[] data0 = new byte[chunkSize];
        byte[] data1 = new byte[chunkSize];

        // The outer loop only resets mixed after each successful pass; the thread ends only
        // through the return in the stopped branch.
        while (true) {
            boolean mixed = false;

            while (true) {
                if (running) {
                    synchronized (channelLock) {
                        synchronized (mixLock) {
                            if (channelBuffer0.getAvailableBytes() >= chunkSize && channelBuffer1.getAvailableBytes() >= chunkSize) {
                                channelBuffer0.read(data0, data0.length);
                                channelBuffer1.read(data1, data1.length);
                                mixChannels(data0, data1);
                                mixed = true;
                            } else if (channelBuffer0.getAvailableBytes() >= chunkSize * 100) {
                                // one side lags too far behind: pair the other side with silence
                                while (channelBuffer0.getAvailableBytes() >= chunkSize * 100) {
                                    channelBuffer0.read(data0, data0.length);
                                    // A fresh zero-filled array stands in for the lagging side, so
                                    // no old samples are mixed in.
                                    data1 = new byte[chunkSize];
                                    mixChannels(data0, data1);
                                    padCount1 = padCount1 + chunkSize;
                                    CameraLog.e(TAG, "run: wow1 强制补包成功 expendCount1 ====" + padCount1);
                                }
                                mixed = true;
                            } else if (channelBuffer1.getAvailableBytes() >= chunkSize * 100) {
                                while (channelBuffer1.getAvailableBytes() >= chunkSize * 100) {
                                    channelBuffer1.read(data1, data1.length);
                                    data0 = new byte[chunkSize];
                                    mixChannels(data0, data1);
                                    padCount0 = padCount0 + chunkSize;
                                    CameraLog.e(TAG, "run: wow0 强制补包成功 expendCount0 ====" + padCount0);
                                }
                                mixed = true;
                            }
                        }
                    }

                    if (mixed) {
                        break;
                    }
                    if (listener != null) {
                        listener.onAudioData(null);
                    }
                } else {
                    // After stop, any queue with a full chunk left is drained, paired with silence
                    // when the other side is short; partial tails are dropped when releaseBuffers
                    // resets the rings, then onReadEnd is sent.
                    while (channelBuffer0.getAvailableBytes() >= chunkSize || channelBuffer1.getAvailableBytes() >= chunkSize) {
                        if (channelBuffer0.getAvailableBytes() >= chunkSize) {
                            channelBuffer0.read(data0, data0.length);
                        } else {
                            data0 = new byte[chunkSize];
                        }
                        if (channelBuffer1.getAvailableBytes() >= chunkSize) {
                            channelBuffer1.read(data1, data1.length);
                        } else {
                            data1 = new byte[chunkSize];
                        }

                        try {
                            mixChannels(data0, data1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    releaseBuffers();
                    if (listener != null) {
                        listener.onReadEnd();
                    }

                    return;
                }
            }
        }
    }

    private void mixChannels(byte[] data0, byte[] data1) {
        // Each stereo chunk is split into its two tracks and each pair is mixed 50/50. The two
        // mixed results are then interleaved into one stereo chunk: device 0 left, device 1 right.
        byte[][] tracks0 = AudioUtils.splitStereo(data0);
        byte[][] tracks1 = AudioUtils.splitStereo(data1);
        float percent0 = 50f;
        float percent1 = 50f;

        byte[] mono0 = AudioUtils.mixTracks(tracks0, new float[]{percent0, percent1});
        byte[] mono1 = AudioUtils.mixTracks(tracks1, new float[]{percent0, percent1});
        byte[] mixed = AudioUtils.interleaveBlocks(mono0, mono1);
        // Levels are computed for every mixed chunk but reported only in mixing mode; the chunk
        // itself always goes to the listener.
        int[] levels = AudioUtils.computePeakLevels(mixed, 16, 2);
        if (mixing && listener != null) {
            listener.onLevelChanged(levels[0], levels[1]);
        }
        if (listener != null) {
            listener.onAudioData(mixed);
        }
    }

    /**
     * Appends device 0 data to its queue and backup ring after skipping padCount0 bytes already
     * covered by silence. With padCount0 12288 and 4096-byte packets, three packets are swallowed
     * whole; with padCount0 1000, the last 3096 bytes are kept and the count reset.
     */
    private void writeChannel0(byte[] input) {
        if (input != null && channelBuffer0 != null) {
            if (padCount0 > 0 && padCount0 < input.length) {
                byte[] data = new byte[input.length - padCount0];
                System.arraycopy(input, padCount0, data, 0, data.length);
                channelBuffer0.write(data, data.length);
                if (backupBuffer0 != null) {
                    backupBuffer0.write(data, data.length);
                }
                padCount0 = 0;
            } else if (padCount0 >= input.length) {
                padCount0 -= input.length;
            } else {
                channelBuffer0.write(input, input.length);
                if (backupBuffer0 != null) {
                    backupBuffer0.write(input, input.length);
                }
            }
        }
    }

    /**
     * Same skipping for device 1, using padCount1.
     */
    private void writeChannel1(byte[] input) {
        if (input != null && channelBuffer1 != null) {
            if (padCount1 > 0 && padCount1 < input.length) {
                byte[] data = new byte[input.length - padCount1];
                System.arraycopy(input, padCount1, data, 0, data.length);
                channelBuffer1.write(data, data.length);
                if (backupBuffer1 != null) {
                    backupBuffer1.write(data, data.length);
                }
                padCount1 = 0;
            } else if (padCount1 >= input.length) {
                padCount1 -= input.length;
            } else {
                channelBuffer1.write(input, input.length);
                if (backupBuffer1 != null) {
                    backupBuffer1.write(input, input.length);
                }
            }
        }
    }

    /**
     * Resets and drops all four channel rings under channelLock; the null checks in the sinks and
     * in writeChannel0/1 keep late callbacks from writing, and startRecord creates new rings.
     */
    private void releaseBuffers() {
        synchronized (channelLock) {
            channelBuffer0.reset();
            channelBuffer1.reset();
            backupBuffer0.reset();
            backupBuffer1.reset();
            channelBuffer0 = null;
            channelBuffer1 = null;
            backupBuffer0 = null;
            backupBuffer1 = null;
        }
        CameraLog.e(TAG, "StopRecord");
    }

    /**
     * Marks the device as synced. In dual mode the recording flag is cleared and the bitrate
     * applied to both devices only once both flags are set; in single mode this happens at once
     * for the reporting device. An index other than 0 or 1 throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public void onProgress(int deviceIndex) {
        CameraLog.e(TAG, "ntpSyncFinish");
        ntpSynced[deviceIndex] = true;

        if (dualChannel) {
            if (ntpSynced[0] && ntpSynced[1]) {
                SWRecordService.isRecordingInProgress = false;
                DeviceConnector.getInstance().setBitrateMode(bitrateMode, 0);
                DeviceConnector.getInstance().setBitrateMode(bitrateMode, 1);
            }
        } else {
            SWRecordService.isRecordingInProgress = false;
            DeviceConnector.getInstance().setBitrateMode(bitrateMode, deviceIndex);
        }
    }

    /**
     * Same handling as onProgress, so a device reporting here also counts toward the both-devices
     * condition.
     */
    @Override
    public void onComplete(int deviceIndex) {
        CameraLog.e(TAG, "ntpSyncFailed");
        ntpSynced[deviceIndex] = true;

        if (dualChannel) {
            if (ntpSynced[0] && ntpSynced[1]) {
                SWRecordService.isRecordingInProgress = false;
                DeviceConnector.getInstance().setBitrateMode(bitrateMode, 0);
                DeviceConnector.getInstance().setBitrateMode(bitrateMode, 1);
            }
        } else {
            SWRecordService.isRecordingInProgress = false;
            DeviceConnector.getInstance().setBitrateMode(bitrateMode, deviceIndex);
        }
    }


    /**
     * Frees the AudioRecord; a later startRecord gets IllegalStateException from startRecording
     * and rebuilds the recorder through init.
     */
    @Override
    public void release() {
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    @Override
    public boolean isCapturing() {
        return false;
    }
}

/*
 * Runs one Bluetooth SPP audio link: sppClient delivers packets and takes encoded commands,
 * decoder and codec turn packets into audio bytes, and audioProcessor applies noise settings and
 * gain before the bytes reach the caller. Audio moves either by pull, where getBuffer reads and
 * processes one packet per call, or, after a synced start command, through a reader thread that
 * queues frames and a decoder thread that drains frameQueue into the ReadListener. Key 3 of send
 * starts a session and key 4 stops it; busyFlags tracks start, stop and in-flight codec work so
 * releaseIfIdle frees the codec only after a stop and with no codec call running. The connection
 * listener clears device state when the link drops.
 */
package com.solvifen.swiss.device;

import android.bluetooth.BluetoothDevice;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.solvifen.swiss.config.Level;
import com.solvifen.swiss.config.StatusBitmap;
import com.solvifen.swiss.config.Switch;
import com.solvifen.swiss.effect.AudioProcessor;
import com.solvifen.swiss.listener.ReadListener;
import com.solvifen.swiss.sdk.util.HashUtils;
import com.solvifen.swiss.dsp.log.Logger;
import com.solvifen.swiss.jni.JitterBufferManager;
import com.solvifen.swiss.jni.JitterCodec.CodecType;
import com.solvifen.swiss.sdk.product.SdkConfig;
import com.solvifen.swiss.sdk.util.ErrorReporter;
import com.solvifen.swiss.sdk.common.stats.StatisticsCounter;
import com.solvifen.swiss.sdk.parser.PacketDispatcher;
import com.solvifen.swiss.sdk.module.codec.Codec;
import com.solvifen.swiss.sdk.module.codec.CodecGuard;
import com.solvifen.swiss.sdk.module.decode.Decoder;
import com.solvifen.swiss.sdk.module.decode.SafeDecoder;
import com.solvifen.swiss.sdk.module.message.CommandEncoder;
import com.solvifen.swiss.sdk.module.message.CommandSender;
import com.solvifen.swiss.sdk.module.spp.ConnectStateListener;
import com.solvifen.swiss.sdk.module.spp.GuardedSppClient;
import com.solvifen.swiss.sdk.module.spp.SppClient;
import com.solvifen.swiss.sdk.upgrade.DeviceSyncController;
import com.solvifen.swiss.sdk.upgrade.UpgradeSupportChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class DeviceControllerImpl implements DeviceController {

    public static final String TAG = "d";

    private PacketDispatcher packetDispatcher;

    private CommandEncoder commandEncoder;

    private Codec codec;

    private SppClient sppClient;

    private AudioProcessor audioProcessor;


    private ConnectStateListener connectStateListener;

    /**
     * Read by both worker loops on their own threads; clearing it ends each loop after its current
     * pass.
     */
    private volatile boolean running;

    /**
     * Slot of this controller; it indexes DeviceSyncController.syncFlags, so it must stay within
     * that array's range.
     */
    private int pos;

    private ReadListener readListener;

    private Handler callbackHandler;

    private Handler mHandler;

    private Decoder decoder;

    private DeviceInfo deviceInfo;

    private StatisticsCounter statisticsCounter;

    private BluetoothDevice device;

    /**
     * Minimum statistics count before unsynced frames go to codec.decode; 0 turns that step off,
     * and a stop command resets it to 0.
     */
    private long syncThreshold;

    /**
     * Passed to audioProcessor.process for each decoded block; starts at 1.
     */
    private double gain;

    private String sn;

    private int frameLength;

    /**
     * Set from outside through setEnabledState; isConnected requires it.
     */
    private boolean ready;

    /**
     * Gates opening, writing and closing the raw-packet dump file.
     */
    private boolean dumpEnabled;

    /**
     * Last bitrate byte seen, so processFrame logs only changes.
     */
    private int lastBitrate;

    private FileOutputStream dumpStream;

    /**
     * Unbounded queue from readerTask to decoderTask; release sets it to null.
     */
    private Queue<AudioFrame> frameQueue = null;

    /**
     * connect moves it from DISCONNECTED to CONNECTING, then the SPP state listener sets CONNECTED
     * or DISCONNECTED.
     */
    private int connectState = CONNECT_STATE_DISCONNECTED;

    public static final int CONNECT_STATE_DISCONNECTED = 0;
    public static final int CONNECT_STATE_CONNECTING = 1;
    public static final int CONNECT_STATE_CONNECTED = 2;

    /**
     * Bits of busyFlags: START and STOP mark the session, ENCODE is set around codec.decode and
     * DECODE around codec.processBytes.
     */
    private static final int FLAG_START = 1;
    private static final int FLAG_ENCODE = 1 << 1;
    private static final int FLAG_DECODE = 1 << 2;
    private static final int FLAG_STOP = 1 << 3;

    private int busyFlags = 0;

    /**
     * Setting ORs the bit in; clearing XORs it, which clears only a bit that is set, so every
     * false call follows a matching true call.
     */
    private synchronized void updateFlag(int flag, boolean add) {
        busyFlags = add ? (busyFlags | flag) : (busyFlags ^ flag);
    }

    // Releases the codec once both start and stop were flagged and no codec work is in progress.
    private synchronized void releaseIfIdle() {
        // The busyFlags != 0 test follows from the start and stop test. Example: after start and
        // stop the flags are 1|8 = 9 and the codec is released; with a pull running they are 13,
        // so this waits until the decoding path clears bit 4 and calls again.
        if (codec != null && busyFlags != 0 && getMaskedFlags(FLAG_START | FLAG_STOP) == (FLAG_START | FLAG_STOP) && getMaskedFlags(FLAG_ENCODE | FLAG_DECODE) == 0) {
            codec.release();
            busyFlags = 0;
        }
    }


    /**
     * Builds a controller for slot pos; handler and callbackHandler are kept for packetDispatcher,
     * here and when getSettings rebuilds it, and the codec is set up at once with SdkConfig's
     * sample rate and channel count.
     */
    public DeviceControllerImpl(Handler handler, Handler callbackHandler, int pos) {
        this.syncThreshold = 0;
        this.gain = 1d;
        this.running = false;
        this.lastBitrate = 0;
        this.dumpEnabled = false;

        this.pos = pos;
        this.mHandler = handler;
        this.callbackHandler = callbackHandler;

        codec = new CodecGuard();
        codec.init(SdkConfig.sampleRate, SdkConfig.channelCount);

        decoder = new SafeDecoder();
        commandEncoder = new CommandSender();
        sppClient = new GuardedSppClient();
        audioProcessor = new AudioProcessor();
        // On any drop this clears device, identity and counters, and stops both worker loops
        // through running. The outer listener receives this controller's pos as its second
        // argument, not the index passed in.
        sppClient.setStateListener(new ConnectStateListener() {
            @Override
            public void onConnectChanged(boolean connected, int index) {
                connectState = connected ? CONNECT_STATE_CONNECTED : CONNECT_STATE_DISCONNECTED;
                if (!connected) {
                    device = null;
                    deviceInfo.reset();
                    statisticsCounter.reset();
                    running = false;
                    closeDumpFile();
                }
                if (connectStateListener != null) {
                    connectStateListener.onConnectChanged(connected, DeviceControllerImpl.this.pos);
                }

            }
        });
        deviceInfo = new DeviceInfo();

        statisticsCounter = new StatisticsCounter();

        packetDispatcher = new PacketDispatcher();
        packetDispatcher.init(deviceInfo, statisticsCounter, handler, callbackHandler, pos);
        frameQueue = new LinkedBlockingQueue<>();
    }

    @Override
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void connect(BluetoothDevice bluetoothDevice, long delayTime) {
        // Ignored unless disconnected, so a call while connecting or connected does nothing;
        // delayTime goes to connectDelayed unchanged.
        if (sppClient != null && connectState == CONNECT_STATE_DISCONNECTED) {
            connectState = CONNECT_STATE_CONNECTING;
            device = bluetoothDevice;
            sppClient.connectDelayed(bluetoothDevice, delayTime);
        }

    }

    @Override
    public void setReadListener(ReadListener readListener) {
        this.readListener = readListener;
    }

    @Override
    public void setConnectionListener(ConnectStateListener stateListener) {
        this.connectStateListener = stateListener;
    }

    @Override
    public void setTimeOffset(long threshold) {
        this.syncThreshold = threshold;
    }

    private Runnable readerTask = new Runnable() {
        @Override
        public void run() {
            // Moves each non-empty packet from the SPP client into frameQueue while running; null
            // or empty reads are dropped.
            while (running) {
                AudioFrame frame = sppClient.readPacket();
                if (frame != null && frame.getFrameData() != null && frame.getFrameData().length > 0) {
                    if (frameQueue != null)
                        frameQueue.offer(frame);
                }
            }
        }
    };

    /**
     * Drains frameQueue while running and hands processed audio to readListener with the codec
     * position; onReadEnd fires once when the loop ends.
     */
    private Runnable decoderTask = new Runnable() {
        @Override
        public void run() {
            while (running) {
                if (frameQueue != null && !frameQueue.isEmpty()) {
                    AudioFrame frame = frameQueue.poll();
                    if (frame != null && frame.getFrameData() != null && frame.getFrameData().length > 0) {

                        byte[] decodeBytes;
                        // When compareVersion against 0.4.26 is not negative, processFrame feeds
                        // the codec and processBytes pulls its output; otherwise decodeBytes
                        // handles the packet.
                        if (HashUtils.compareVersion(deviceInfo.getFirmwareVersion(), "0.4.26") >= 0) {
                            processFrame(frame);
                            // releaseIfIdle locks the same object, so it cannot run between the
                            // running check and the pull, and the check skips the pull when a stop
                            // came in between.
                            synchronized (DeviceControllerImpl.this) {
                                if (!running) {
                                    continue;
                                }
                                updateFlag(FLAG_DECODE, true);
                                decodeBytes = codec.processBytes(new byte[2048]);
                                updateFlag(FLAG_DECODE, false);
                            }
                            // Runs after DECODE clears, so a stop that arrived during the pull can
                            // free the codec now.
                            releaseIfIdle();
                        } else {
                            decodeBytes = decodeBytes(frame.getFrameData());
                        }
                        // Runs for both firmware paths; only non-null results reach onData.
                        byte[] audioBytes = audioProcessor.process(decodeBytes, codec.getStatus(), gain);
                        if (readListener != null && audioBytes != null) {
                            readListener.onData(audioBytes, audioBytes.length, codec.getPosition());
                        }
                    }
                }
            }
            if (readListener != null) {
                readListener.onReadEnd();
            }
        }
    };

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Pull-mode read: takes one packet and returns processed audio, or null when the link is
     * inactive or the packet is empty. Unlike decoderTask it does not check running, and on the
     * newer-firmware path it records the codec position in the statistics for each non-null pull.
     */
    @Override
    public byte[] getBuffer() {
        if (!isActive() || sppClient == null) {
            return null;
        }
        AudioFrame frame = sppClient.readPacket();
        if (frame != null && frame.getFrameData() != null && frame.getFrameData().length > 0) {
            byte[] decodeBytes;
            if (HashUtils.compareVersion(deviceInfo.getFirmwareVersion(), "0.4.26") >= 0) {
                processFrame(frame);
                updateFlag(FLAG_DECODE, true);
                decodeBytes = codec.processBytes(new byte[2048]);
                updateFlag(FLAG_DECODE, false);
                releaseIfIdle();
                if (decodeBytes != null) {
                    statisticsCounter.record(codec.getPosition());
                }
            } else {
                decodeBytes = decodeBytes(frame.getFrameData());
            }
            return audioProcessor.process(decodeBytes, codec.getStatus(), gain);
        }
        return null;
    }

    @Override
    public boolean isActive() {
        return device != null && sppClient.isConnected();
    }

    @Override
    public BluetoothDevice getBoundDevice() {
        return device;
    }


    @Override
    public StatisticsCounter getStatistics() {
        return statisticsCounter;
    }

    @Override
    public void disconnect() {
        // Only closes the link; clearing device, identity and counters is done by the connection
        // listener on a reported drop, not here.
        if (sppClient != null) {
            sppClient.close();
        }
    }

    @Override
    public void setEnabled(boolean dumpEnabled) {
        this.dumpEnabled = dumpEnabled;
    }

    @Override
    public void setEnabledState(boolean ready) {
        this.ready = ready;
    }

    @Override
    public String getMacAddress() {
        if (device != null) {
            return device.getAddress();
        }
        // Empty string when no device is set, never null.
        return "";
    }

    @Override
    public int getPos() {
        return pos;
    }

    @Override
    public String getSn() {
        return sn;
    }

    @Override
    public boolean isConnected() {
        // Besides an active link, needs a non-empty device name, which DeviceInfo.reset clears on
        // a drop, and the ready flag from setEnabledState.
        return device != null && sppClient.isConnected() && !TextUtils.isEmpty(deviceInfo.getDeviceName()) && ready;
    }

    @Override
    public boolean isConnecting() {
        return device != null && connectState == CONNECT_STATE_CONNECTING;
    }

    /**
     * Applies a few keys locally, then encodes every key with commandEncoder and writes it to the
     * device; a null param or a missing encoder or client sends nothing.
     */
    @Override
    public <T> void send(int key, T param) {
        if (param == null || commandEncoder == null || sppClient == null) {
            return;
        }
        byte[] frameData;

        boolean needResponse = false;

        // Start. A bit rate of 0 selects the default codec type. Each synced call starts two
        // new threads, so a second start without a stop leaves extra loops running.
        if (3 == key) {
            // param must be an Integer here and for keys 15, 34 and 99; another type throws
            // ClassCastException.
            int bitRate = (Integer) param;
            if (bitRate == 0) {
                codec.configure(SdkConfig.defaultCodecType, bitRate, bitRate);
            } else {
                // A non-zero rate picks SMARTQCELT when compareVersion against 0.4.26 is not
                // negative, and QCELT otherwise.
                if (HashUtils.compareVersion(deviceInfo.getFirmwareVersion(), "0.4.26") >= 0) {
                    codec.configure(CodecType.SMARTQCELT, bitRate, bitRate);
                } else {
                    codec.configure(CodecType.QCELT, bitRate, bitRate);
                }
            }
            // The dump stream is opened before running is set, so it exists before any worker loop
            // starts.
            openDumpFile();
            updateFlag(FLAG_START, true);
            running = true;
            // Recreated here if it is null.
            if (frameQueue == null)
                frameQueue = new LinkedBlockingQueue<>();
            // The worker threads serve a synced start (a recording); otherwise the caller pulls
            // frames with getBuffer, which the threads would take from it.
            if (DeviceSyncController.syncFlags[pos]) {
                new Thread(readerTask).start();
                new Thread(decoderTask).start();
            }
        } else if (4 == key) {
            // Stop: clearing running ends both worker loops and the sync threshold returns to 0.
            // Only the first stop after a start takes the rest of the branch: with flags 1 the
            // mask equals START, STOP is set, and a repeated stop sees 9 and skips; once the codec
            // is released the flags are 0, so that skips too.
            running = false;
            setTimeOffset(0);
            if (getMaskedFlags(FLAG_START | FLAG_STOP) == FLAG_START) {
                updateFlag(FLAG_STOP, true);
                int latency = codec.getLatency();
                // A non-zero codec latency at stop is reported with code 100405.
                if (latency != 0) {
                    ErrorReporter.report(100405, String.valueOf(latency));
                }
                releaseIfIdle();
                if (frameQueue != null)
                    frameQueue.clear();
                closeDumpFile();
            }
        } else if (15 == key) {
            int level = (Integer) param;
            // Only the CLOSE value acts locally, setting the noise level to OFF; any other value
            // is only forwarded.
            if (level == Switch.CLOSE.getValue() && audioProcessor != null) {
                audioProcessor.setNoiseLevel(Level.OFF);
            }
        } else if (34 == key) {
            int level = (Integer) param;
            // The level is applied locally for the one named device below firmware 0.4.31, and
            // otherwise only when UpgradeSupportChecker does not mark this slot as special;
            // getDeviceName is non-null because DeviceInfo starts and resets it to an empty
            // string.
            if (deviceInfo.getDeviceName().equals("SmartMike+")
                    && HashUtils.compareVersion(deviceInfo.getFirmwareVersion(), "0.4.31") < 0) {
                if (audioProcessor != null) {
                    audioProcessor.setNoiseLevel(Level.fromValue(level));
                }
            } else if (!UpgradeSupportChecker.getInstance().isSpecialDevice(pos)) {
                if (audioProcessor != null) {
                    audioProcessor.setNoiseLevel(Level.fromValue(level));
                }
            }
        } else if (99 == key) {
            if (audioProcessor != null) {
                audioProcessor.setBitmapMode(StatusBitmap.fromValue((Integer) param));
            }
        }
        // Every key, start and stop included, is also encoded and sent; null output is logged,
        // reported as 100401, and nothing is written.
        frameData = commandEncoder.encode(key, param);

        if (frameData == null) {
            Logger.e(TAG, "frameData is null, key is : " + key);
            ErrorReporter.report(100401, "frameData is null, key is : " + key);
            return;
        }

        if (sppClient != null) {
            // needResponse is false here, so the flag is true for every key except 1 and 22 to 25;
            // key 3 passes true and key 23 passes false.
            sppClient.write(frameData, (key < 22 || key > 25) && key != 1 || needResponse);
        }
    }

    /**
     * Asks the jitter buffer manager for a buffer shaped by the codec status, the channel count
     * and frameLength, then backs up decodedData with its length.
     */
    @Override
    public void backupData(byte[] decodedData, int decodedDataLength) {
        JitterBufferManager.getInstance().createBuffer(codec.getStatus(), SdkConfig.channelCount, frameLength);
        JitterBufferManager.getInstance().backup(decodedData, decodedDataLength);
    }

    @Override
    public void setSensitivity(int mode) {
        if (audioProcessor != null) {
            audioProcessor.setSuppressionMode(mode);
        }
    }

    @Override
    public byte[] readExpanded(int frameLength) {
        // A new zeroed array of the requested size is filled in place by the manager's
        // no-received-data expansion.
        byte[] receivedBuffer = new byte[frameLength];
        JitterBufferManager.getInstance().expandNoReceived(receivedBuffer);
        return receivedBuffer;
    }

    /**
     * Keeps pos and the dispatcher's mode in step; pos must remain a valid syncFlags index.
     */
    @Override
    public void setIndex(int pos) {
        this.pos = pos;
        packetDispatcher.setMode(pos);
    }

    @Override
    public PacketDispatcher getSettings(int pos) {
        // Rebuilt lazily with the pos argument rather than the field, and with the stored
        // handlers.
        if (packetDispatcher == null) {
            packetDispatcher = new PacketDispatcher();
            packetDispatcher.init(deviceInfo, statisticsCounter, mHandler, callbackHandler, pos);
        }
        return packetDispatcher;
    }

    @Override
    public byte[] expandReceived(byte[] receivedBuffer, int iSize) {
        // Works on receivedBuffer in place and returns the same array.
        JitterBufferManager.getInstance().expandWithReceived(receivedBuffer);
        return receivedBuffer;
    }

    /**
     * Clears device first, so isActive, isConnected and isConnecting report false and getBuffer
     * and write return early instead of touching the null sppClient. The codec is released
     * directly, not through the busy flags, and send returns at once while sppClient is null.
     */
    @Override
    public void release() {
        device = null;
        decoder = null;

        sppClient.close();
        sppClient = null;

        codec.release();

        if (audioProcessor != null) {
            audioProcessor.release();
            audioProcessor = null;
        }

        if (frameQueue != null) {
            frameQueue = null;
        }
    }

    @Override
    public void setSampleRate(int sampleRate) {
        // Recreates the processor if release removed it, then applies the rate.
        if (audioProcessor == null) {
            audioProcessor = new AudioProcessor();
        }
        audioProcessor.setSampleRate(sampleRate);
    }

    @Override
    public void setChannels(int channel) {
    }

    @Override
    public void setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public void setVolume(double gain) {
        this.gain = gain;
    }

    @Override
    public void write(byte[] frameData) {
        // Raw bytes go out only while active, always with false as the write flag, unlike send.
        if (!isActive() || sppClient == null) {
            return;
        }
        sppClient.write(frameData, false);
    }

    /**
     * Returns only the bits in mask, for example 9 & (1|8) = 9.
     */
    private int getMaskedFlags(int mask) {
        return busyFlags & mask;
    }

    /**
     * Older-firmware path: decodes the packet, drops its first 4 bytes and feeds the rest to
     * codec.processBytes, so 20 decoded bytes give 16. While not running it returns the decoded
     * bytes whole, and decoded output shorter than 4 bytes makes copyOfRange throw.
     */
    private synchronized byte[] decodeBytes(byte[] frameData) {
        if (frameData == null || decoder == null || packetDispatcher == null) {
            return null;
        }
        byte[] decoded = decoder.decode(frameData, packetDispatcher);
        if (decoded == null || decoder == null || codec == null || !running) {
            return decoded;
        }
        byte[] realData = Arrays.copyOfRange(decoded, 4, decoded.length);
        return codec.processBytes(realData);
    }

    /**
     * Newer-firmware path: dumps the raw packet when enabled, decodes it, swaps the decoded bytes
     * into the frame and hands the frame to codec.decode with ENCODE set around the call.
     */
    private synchronized byte[] processFrame(AudioFrame frame) {
        if (frame == null || decoder == null || packetDispatcher == null) {
            return null;
        }
        if (dumpStream != null && dumpEnabled) {
            try {
                dumpStream.write(frame.getFrameData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        byte[] frameData = decoder.decode(frame.getFrameData(), packetDispatcher);
        if (frameData == null || decoder == null || codec == null) {
            return frameData;
        }

        // Byte 7 of the decoded packet is read as unsigned, so 0x80 gives 128; decoded output
        // needs at least 8 bytes.
        int bitrate = frameData[7] & 0xFF;
        if (lastBitrate != bitrate) {
            Logger.e(TAG, "Audio Bitrate changed, oldBitrate = " + lastBitrate + ", newBitrate = " + bitrate);
            lastBitrate = bitrate;
        }
        frame.setFrameData(frameData);
        // Synced slots decode every frame with false; unsynced ones wait until the statistics
        // count reaches a non-zero syncThreshold, so with 50 a count of 49 returns early and 50
        // decodes with true.
        if (DeviceSyncController.syncFlags[pos]) {
            if (!running) {
                return frameData;
            }
            updateFlag(FLAG_ENCODE, true);
            codec.decode(frame, false);
            updateFlag(FLAG_ENCODE, false);
        } else {
            if (syncThreshold == 0 || statisticsCounter.getCount() < syncThreshold) {
                return frameData;
            }
            if (!running) {
                return frameData;
            }
            updateFlag(FLAG_ENCODE, true);
            codec.decode(frame, true);
            updateFlag(FLAG_ENCODE, false);
        }
        // Runs after ENCODE clears so a pending stop can release the codec; the early returns
        // above skip it.
        releaseIfIdle();
        return frameData;
    }

    private void openDumpFile() {
        if (!dumpEnabled) {
            return;
        }
        // The name holds the current millis and pos, so each start gets its own file; on failure
        // only the stack trace is printed and dumpStream is not assigned.
        File orgFile = new File(Environment.getExternalStorageDirectory() + File.separator + "orgFile " + System.currentTimeMillis() + "_" + pos + ".bin");
        try {
            if (!orgFile.exists()) {
                orgFile.createNewFile();
            }
            dumpStream = new FileOutputStream(orgFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while dumping is disabled at call time; otherwise closes and always nulls the
     * stream, even when close fails.
     */
    private synchronized void closeDumpFile() {
        if (!dumpEnabled) {
            return;
        }
        try {
            if (dumpStream != null) {
                dumpStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            dumpStream = null;
        }
    }
}

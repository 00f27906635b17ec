/*
 * Drives a firmware transfer for DeviceController. start validates the request and launches one of
 * two Runnables on TaskScheduler. Each reads a 20-byte header, announces the length with command
 * 0, sends chunks with command 1, and in some paths sends the byte sum with command 2, all through
 * the controller's sendToListener. A Handler acts as the watchdog, and onDownloadPosition, fed by
 * the PacketDispatcher in fast mode, re-arms it, completes the transfer or turns a negative
 * position into a ResultCode. The worker thread, the handler and that callback all touch running,
 * the static state, checksum and totalLength. start reads the fields that configure sets.
 */
package com.solvifen.swiss.sdk.upgrade;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.solvifen.swiss.config.ResultCode;
import com.solvifen.swiss.listener.TimeListener;
import com.solvifen.swiss.sdk.util.HashUtils;
import com.solvifen.swiss.sdk.util.ByteUtils;
import com.solvifen.swiss.sdk.util.CheckUtils;
import com.solvifen.swiss.sdk.util.IoUtils;
import com.solvifen.swiss.sdk.async.worker.TaskScheduler;
import com.solvifen.swiss.sdk.module.decode.DecodeListener;
import com.solvifen.swiss.sdk.parser.PacketDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Streams a firmware file to one device slot in one of two modes. Fast mode sends 128-byte chunks
 * every 20 ms, and device progress reports through onDownloadPosition drive completion and an 18 s
 * watchdog. Slow mode sends chunks every 40 ms and reports progress itself. A fast-mode timeout
 * falls back to slow mode once.
 */
public class FileUploader implements DecodeListener {

    /**
     * This is static, so every FileUploader shares it. It is 1 while a transfer runs, and 0 after
     * configure, a pre-0.4.32 finish or a failure. Both tasks and onDownloadPosition read it to decide
     * whether to go on.
     */
    public static int state;
    private final int mode = 0;
    private DeviceController controller;
    private com.solvifen.swiss.device.DeviceController device;
    private String filePath;
    private File file;
    private long totalLength;
    /**
     * Unsigned byte sum of everything sent, wrapping as an int. It is reset by start, so a
     * slow-mode retry starts from 0. For example, bytes 0xFF and 0x01 add 256.
     */
    private int checksum = 0;
    private int retryCount = 0;
    private FileInputStream inputStream = null;
    private TimeListener progressListener;
    /**
     * Starts true and is only ever set false by the watchdog, so one uploader falls back to slow
     * mode at most once and stays slow afterwards.
     */
    private boolean fastMode = true;
    /**
     * Per-instance flag that the loops poll between chunks. In fast mode it stays true after the
     * sending loop ends, until onDownloadPosition, the watchdog or stop clears it.
     */
    private boolean running = false;
    private long lastActivityTime = 0;
    private PacketDispatcher deviceManager;
    private Callback callback;

    /**
     * Reports NO_FILE itself for a null, empty or nonexistent path, so callers only need the
     * boolean.
     */
    private boolean checkFileExists() {
        if (filePath == null || "".equals(filePath)) {
            progressListener.onDeviceInfo(ResultCode.NO_FILE);
            return false;
        }
        file = new File(filePath);
        if (file != null && file.exists()) {
            return true;
        }
        progressListener.onDeviceInfo(ResultCode.NO_FILE);
        return false;
    }

    /**
     * Constructed with no Looper argument, so it runs on the looper of the thread that creates
     * this uploader. Message 0 is the 18 s watchdog. It acts only if the transfer is still
     * running, reporting TIME_OUT and, in fast mode, retrying once in slow mode 50 ms later.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (running) {
                progressListener.onDeviceInfo(ResultCode.TIME_OUT);
                if (callback != null) {
                    callback.onStateChanged(false);
                }
                running = false;
                if (fastMode) {
                    fastMode = false;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            start();
                        }
                    }, 50);
                }
            }
        }
    };

    public void start() {
        checksum = 0;
        retryCount = 0;

        if (CheckUtils.isReady(this.controller, this.progressListener)) {
            if (checkFileExists()) {
                running = true;
                state = 1;
                if (callback != null) callback.onStateChanged(true);
                // Fast mode routes the dispatcher's position reports to onDownloadPosition. Slow
                // mode clears the dispatcher's listener and reports progress from its own loop.
                if (fastMode) {
                    if (deviceManager != null) {
                        deviceManager.setListener(this);
                    }
                    TaskScheduler.getInstance().execute(fastUploadTask);
                } else {
                    if (deviceManager != null) {
                        deviceManager.setListener(null);
                    }
                    TaskScheduler.getInstance().execute(uploadTask);
                }
            }
        }
    }

    @Override
    public void onDownloadPosition(long position) {
        // Non-negative values are device byte positions; negative values carry an error code for
        // ResultCode.fromValue.
        if (position >= 0) {
            timeoutHandler.removeMessages(0);
            lastActivityTime = System.currentTimeMillis();
            // Each report pushes the 18 s timeout forward, so the watchdog only fires after 18 s
            // with no report.
            timeoutHandler.sendEmptyMessageDelayed(0, 18000);
            // Completion needs an exact match: with totalLength 300, only a report of 300
            // completes the transfer.
            if (state == 1 && position == totalLength) {
                controller.sendToListener(device, 2, checksum);
                if (device.getDeviceInfo() != null) {
                    // Only firmware below 0.4.32 gets SUCCESS here and state 0. For newer firmware
                    // state stays 1 and this method reports no result.
                    if (HashUtils.compareVersion(device.getDeviceInfo().getFirmwareVersion(), "0.4.32") < 0) {
                        state = 0;
                        progressListener.onDeviceInfo(ResultCode.SUCCESS);
                    }
                }
                timeoutHandler.removeMessages(0);
                running = false;
                if (callback != null) callback.onStateChanged(false);
            }
            // Because state was just set to 0 for older firmware, its final position is not passed
            // on, while newer firmware's final 300 of 300 is.
            if (progressListener != null && state == 1) {
                progressListener.onTimeUpdate(position, totalLength);
            }
        } else {
            if (deviceManager != null) {
                deviceManager.setListener(null);
            }
            stop();
            // stop runs first, so the loop and the busy flag are cleared before the error is
            // reported.
            ResultCode code = ResultCode.fromValue((int) position);
            state = 0;
            progressListener.onDeviceInfo(code);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void configure(DeviceController controller, PacketDispatcher deviceManager, String filePath,
                          TimeListener progressListener,
                          com.solvifen.swiss.device.DeviceController device) {
        this.controller = controller;
        this.filePath = filePath;
        this.progressListener = progressListener;
        this.device = device;
        this.deviceManager = deviceManager;
        // Resets the shared static state, which also affects any other uploader still in progress.
        state = 0;
    }

    public void stop() {
        // Does not cancel the watchdog; the handler sees running as false and does nothing when it
        // fires.
        this.running = false;
        if (callback != null) {
            callback.onStateChanged(false);
        }
    }

    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            try {
                IoUtils.closeQuietly(inputStream);
                inputStream = null;
                // Sends command 2 with the freshly reset sum before announcing the length, then
                // waits 6 s.
                controller.sendToListener(device, 2, checksum);
                SystemClock.sleep(6000);

                inputStream = new FileInputStream(filePath);
                // the 20-byte header carries the payload length
                byte[] header = new byte[20];
                inputStream.read(header, 0, 20);
                int size;
                byte[] byte_size = ByteUtils.reverseBytes(header);
                totalLength = ByteUtils.readBigEndian(byte_size, 0, 3);

                byte[] stream = new byte[128];

                controller.sendToListener(device, 0, (int) totalLength);
                SystemClock.sleep(6000);

                long sent = 0;
                // Sends chunks of at most 128 bytes: a 300-byte payload goes out as 128, 128 and
                // 44, with 40 ms between them and a progress report after each.
                while (sent < totalLength && running) {
                    if (totalLength - sent > 128) {
                        size = inputStream.read(stream, 0, 128);
                        controller.sendToListener(device, 1, stream);
                    } else {
                        // The last chunk is copied into an array of its exact size, so no stale
                        // bytes from the previous chunk are sent after it.
                        int len = (int) (totalLength - sent);
                        size = inputStream.read(stream, 0, len);
                        byte[] stream2 = new byte[size];
                        System.arraycopy(stream, 0, stream2, 0, size);
                        controller.sendToListener(device, 1, stream2);
                    }

                    for (int i = 0; i < size; i++) {
                        checksum = checksum + (stream[i] & 0xff);
                    }

                    sent += size;

                    SystemClock.sleep(40);

                    progressListener.onTimeUpdate(sent, totalLength);
                }

                // Reports success only if nothing stopped the loop; after a stop the result goes
                // unreported here.
                if (running) {
                    controller.sendToListener(device, 2, checksum);
                    progressListener.onDeviceInfo(ResultCode.SUCCESS);
                    if (callback != null) callback.onStateChanged(false);
                }

            } catch (IOException e1) {
                running = false;
                e1.printStackTrace();
                IoUtils.closeQuietly(inputStream);
                if (progressListener != null) {
                    progressListener.onDeviceInfo(ResultCode.FAIL);
                }
                if (callback != null) callback.onStateChanged(false);
            } finally {
                running = false;
                // Closing here is tied to state 1; the IOException path closes the stream itself.
                if (state == 1) {
                    IoUtils.closeQuietly(inputStream);
                }
            }
        }
    };


    /**
     * Fast mode. It uses the same header and chunking with 20 ms spacing, but sends no progress
     * and no final checksum here. The watchdog is armed after the 6 s wait, and onDownloadPosition takes
     * over from there. If state is no longer 1 by then, no data is sent.
     */
    private Runnable fastUploadTask = new Runnable() {
        @Override
        public void run() {
            try {
                IoUtils.closeQuietly(inputStream);
                inputStream = null;
                inputStream = new FileInputStream(filePath);
                // the 20-byte header carries the payload length
                byte[] header = new byte[20];
                inputStream.read(header, 0, 20);
                int size;
                byte[] byte_size = ByteUtils.reverseBytes(header);
                totalLength = ByteUtils.readBigEndian(byte_size, 0, 3);

                controller.sendToListener(device, 0, (int) totalLength);
                SystemClock.sleep(6000);
                timeoutHandler.sendEmptyMessageDelayed(0, 18000);
                byte[] stream = new byte[128];
                if (state == 1) {
                    long sent = 0;
                    while (sent < totalLength && running) {
                        byte[] stream2 = stream;
                        if (totalLength - sent > 128) {
                            size = inputStream.read(stream, 0, 128);
                            // A file shorter than the length in its header ends in FAIL through
                            // the catch below.
                            if (size < 0) throw new IOException("Firmware file is shorter than its header");
                        } else {
                            int len = (int) (totalLength - sent);
                            size = inputStream.read(stream, 0, len);
                            if (size < 0) throw new IOException("Firmware file is shorter than its header");
                            stream2 = new byte[size];
                            System.arraycopy(stream, 0, stream2, 0, size);
                        }

                        for (int i = 0; i < size; i++) {
                            checksum = checksum + (stream[i] & 0xff);
                        }
                        // Summed before sending: the device's confirmation of the last chunk, read on
                        // the link thread, sends the checksum and may come before this thread goes on.
                        controller.sendToListener(device, 1, stream2);

                        sent += size;
                        // Half the slow-mode spacing; progress comes from the device reports, not
                        // from this loop.
                        SystemClock.sleep(20);
                    }
                }
            } catch (IOException e1) {
                running = false;
                e1.printStackTrace();
                IoUtils.closeQuietly(inputStream);
                state = 0;
                if (progressListener != null) {
                    progressListener.onDeviceInfo(ResultCode.FAIL);
                }
                if (callback != null) callback.onStateChanged(false);
            } finally {
                // While state is 1, running stays true after the last chunk, so the device's final
                // report and the watchdog still treat the transfer as active.
                if (state != 1) {
                    running = false;
                }
                IoUtils.closeQuietly(inputStream);
            }
        }
    };

    /**
     * Signals the active state: true once start launches a task, and false on finish, timeout,
     * stop or failure.
     */
    public interface Callback {
        void onStateChanged(boolean active);
    }
}

package com.solvifen.swiss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.solvifen.crash.CrashHelper;
import com.solvifen.standin.StandInMic;
import com.solvifen.swiss.device.DeviceControllerImpl;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.dsp.SwissManager;
import com.solvifen.swiss.error.SwissException;
import com.solvifen.swiss.listener.ReadListener;
import com.solvifen.swiss.sdk.SDKHelper;
import com.solvifen.swiss.sdk.product.SdkConfig;
import com.solvifen.swiss.sdk.protocol.PacketFactory;
import com.solvifen.swiss.sdk.upgrade.DeviceSyncController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * The device SDK over a Robolectric SPP socket: the test plays the device by writing packets into
 * the socket's input and reading what the app wrote from its output (latency calibration runs
 * against the stand-in mic instead).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwissSdkTest {
    /**
     * The Robolectric application, also used to send the connection broadcast and to reach system
     * services.
     */
    private Application app;
    private BluetoothDevice device;
    /**
     * Bytes queued here are what the app reads from the socket, as if the device had sent them.
     */
    private final Link toApp = new Link();
    /**
     * The socket's output sink: everything the app writes to the device, read back by nextFrame()
     * and closed by the error-report test so the app's writes fail.
     */
    private InputStream fromApp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The name set next is what connect() expects getName(0) to return.
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:99");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("AudioWow");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SdkConfig.sppUuid);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        // The shadow keeps its input stream in a private field, so reflection puts the Link there;
        // the app's reads of the socket then block until the test writes bytes.
        Field input = ShadowBluetoothSocket.class.getDeclaredField("inputStream");
        input.setAccessible(true);
        input.set(shadow, toApp);
        fromApp = shadow.getOutputStreamSink();
        SwissManager.initialize(app, "app-key", "app-value");
        // With these two values gated SDK calls pass; the refusal test sets them back to 0 and
        // false to watch the check fail.
        SDKHelper.authState = 2;
        SDKHelper.authenticated = true;
    }

    @After
    public void tearDown() throws Exception {
        // Closing the link ends the SDK's loops on it (its writer holds a shared pool thread).
        device.createRfcommSocketToServiceRecord(SdkConfig.sppUuid).close();
        // Nulling the static singleton makes the next getInstance() build a new connector for the
        // next test's application.
        Field instance = DeviceConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Undoes the flag the SBC test sets before streaming.
        DeviceSyncController.syncFlags[0] = false;
        StandInMic.resetAll();
    }

    @Test
    public void settingThroughDeviceConnectorLeavesTheSocketAsProtocolBytes() throws Exception {
        connect("0.4.32");
        DeviceConnector.getInstance().setReverb(37, 0);
        byte[] sent = nextFrame();
        // 24 bytes are 18 bytes of framing, laid out as packet() lays out its own, plus a 6-byte
        // payload (0, 6, 0, 1, 0, 37); the inner length 12 is that payload plus 6.
        assertEquals(24, sent.length);
        // The first two bytes match packet()'s -1 and 0x5A lead, and bytes 2 and 3 hold the total
        // length 24.
        assertArrayEquals(new byte[]{-1, 90, 0, 24, 64}, java.util.Arrays.copyOf(sent, 5));
        assertEquals(2, sent[7]);
        // The first nine bytes carry their own check: their signed sum is a multiple of 256.
        assertEquals(0, sum(sent, 0, 9));
        // sub-header 'S' 'S', payload length 12, EFFECT_PARAM; payload REVB_RATIO = 37
        assertArrayEquals(new byte[]{0, 0, 'S', 'S', 0, 12, 0, 0x11, 0, 6, 0, 1, 0, 37},
                java.util.Arrays.copyOfRange(sent, 9, 23));
        // The range includes the checksum in byte 23, so a correct checksum brings the low 8 bits
        // of the sum to 0.
        assertEquals(0, sum(sent, 9, 24));
    }

    @Test
    public void sbcPacketFedToTheControllerComesOutAsPcm() throws Exception {
        // Built directly rather than through DeviceConnector; both handlers post to the main
        // looper, which await() idles.
        DeviceControllerImpl controller = new DeviceControllerImpl(new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper()), 0);
        CopyOnWriteArrayList<long[]> got = new CopyOnWriteArrayList<>();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Each delivery appends its PCM to pcm and records its size and timestamp.
        controller.setReadListener(new ReadListener() {
            @Override
            public void onData(byte[] bytes, long size, long time) {
                pcm.write(bytes, 0, (int) size);
                got.add(new long[]{size, time});
            }

            @Override
            public void onReadEnd() {
            }
        });
        controller.connect(device, 0);
        // Polling isActive lets the connection come up before any packet is fed.
        await(controller::isActive, 5000);
        controller.getDeviceInfo().setAppVersion("0.4.32");
        // The sync flag and send(3, 190) both come before the audio packet is written; send(4,
        // 190) comes only after the first delivery has been seen.
        DeviceSyncController.syncFlags[0] = true;
        controller.send(3, 190);
        // 4096 stereo frames of 1 kHz PCM, encoded by the ffmpeg command line.
        byte[] sbc = sbc(tone(1000, 2048 * 2));
        // SBC frame length for joint stereo, 8 subbands and 16 blocks: 12 bytes plus ceil((8 + 16
        // × bitpool) / 8), with the bitpool in header byte 2. A bitpool of 32, for example, gives
        // 12 + 527 / 8 = 12 + 65 = 77 bytes.
        int frameLength = 12 + (8 + 16 * (sbc[2] & 0xff) + 7) / 8;
        // Exactly four frames go out, each decoding to 16 × 8 = 128 samples per channel, so 512
        // stereo frames × 4 bytes = 2048 bytes are expected in one delivery, stamped 1234.
        toApp.write(audioPacket(1234, java.util.Arrays.copyOfRange(sbc, 0, 4 * frameLength)));
        await(() -> !got.isEmpty(), 5000);
        controller.send(4, 190);
        assertEquals(2048, got.get(0)[0]);
        // The delivered time is the packet's device timestamp offset by PacketFactory.baseTime.
        assertEquals(PacketFactory.baseTime + 1234, got.get(0)[1]);
        // 1 kHz at 44.1 kHz stereo: about 2 × 256 / 44.1 zero crossings in the last 256 frames, loud.
        byte[] out = pcm.toByteArray();
        int crossings = 0;
        long energy = 0;
        // Steps one 4-byte stereo frame at a time through the second 1024 bytes, 256 frames.
        for (int i = 1024; i < 2048; i += 4) {
            // a is the left sample of the previous frame and b that of the current one, each a
            // little-endian 16-bit value.
            short a = (short) ((out[i - 3] << 8) | (out[i - 4] & 0xff));
            short b = (short) ((out[i + 1] << 8) | (out[i] & 0xff));
            // A sign change between neighbours counts as one crossing; 2 × 256 / 44.1 ≈ 11.6,
            // hence 12 with a margin of 2.
            if ((a < 0) != (b < 0)) crossings++;
            // b * b is an int product of at most 32768², which fits; the input's amplitude of
            // 12000 has a mean square of 72,000,000, well above the 10,000,000 floor.
            energy += b * b;
        }
        assertTrue("crossings " + crossings, Math.abs(crossings - 12) <= 2);
        assertTrue("energy " + energy, energy / 256 > 10_000_000);
    }

    @Test
    public void withoutTheTestsSettingTheFirstGatedCallIsRefused() {
        // Undoes what setUp granted, so the very first gated call meets the check.
        SDKHelper.authState = 0;
        SDKHelper.authenticated = false;
        try {
            DeviceConnector.getInstance().isConnected(0);
            fail("the licence check passed");
        } catch (SwissException e) {
            assertEquals(10003, e.getErrorCode());
        }
    }

    @Test
    public void aDeviceErrorCodeReachesCrashHelperWithTheFirmwareVersion() throws Exception {
        // Bugly as served, in debug mode (it logs each report) and offline (it uploads nothing).
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CrashHelper.initWithAppId(app, "test-app-id", true);
        connect("0.4.31");
        // Reports go through CrashHelper, whose lines under the CrashReport tag are what the test
        // waits for.
        DeviceConnector.getInstance().setErrorReportListener(CrashHelper::reportException);
        // With the sink the app writes into closed, setReverb's write fails; the awaited report
        // names an IOException after the firmware version.
        fromApp.close();
        DeviceConnector.getInstance().setReverb(50, 0);
        // Waits up to 8 s, idling the main looper, for the report line with code 100403 and the
        // version given to connect().
        await(() -> ShadowLog.getLogsForTag("CrashReport").stream()
                .anyMatch(l -> l.msg.contains("java.lang.Exception: 100403:firmwareVersion(0.4.31)-java.io.IOException")), 8000);
    }

    @Test
    public void calibrationOnTheStandInMicReportsItsDelayWithinAFrameOrTwo() {
        // Firmware before 0.4.9: the app asks for SBC, which it decodes as it pulls the stream. The
        // mic hears what the phone plays 300 ms late.
        StandInMic mic = StandInMic.pair().firmware("0.4.8");
        mic.loopback(300);
        // The connector is created before the mic announces itself, so it exists when the device
        // appears.
        DeviceConnector.getInstance();
        mic.announce();
        assertTrue(StandInMic.await(() -> DeviceConnector.getInstance().isConnected(0), 10000));
        // Long.MIN_VALUE marks that no result has come yet; the callback overwrites it with the
        // measured total.
        long[] result = {Long.MIN_VALUE};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Attaching the activity gives the calibration a window for its dialog; the callback
        // receives the measured delay, compared below in ms with the 300 ms loopback.
        DeviceConnector.getInstance().attachActivity(activity, total -> result[0] = total);
        // Up to 60 s of real time, polled through StandInMic.await.
        assertTrue(StandInMic.await(() -> result[0] != Long.MIN_VALUE, 60000));
        // Within two packets of 512 samples at 44.1 kHz (23 ms).
        assertTrue("delay " + result[0], Math.abs(result[0] - 300) <= 23);
        // The dialog shown while it measured is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- the test as the device ----

    private void connect(String firmware) throws Exception {
        // getInstance() comes first so the connector exists before the A2DP broadcast it reacts
        // to.
        DeviceConnector.getInstance();
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Delivers the broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The CUR_VERSION packet carries the given firmware string in its version items;
        // isConnected(0) is awaited only after it is written.
        toApp.write(versions(firmware));
        await(() -> DeviceConnector.getInstance().isConnected(0), 8000);
        assertEquals("AudioWow", DeviceConnector.getInstance().getName(0));
    }

    /** The bytes the device sends, read by the app from any thread. */
    static class Link extends InputStream {
        /**
         * Unbounded queue shared by the test thread that writes and the SDK thread that reads;
         * each byte is boxed.
         */
        private final LinkedBlockingQueue<Byte> bytes = new LinkedBlockingQueue<>();

        void write(byte[] data) {
            // Bytes are queued one by one in order, and a write never blocks.
            for (byte b : data) bytes.add(b);
        }

        @Override
        public int available() {
            // Only bytes already queued, so a reader polling available() sees just what the test
            // has written.
            return bytes.size();
        }

        @Override
        public int read() throws java.io.IOException {
            try {
                // Blocks until the test writes another byte; & 0xff returns it as 0..255, as
                // InputStream requires, so 0xFF reads as 255 and not as -1, the end of the stream.
                return bytes.take() & 0xff;
            } catch (InterruptedException e) {
                // Interrupting the blocked reader surfaces as an InterruptedIOException rather
                // than as an end of stream.
                throw new java.io.InterruptedIOException();
            }
        }
    }

    /**
     * Polls the condition and idles the main looper between checks so posted callbacks run; after
     * ms milliseconds of real time the test fails.
     */
    static void await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next frame the app wrote to the device. */
    byte[] nextFrame() throws Exception {
        byte[] head = new byte[4];
        readFully(head, 0, 4);
        // Byte 3 holds the frame's total length, and only that low byte is read, so frames up to
        // 255 bytes. The header is copied in and the rest read after it; for the reverb frame byte
        // 3 is 24, so 20 more bytes are read.
        byte[] frame = java.util.Arrays.copyOf(head, head[3] & 0xff);
        readFully(frame, 4, frame.length - 4);
        return frame;
    }

    private void readFully(byte[] to, int from, int length) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Reads only what available() reports, so the loop can keep its 5 s deadline instead of
        // blocking; n advances by what each read returns.
        for (int n = from; n < from + length; ) {
            if (fromApp.available() > 0) n += fromApp.read(to, n, from + length - n);
            else if (System.currentTimeMillis() > end) fail("nothing written");
            else Thread.sleep(5);
        }
    }

    static int sum(byte[] b, int from, int to) {
        int s = 0;
        // Sums signed bytes and keeps the low 8 bits: a range whose bytes add up to a multiple of
        // 256 returns 0.
        for (int i = from; i < to; i++) s += b[i];
        return s & 0xff;
    }

    /** A device-to-app packet: header, 'S' 'S', payload length, command, payload, checksum. */
    static byte[] packet(int command, byte[] payload) {
        // 18 bytes of framing around the payload: 4 header bytes, 7 zero bytes, 'S' 'S', 2 length
        // bytes, 2 command bytes and one checksum byte.
        byte[] f = new byte[18 + payload.length];
        f[0] = -1;
        f[1] = 0x5A;
        // Total length, big-endian: an empty payload gives 18, and the 42-byte versions payload
        // gives 60.
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        f[11] = 'S';
        f[12] = 'S';
        // The inner length counts the payload plus 6 (the 'S' 'S' marker, the length and the
        // command), so a 42-byte payload writes 48.
        f[13] = (byte) ((payload.length + 6) >> 8);
        f[14] = (byte) (payload.length + 6);
        f[15] = (byte) (command >> 8);
        f[16] = (byte) command;
        System.arraycopy(payload, 0, f, 17, payload.length);
        // The checksum is the negated sum of bytes 9 up to it, so sum(f, 9, f.length) comes to 0,
        // the check the reverb test applies to the app's frame.
        f[f.length - 1] = (byte) -sum(f, 9, f.length - 1);
        return f;
    }

    /** CUR_VERSION: model AudioWow (0x41), then the firmware version in the app-version item. */
    static byte[] versions(String firmware) {
        String[] v = firmware.split("\\.");
        // Packs major << 12 | minor << 8 | patch: "0.4.32" gives 0x420 = 1056 and "0.4.31" gives
        // 0x41F. Each part must fit its field, minor under 16 and patch under 256.
        int word = Integer.parseInt(v[0]) << 12 | Integer.parseInt(v[1]) << 8 | Integer.parseInt(v[2]);
        byte[] p = new byte[42];
        int[] values = {0x41, word, word, 0x1000, 0x0100, 0x0100, 0x1000};
        // Seven 6-byte items: byte 1 is 6, byte 3 is the item's index, and bytes 4 and 5 hold the
        // value big-endian; items 1 and 2 both carry the firmware word.
        for (int i = 0; i < 7; i++) {
            p[i * 6 + 1] = 6;
            p[i * 6 + 3] = (byte) i;
            p[i * 6 + 4] = (byte) (values[i] >> 8);
            p[i * 6 + 5] = (byte) values[i];
        }
        return packet(0x06, p);
    }

    /** AUDIO_STREAM_VER: the device timestamp (ms) then codec frames. */
    static byte[] audioPacket(int timestamp, byte[] frames) {
        byte[] p = new byte[4 + frames.length];
        // The timestamp as four big-endian bytes: 1234 becomes 00 00 04 D2.
        p[0] = (byte) (timestamp >> 24);
        p[1] = (byte) (timestamp >> 16);
        p[2] = (byte) (timestamp >> 8);
        p[3] = (byte) timestamp;
        System.arraycopy(frames, 0, p, 4, frames.length);
        return packet(0x0104, p);
    }

    static byte[] tone(double hz, int frames) {
        byte[] pcm = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            // Amplitude 12000 of the 32767 a short holds; at 1 kHz frame 11 is near a peak, about
            // 12000.
            short s = (short) (12000 * Math.sin(2 * Math.PI * hz * i / 44100));
            // The same sample goes to both channels, little-endian, low byte first.
            pcm[4 * i] = pcm[4 * i + 2] = (byte) s;
            pcm[4 * i + 1] = pcm[4 * i + 3] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** 44.1 kHz stereo PCM to raw SBC (joint stereo, 8 subbands, 16 blocks) by Debian's ffmpeg. */
    static byte[] sbc(byte[] pcm) throws Exception {
        // Temporary files for the raw input and the encoded output.
        File in = File.createTempFile("pcm", ".raw");
        File out = File.createTempFile("sbc", ".sbc");
        Files.write(in.toPath(), pcm);
        // Needs an ffmpeg executable on the PATH; its errors go to the test's own output through
        // inheritIO.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "s16le", "-ar", "44100", "-ac", "2",
                "-i", in.getPath(), "-c:a", "sbc", "-b:a", "128k", "-f", "sbc", out.getPath()).inheritIO().start();
        // A non-zero exit fails the test before the output is read.
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(out.toPath());
    }
}

package com.solvifen.standin;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.os.SystemClock;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/**
 * Stand-in for the "Swiss" Bluetooth wireless mic the SDK talks to over SPP (model code 0x41, which
 * the SDK names "AudioWow"), one or two of them. It is reached as the app reaches a real one: a
 * bonded BluetoothDevice on Robolectric's adapter, an RFCOMM socket to the SPP UUID
 * ({@link ShadowMicBluetoothDevice}, {@link ShadowMicBluetoothSocket}, {@link ShadowMicBluetoothAdapter}).
 * Written from what the SDK sends and reads, with its own byte code:
 * <ul>
 * <li>frames from the app: FF 5A 00 len 40 seq session 02 sum | 00 00 'S' 'S' 00 payloadLen 00 cmd |
 * payload | sum over the sub-header and payload (payloadLen = payload + 6); a 9-byte header alone
 * when byte 7 is 0. Settings carry 00 06 sub(2) value(2), time sync 00 06 time(4), firmware
 * begin/end 00 06 target 00 value(4), firmware data the raw chunk.</li>
 * <li>frames to the app: FF 5A length(2) 40 session seq 02 sum | 00 00 'S' 'S' payloadLen(2)
 * cmd(2) | payload | sum, read by BluetoothSppClient and the PacketParser handlers.</li>
 * </ul>
 * On connect it reports its versions (60-byte CUR_VERSION) and battery (STATUS_INFO); it answers
 * time sync (NTP_SYNC → NTP_DELAY_REQ), keeps every command it was sent and each setting's last
 * value, takes a firmware upload (reporting the bytes taken, then the result), presses buttons and
 * reports battery when told, and between AUDIO_BEGIN and AUDIO_END streams AUDIO_STREAM_VER
 * packets (device timestamp, then one 20 ms Opus packet, 48 kHz stereo, constant 320 bytes; or, when
 * AUDIO_BEGIN asks for SBC as the app does for firmware before 0.4.9, four SBC frames of 44.1 kHz
 * stereo with the bitpool it asks for) of the sound it is given.
 */
public class StandInMic {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final String DEFAULT_NAME = "AudioWow";
    public static final String DEFAULT_ADDRESS = "00:11:22:33:44:01";

    /** Protocol command codes. */
    public static final int DFU_BEGIN = 0x00, DFU_DATA = 0x01, DFU_END = 0x02, AUDIO_BEGIN = 0x03,
            AUDIO_END = 0x05, CUR_VERSION = 0x06, BUTTON = 0x08, STATUS_INFO = 0x09, MIC_PARAM = 0x0C,
            SPK_PARAM = 0x0D, MONITOR = 0x0E, AGC_PARAM = 0x0F, ANS_PARAM = 0x10, EFFECT_PARAM = 0x11,
            EXTEND_PARAM = 0x12, NTP_SYNC = 0x14, NTP_DELAY_REQ = 0x15, NTP_DELAY_RESP = 0x16,
            NTP_DELAY_RESP_FINAL = 0x17, SN_AUTH_RESPONSE = 0x21,
            SN_AUTH_REPORT = 0x22, AUDIO_STREAM_VER = 0x0104;
    /** Code under which a bare 9-byte header from the app is kept. */
    public static final int HEADER_ONLY = -1;
    /** Button event codes for {@link #pressButton(int)}. */
    public static final int RECORD_BUTTON = 0x01, JACK_3PIN_INSERT = 0x07, JACK_UNPLUGGED = 0x0A,
            BUTTON_PRESSED = 0x0D, BUTTON_RELEASE = 0x0E, MFB_SINGLE_PRESS = 0x0F, MFB_DOUBLE_PRESS = 0x10;
    /** Status item code of the battery level. */
    public static final int BAT_LEVEL = 0x02;
    /** AUDIO_BEGIN's codec that asks for SBC (its value is then the bitpool). */
    public static final int CODEC_SBC = 0x01;
    /** Firmware upload results reported to the app after DFU_END. */
    public static final int OTA_SUCCESS = -32, OTA_LENGTH_ERROR = -1, OTA_CHECKSUM_ERROR = -2;

    private static final Map<String, StandInMic> DEVICES = new ConcurrentHashMap<>();
    private static Object owner;

    /** One command as the device read it. sub/value are -1 where the command has none. */
    public static final class Command {
        public final int code;
        public final int sub;
        public final int value;
        public final byte[] payload;

        Command(int code, int sub, int value, byte[] payload) {
            this.code = code;
            this.sub = sub;
            this.value = value;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return String.format("Command{0x%02X sub=%d value=%d len=%d}", code, sub, value, payload.length);
        }
    }

    public final BluetoothDevice device;
    private final String address;
    private volatile boolean on;
    private volatile Link link;
    private volatile int productCode = 0x41;
    private volatile String firmware = "0.4.32";
    private volatile int battery = 80;
    private final List<Command> received = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> settings = new ConcurrentHashMap<>();
    private volatile int badFrames;
    /** Device clock in ms = SystemClock.elapsedRealtime() + clockOffset, set by time sync. */
    private volatile long clockOffset;
    private volatile StandInMicAudio.Source source = StandInMicAudio.silence();
    private volatile StandInMicAudio.Speaker speaker;
    /** The mic's sample clock (48 kHz): samples heard so far. */
    private volatile long micPos;
    private volatile int packetsSent;
    private ByteArrayOutputStream upload;
    private long uploadLength;
    private volatile byte[] uploaded;
    private volatile Integer uploadResult;

    private StandInMic(String name, String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
    }

    // ---- pairing and power -------------------------------------------------------------------

    /** Pairs the default device ("AudioWow"), switched on and connected to the phone. */
    public static StandInMic pair() {
        return pair(DEFAULT_NAME, DEFAULT_ADDRESS);
    }

    /**
     * Pairs a device with this Bluetooth name and address: bonded on the default adapter (Bluetooth
     * on), switched on and connected to the phone (headset profile connected), as when the user paired it before
     * starting the app. The SDK finds it at start; {@link #announce()} tells a running app.
     */
    public static StandInMic pair(String name, String address) {
        // Devices of an earlier test (another Application) are switched off and forgotten first.
        if (owner != RuntimeEnvironment.getApplication()) {
            resetAll();
            owner = RuntimeEnvironment.getApplication();
        }
        StandInMic d = new StandInMic(name, address);
        DEVICES.put(address, d);
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setState(BluetoothAdapter.STATE_ON);
        Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        bonded.add(d.device);
        adapter.setBondedDevices(bonded);
        d.setOn(true);
        return d;
    }

    static StandInMic find(String address) {
        return DEVICES.get(address);
    }

    static boolean anyOn() {
        for (StandInMic d : DEVICES.values()) {
            if (d.on) return true;
        }
        return false;
    }

    /** Switches every device off and forgets them (called between tests). */
    public static void resetAll() {
        for (StandInMic d : DEVICES.values()) {
            d.on = false;
            Link l = d.link;
            if (l != null) l.tearDown();
        }
        DEVICES.clear();
    }

    private void setOn(boolean on) {
        this.on = on;
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setConnected(on);
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        int state = anyOn() ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        adapter.setProfileConnectionState(BluetoothProfile.HEADSET, state);
        adapter.setProfileConnectionState(BluetoothProfile.A2DP, state);
    }

    /** Switches on (if off) and sends the A2DP "connected" broadcast, as a mic joining a running app. */
    public void announce() {
        setOn(true);
        broadcast(BluetoothProfile.STATE_CONNECTED);
    }

    /** Switches off: the SPP link goes dead and the A2DP "disconnected" broadcast is sent. */
    public void switchOff() {
        setOn(false);
        Link l = link;
        if (l != null) l.drop();
        broadcast(BluetoothProfile.STATE_DISCONNECTED);
    }

    private void broadcast(int state) {
        Intent intent = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** True while the app holds an open SPP socket to this device. */
    public boolean isLinked() {
        Link l = link;
        return l != null && l.open && !l.closed;
    }

    // ---- what the device is ------------------------------------------------------------------

    /** Firmware (app) version it reports, "major.minor.patch" (default 0.4.32). */
    public StandInMic firmware(String version) {
        firmware = version;
        return this;
    }

    /** Model code it reports (default 0x41, "AudioWow"). */
    public StandInMic product(int code) {
        productCode = code;
        return this;
    }

    /** Sets the battery level and, while linked, reports it (STATUS_INFO, BAT_LEVEL). */
    public void setBattery(int percent) {
        battery = percent;
        send(STATUS_INFO, item(BAT_LEVEL, percent));
    }

    /** Sends a button event (see the button constants). */
    public void pressButton(int eventCode) {
        send(BUTTON, item(eventCode, 0));
    }

    // ---- sound -------------------------------------------------------------------------------

    /** Streams a sine of this frequency on both channels while the app has audio on. */
    public void streamTone(double hz) {
        source = StandInMicAudio.tone(hz);
    }

    /** Streams a 16-bit PCM WAV file once (then silence) while the app has audio on. */
    public void streamWav(File wav) throws IOException {
        source = StandInMicAudio.wav(wav);
    }

    /** Streams silence. */
    public void streamSilence() {
        source = StandInMicAudio.silence();
    }

    /**
     * Picks up what the app plays on any AudioTrack and returns it in its stream delayedMs later
     * (mixed with the sound set above), as a mic hearing the phone's speaker.
     */
    public void loopback(int delayedMs) {
        speaker = StandInMicAudio.listen(delayedMs);
    }

    /** An AudioTrack was made (ShadowStandInAudioTrack). */
    static void trackMade(Object track) {
        for (StandInMic d : DEVICES.values()) {
            StandInMicAudio.Speaker s = d.speaker;
            if (s != null) s.trackMade(track);
        }
    }

    /** The app wrote 16-bit PCM as short[] to an AudioTrack (ShadowStandInAudioTrack). */
    static void played(Object track, short[] pcm, int channels, int rate) {
        for (StandInMic d : DEVICES.values()) {
            StandInMicAudio.Speaker s = d.speaker;
            if (s != null) s.play(track, pcm, channels, rate);
        }
    }

    /** AUDIO_STREAM_VER packets sent so far. */
    public int packetsSent() {
        return packetsSent;
    }

    // ---- what it was sent --------------------------------------------------------------------

    /** Every command received, in order. */
    public List<Command> received() {
        return new ArrayList<>(received);
    }

    /** Commands received with this code. */
    public List<Command> received(int code) {
        List<Command> out = new ArrayList<>();
        for (Command c : received) {
            if (c.code == code) out.add(c);
        }
        return out;
    }

    /** Last value set for (command, sub-command), or null if never set. */
    public Integer setting(int code, int sub) {
        return settings.get(code << 16 | (sub & 0xFFFF));
    }

    /** Frames dropped for a bad marker or checksum. */
    public int badFrames() {
        return badFrames;
    }

    /** Firmware bytes of the last finished upload (null before one ends). */
    public byte[] uploaded() {
        return uploaded;
    }

    /** Result code of the last finished upload (OTA_SUCCESS, ...), null before one ends. */
    public Integer uploadResult() {
        return uploadResult;
    }

    /**
     * Waits until the condition holds, running the main looper (and its clock) meanwhile so the
     * app's handlers and delayed posts go on. Returns whether it held before timeoutMs (real time).
     */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        boolean main = Looper.myLooper() == Looper.getMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            if (main) {
                ShadowLooper shadow = Shadow.extract(Looper.getMainLooper());
                shadow.idleFor(Duration.ofMillis(10));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    // ---- the link ----------------------------------------------------------------------------

    BluetoothSocket newSocket(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowMicBluetoothSocket shadow = Shadow.extract(socket);
        shadow.attach(new Link(uuid, socket));
        return socket;
    }

    private void send(int code, byte[] payload) {
        Link l = link;
        if (l != null && l.open && !l.closed) l.push(frame(code, payload));
    }

    private long deviceMillis() {
        return SystemClock.elapsedRealtime() + clockOffset;
    }

    /** One RFCOMM connection: bytes to the app, bytes from the app, and the audio stream. */
    final class Link {
        final UUID uuid;
        private final BluetoothSocket socket;
        final DeviceStream fromDevice = new DeviceStream(heard -> {
            StandInMicAudio.Speaker s = speaker;
            if (s != null) s.read(heard);
        });
        final OutputStream toDevice = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                receive(b, off, len);
            }
        };
        volatile boolean open;
        volatile boolean closed;
        private byte[] pending = new byte[0];
        private int seq;
        private Thread streamer;

        Link(UUID uuid, BluetoothSocket socket) {
            this.uuid = uuid;
            this.socket = socket;
        }

        void open() throws IOException {
            if (!on || closed) throw new IOException("read failed, socket might closed or timeout");
            if (!SPP_UUID.equals(uuid)) throw new IOException("Service discovery failed");
            Link old = link;
            if (old != null && old != this) old.close();
            link = this;
            open = true;
            push(frame(CUR_VERSION, versions()));
            push(frame(STATUS_INFO, item(BAT_LEVEL, battery)));
        }

        void close() {
            closed = true;
            stopStream();
            fromDevice.end();
        }

        /** The phone's side goes too (between tests), so the app's loops over the socket end. */
        void tearDown() {
            try {
                socket.close();
            } catch (IOException e) {
                close();
            }
        }

        /** The device went away: nothing more arrives, writes fail. */
        void drop() {
            close();
        }

        void push(byte[] frame) {
            push(frame, -1);
        }

        /** heardTo: for an audio packet, the mic sample its sound ends at. */
        synchronized void push(byte[] frame, long heardTo) {
            frame[6] = (byte) seq++;
            frame[8] = sum(frame, 0, 8);
            fromDevice.push(frame, heardTo);
        }

        private synchronized void receive(byte[] b, int off, int len) throws IOException {
            if (closed || !on) throw new IOException("Broken pipe");
            byte[] buf = Arrays.copyOf(pending, pending.length + len);
            System.arraycopy(b, off, buf, pending.length, len);
            int i = 0;
            while (buf.length - i >= 9) {
                if ((buf[i] & 0xFF) != 0xFF || (buf[i + 1] & 0xFF) != 0x5A) {
                    i++;
                    continue;
                }
                if (buf[i + 7] == 0) {
                    if (sum(buf, i, i + 9) != 0) badFrames++;
                    else handle(HEADER_ONLY, Arrays.copyOfRange(buf, i, i + 9));
                    i += 9;
                    continue;
                }
                if (buf.length - i < 17) break;
                int total = (buf[i + 14] & 0xFF) + 12;
                if (buf.length - i < total) break;
                if (sum(buf, i, i + 9) != 0 || sum(buf, i + 9, i + total) != 0
                        || buf[i + 11] != 'S' || buf[i + 12] != 'S') {
                    badFrames++;
                } else {
                    int code = (buf[i + 15] & 0xFF) << 8 | (buf[i + 16] & 0xFF);
                    handle(code, Arrays.copyOfRange(buf, i + 17, i + total - 1));
                }
                i += total;
            }
            pending = Arrays.copyOfRange(buf, i, buf.length);
        }

        private void startStream(int sbcBitpool) {
            if (streamer != null) return;
            streamer = new Thread(() -> stream(sbcBitpool), "standin-audio-" + address);
            streamer.setDaemon(true);
            streamer.start();
        }

        private void stopStream() {
            Thread t = streamer;
            streamer = null;
            if (t != null) t.interrupt();
        }

        /**
         * Packets in real time: device timestamp (ms, big-endian), then the Opus packet (20 ms) or,
         * with a bitpool, four SBC frames (512 samples at 44.1 kHz).
         */
        private void stream(int sbcBitpool) {
            StandInMicAudio.Encoder opus = sbcBitpool > 0 ? null : new StandInMicAudio.Encoder();
            StandInMicAudio.Sbc sbc = sbcBitpool > 0 ? new StandInMicAudio.Sbc(sbcBitpool, StandInMic.this::hear) : null;
            int rate = sbc != null ? StandInMicAudio.Sbc.RATE : StandInMicAudio.RATE;
            int samples = sbc != null ? StandInMicAudio.Sbc.SAMPLES : StandInMicAudio.FRAME;
            long startTs = deviceMillis();
            long start = System.nanoTime();
            long from = micPos;
            for (long k = 0; streamer == Thread.currentThread() && !closed; k++) {
                byte[] coded = sbc != null ? sbc.next() : opus.encode(hear());
                byte[] payload = new byte[4 + coded.length];
                putInt(payload, 0, (int) (startTs + k * samples * 1000 / rate));
                System.arraycopy(coded, 0, payload, 4, coded.length);
                push(frame(AUDIO_STREAM_VER, payload), from + (k + 1) * samples * StandInMicAudio.RATE / rate);
                packetsSent++;
                long wait = start + (k + 1) * samples * 1_000_000_000L / rate - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /** The next 20 ms the mic hears (48 kHz stereo): its sound and, with a loopback, the phone's. */
    private short[] hear() {
        short[] pcm = new short[StandInMicAudio.FRAME * 2];
        source.read(pcm);
        StandInMicAudio.Speaker s = speaker;
        if (s != null) s.mixInto(pcm, micPos);
        micPos += StandInMicAudio.FRAME;
        return pcm;
    }

    // ---- answers -----------------------------------------------------------------------------

    private void handle(int code, byte[] p) {
        int sub = -1;
        int value = -1;
        switch (code) {
            case HEADER_ONLY:
            case DFU_DATA:
                value = p.length;
                break;
            case DFU_BEGIN:
            case DFU_END:
                if (p.length >= 8) {
                    sub = p[2] & 0xFF;
                    value = getInt(p, 4);
                }
                break;
            case NTP_SYNC:
            case NTP_DELAY_RESP:
            case NTP_DELAY_RESP_FINAL:
                if (p.length >= 6) value = getInt(p, 2);
                break;
            case SN_AUTH_RESPONSE:
                break;
            default:
                if (p.length >= 6) {
                    sub = (p[2] & 0xFF) << 8 | (p[3] & 0xFF);
                    value = (p[4] & 0xFF) << 8 | (p[5] & 0xFF);
                    settings.put(code << 16 | sub, value);
                }
        }
        received.add(new Command(code, sub, value, p));
        Link l = link;
        switch (code) {
            case NTP_SYNC:
                clockOffset = (value & 0xFFFFFFFFL) - SystemClock.elapsedRealtime();
                send(NTP_DELAY_REQ, int6((int) deviceMillis()));
                break;
            case AUDIO_BEGIN:
                if (l != null) l.startStream(sub == CODEC_SBC ? value : 0);
                break;
            case AUDIO_END:
                if (l != null) l.stopStream();
                break;
            case SN_AUTH_RESPONSE:
                send(SN_AUTH_REPORT, serialNumber());
                break;
            case DFU_BEGIN:
                // Chunks may come before it: the app queues DFU_BEGIN but writes chunks at once, and
                // under Robolectric the uploader's SystemClock.sleep does not wait for the queue.
                if (upload == null || uploadLength >= 0) upload = new ByteArrayOutputStream();
                uploadLength = value & 0xFFFFFFFFL;
                break;
            case DFU_DATA:
                if (upload == null) {
                    upload = new ByteArrayOutputStream();
                    uploadLength = -1;
                }
                upload.write(p, 0, p.length);
                send(DFU_DATA, int6(upload.size()));
                break;
            case DFU_END:
                // Only an upload of known length ends here (the app also sends DFU_END first).
                if (upload != null && uploadLength >= 0) {
                    byte[] bytes = upload.toByteArray();
                    int sum = 0;
                    for (byte b : bytes) sum += b & 0xFF;
                    int result = bytes.length != uploadLength ? OTA_LENGTH_ERROR
                            : sum != value ? OTA_CHECKSUM_ERROR : OTA_SUCCESS;
                    upload = null;
                    uploaded = bytes;
                    uploadResult = result;
                    // Firmware before 0.4.32 reports no result; the app decides by the bytes taken.
                    if (compareVersion(firmware, "0.4.32") >= 0) send(DFU_DATA, int6(result));
                }
                break;
        }
    }

    /** CUR_VERSION payload: seven 6-byte items (00 06 id value): model, then six versions. */
    private byte[] versions() {
        int v = packVersion(firmware);
        int[] values = {productCode, v, v, packVersion("1.0.0"), packVersion("0.1.0"),
                packVersion("0.1.0"), packVersion("1.0.0")};
        byte[] p = new byte[values.length * 6];
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(item(i, values[i]), 0, p, i * 6, 6);
        }
        return p;
    }

    /** SN_AUTH_REPORT payload: 00 1C 00 00, 16-byte serial number, 8-byte machine code. */
    private byte[] serialNumber() {
        byte[] p = new byte[28];
        p[1] = 28;
        byte[] mac = address.replace(":", "").getBytes();
        for (int i = 0; i < 16; i++) p[4 + i] = (byte) (0x30 + i);
        for (int i = 0; i < 8; i++) p[20 + i] = mac[i % mac.length];
        return p;
    }

    // ---- bytes -------------------------------------------------------------------------------

    private static byte[] frame(int code, byte[] payload) {
        int total = 17 + payload.length + 1;
        byte[] f = new byte[total];
        f[0] = (byte) 0xFF;
        f[1] = 0x5A;
        f[2] = (byte) (total >> 8);
        f[3] = (byte) total;
        f[4] = 0x40;
        f[5] = 0x01;
        f[7] = 0x02;
        f[11] = 'S';
        f[12] = 'S';
        int payloadLen = payload.length + 6;
        f[13] = (byte) (payloadLen >> 8);
        f[14] = (byte) payloadLen;
        f[15] = (byte) (code >> 8);
        f[16] = (byte) code;
        System.arraycopy(payload, 0, f, 17, payload.length);
        f[total - 1] = sum(f, 9, total - 1);
        return f;
    }

    /** 00 06 id(2) value(2), the device's item layout. */
    private static byte[] item(int id, int value) {
        return new byte[]{0, 6, (byte) (id >> 8), (byte) id, (byte) (value >> 8), (byte) value};
    }

    /** A 32-bit big-endian value in a 6-byte payload. */
    private static byte[] int6(int value) {
        byte[] p = new byte[6];
        putInt(p, 0, value);
        return p;
    }

    /** The byte that makes data[from..to) plus it add up to 0 mod 256 (0 when they already do). */
    private static byte sum(byte[] data, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += data[i];
        return (byte) -s;
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    private static int getInt(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    /** "a.b.c" as the 16-bit version word: a in the top 4 bits, b in the next 4, c in the low byte. */
    private static int packVersion(String v) {
        String[] p = v.split("\\.");
        return (Integer.parseInt(p[0]) & 0xF) << 12 | (Integer.parseInt(p[1]) & 0xF) << 8 | (Integer.parseInt(p[2]) & 0xFF);
    }

    private static int compareVersion(String a, String b) {
        int[] x = Arrays.stream(a.split("\\.")).mapToInt(Integer::parseInt).toArray();
        int[] y = Arrays.stream(b.split("\\.")).mapToInt(Integer::parseInt).toArray();
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? x[i] : 0) - (i < y.length ? y[i] : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /** Bytes the device sends, read by the app from any thread; ends when the link closes. */
    static final class DeviceStream extends InputStream {
        private final ArrayDeque<byte[]> frames = new ArrayDeque<>();
        private final ArrayDeque<Long> heardTo = new ArrayDeque<>();
        private final LongConsumer onRead;
        private int offset;
        private int size;
        private boolean ended;

        /** onRead hears the mic sample an audio packet's sound ends at once the app has read it. */
        DeviceStream(LongConsumer onRead) {
            this.onRead = onRead;
        }

        synchronized void push(byte[] frame, long heardTo) {
            if (ended) return;
            frames.add(frame);
            this.heardTo.add(heardTo);
            size += frame.length;
            notifyAll();
        }

        synchronized void end() {
            ended = true;
            notifyAll();
        }

        @Override
        public synchronized int available() {
            return size;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (size == 0 && !ended) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (size == 0) return -1;
            int n = 0;
            while (n < len && size > 0) {
                byte[] head = frames.peek();
                int k = Math.min(len - n, head.length - offset);
                System.arraycopy(head, offset, b, off + n, k);
                n += k;
                offset += k;
                size -= k;
                if (offset == head.length) {
                    frames.poll();
                    offset = 0;
                    long heard = heardTo.poll();
                    if (heard >= 0) onRead.accept(heard);
                }
            }
            return n;
        }
    }
}

package com.torbelio.voice.mobile.widget.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvifen.audiowow.R;
import com.solvifen.service.SWRecordService;
import com.solvifen.standin.StandInMic;
import com.solvifen.standin.UpdateServer;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.torbelio.voice.KsongApplication;
import com.torbelio.voice.mobile.common.AppConfig;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.torbelio.voice.mobile.ui.RecordTestApp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Behind the licence check: a connected device with older firmware is offered, sent and told the new one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecordTestApp.class)
public class FirmwareUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;
    private ServiceController<SWRecordService> service;

    @After
    public void tearDown() throws Exception {
        // service stays null if the test failed before the service was started.
        if (service != null) service.destroy();
        server.stop();
        StandInMic.resetAll();
        // The connector is kept in a static field, so it is reset through reflection; otherwise
        // the next test would get one still bound to the destroyed service and reset mic.
        Field instance = DeviceConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void anOlderDeviceIsOfferedTheFirmwareAndTakesItWithRisingProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        // Puts the record screen at the top of the only running task.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, RecordActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        server = new UpdateServer();
        File ota = tmp.newFile("mic-0.5.0.ota");
        // An OTA file: a 20-byte header whose last four bytes give the image length (low byte first), then the image.
        byte[] firmware = new byte[6000];
        // A fixed seed makes the 6000-byte image the same on every run.
        new Random(7).nextBytes(firmware);
        byte[] file = new byte[20 + firmware.length];
        // 6000 is 0x1770, so byte 16 gets 0x70 and byte 17 gets 0x17. Bytes 18 and 19 stay zero.
        file[16] = (byte) firmware.length;
        file[17] = (byte) (firmware.length >> 8);
        System.arraycopy(firmware, 0, file, 20, firmware.length);
        Files.write(ota.toPath(), file);
        server.setFirmware(new UpdateServer.Release("0.5.0", "Better sound", ota));
        // Points the app's firmware lookup at the local server and marks an update as available.
        AppConfig.FIRMWARE_URL = server.url("/firmware");
        KsongApplication.setAppUpdateAvailable(true);

        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // 0.4.32 is older than the served 0.5.0, which is what makes the device eligible for the
        // offer.
        StandInMic mic = StandInMic.pair().firmware("0.4.32");
        // The service is started after the activity, since startRecordService takes the start
        // request the app has already made.
        service = RecordTestApp.startRecordService();
        mic.announce();

        assertTrue(StandInMic.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.download_confirm) != null, 20000));
        Dialog offer = ShadowDialog.getLatestDialog();
        // The app's query to the server carried the firmware version the device reported.
        assertEquals("0.4.32", server.lastQuery.get("firmwareVersion"));
        assertEquals("(V0.5.0)", ((TextView) offer.findViewById(R.id.tv_new_version)).getText().toString());
        offer.findViewById(R.id.download_confirm).performClick();

        // The main looper runs one message at a time (the clock moves only when none is due), so
        // every progress step the device's confirmations post is seen, however fast they come.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        List<Integer> progress = new ArrayList<>();
        // The deadline is wall-clock time, so it also bounds the real sleeps below to about 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            Dialog d = ShadowDialog.getLatestDialog();
            ProgressBar bar = d.findViewById(R.id.progress_bar);
            // A value is added only when it differs from the last one noted, so a stretch where
            // progress holds still counts once.
            if (bar != null && (progress.isEmpty() || progress.get(progress.size() - 1) != bar.getProgress())) {
                progress.add(bar.getProgress());
            }
            TextView title = d.findViewById(R.id.progress_title);
            // The loop ends only when both have happened: the device reports a result and the
            // dialog title reads success.
            if (mic.uploadResult() != null && title != null
                    && activity.getString(R.string.dialog_firmware_update_success_title).contentEquals(title.getText())) {
                break;
            }
            assertTrue("no success dialog, device result " + mic.uploadResult() + ", progress " + progress,
                    System.currentTimeMillis() < end);
            // When no task is due, the virtual clock moves 10 ms and the thread also sleeps 10 ms
            // of real time, which gives the mic's own threads time to reply.
            if (main.isIdle()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                Thread.sleep(10);
            } else {
                main.runOneTask();
            }
        }
        assertEquals(StandInMic.OTA_SUCCESS, (int) mic.uploadResult());
        assertArrayEquals(firmware, mic.uploaded());
        // At least three distinct values are required, so a jump straight from start to end fails.
        assertTrue(progress.toString(), progress.size() >= 3);
        // The loop stops one short of the end, so every value must be at least the one before it
        // except the last, which is not checked.
        for (int i = 1; i < progress.size() - 1; i++) assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        // The success goes to analytics.
        assertTrue(ShadowLog.getLogsForTag("Umeng").stream().anyMatch(l -> l.msg.equals("event event_ota_upgrade_success")));
    }
}

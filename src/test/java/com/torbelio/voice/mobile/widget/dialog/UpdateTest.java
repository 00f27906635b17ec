/*
 * Tests the app-update flow against a local UpdateServer that publishes release 9.9.9. setUp
 * points ApiConfig.UPDATE_URL at that server, clears the static flags the app shares between runs
 * and makes the record screen the top task. The test opens RecordActivity, confirms the offer
 * dialog and expects an install intent. It then serves a sign that does not match and expects no
 * install, with the dialog still able to open. awaitOffer returns each newly shown offer and
 * clears Robolectric's dialog record, so a later wait cannot see the same dialog again.
 */
package com.torbelio.voice.mobile.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.solvifen.audiowow.R;
import com.solvifen.service.SWRecordService;
import com.solvifen.standin.StandInMic;
import com.solvifen.standin.UpdateServer;
import com.torbelio.voice.KsongApplication;
import com.torbelio.voice.mobile.config.ApiConfig;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.torbelio.voice.mobile.ui.RecordTestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** The app update offered at the record screen's start, downloaded, checked and installed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecordTestApp.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        server = new UpdateServer();
        File apk = tmp.newFile("audiowow-9.9.9.apk");
        // The release file is 300 KiB of zero bytes; only the intent that follows the download is
        // checked, not what the package holds.
        Files.write(apk.toPath(), new byte[300 * 1024]);
        server.setApp(new UpdateServer.Release("9.9.9", "Fixes", apk));
        // UPDATE_URL and the flags below are static, so each setUp sets them again before any
        // activity starts.
        ApiConfig.UPDATE_URL = server.url("/app");
        KsongApplication.setAppUpdateAvailable(false);
        SWRecordService.isCalling = false;
        // The phone reports the record screen as the top task, as Android does for the app's own tasks.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, RecordActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }

    @After
    public void tearDown() {
        // StandInMic keeps static state, so resetAll runs after every test to stop it leaking into
        // the next one.
        server.stop();
        StandInMic.resetAll();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedCheckedAndInstalledAndAWrongSignRefused() {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        Dialog dialog = awaitOffer();
        // The app sends its own version as the version query parameter, and the server offers
        // 9.9.9 as the newer one.
        assertEquals("1.3.1", server.lastQuery.get("version"));
        assertEquals("(V9.9.9)", ((TextView) dialog.findViewById(R.id.tv_new_version)).getText().toString());

        dialog.findViewById(R.id.download_confirm).performClick();
        // The download runs off the main thread, so this polls for up to 10 s until an activity
        // start is recorded.
        assertTrue(StandInMic.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package URI is served through the app's FileProvider authority rather than as a
        // plain file path.
        assertEquals("com.solvifen.audiowow.fileprovider", install.getData().getAuthority());
        assertFalse(SWRecordService.isCalling);

        // The next start is offered a download whose sign doesn't match: nothing is installed, and
        // the offer can open again.
        server.signOverride = "0123456789abcdef0123456789abcdef";
        KsongApplication.setAppUpdateAvailable(false);
        RecordActivity second = Robolectric.buildActivity(RecordActivity.class).setup().get();
        Dialog again = awaitOffer();
        again.findViewById(R.id.download_confirm).performClick();
        assertTrue(StandInMic.await(() -> !SWRecordService.isCalling, 10000));
        // The condition never holds, so this call only waits about half a second, long enough for
        // a late install start to appear before the null check.
        StandInMic.await(() -> false, 500);
        assertNull(shadowOf(second).peekNextStartedActivity());
        // A new dialog built with checkUpdate(true) still shows, so the refused download did not
        // block later offers.
        assertTrue(new UpdateDialog(second).setUpdateType(UpdateDialog.TYPE_APK).checkUpdate(true).isShowing());
    }

    private Dialog awaitOffer() {
        assertTrue(StandInMic.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.download_confirm) != null, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without this reset, getLatestDialog would keep returning this dialog and the second
        // awaitOffer would pass at once on the old one.
        ShadowDialog.reset();
        return dialog;
    }
}

/*
 * Runs an auto-test from start to finish: it grants permissions, installs StandInMediaProbe and
 * StandInPhoneMic, starts the record service and connects a streaming StandInMic. It then sets 2
 * cycles of 5 s through the settings screen and ActTestSetActivity and presses record on
 * RecordActivity. It waits for IdleTimer to start and then stop, and polls FileRecordManager until
 * two new rows appear. A second test checks that an empty field keeps the screen open and leaves
 * the static testFrequency as it was.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.audiowow.R;
import com.solvifen.service.SWRecordService;
import com.solvifen.standin.StandInMediaProbe;
import com.solvifen.standin.StandInMic;
import com.solvifen.standin.StandInPhoneMic;
import com.torbelio.library.utils.IdleTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/**
 * The auto-test set on its screen (reached from the settings screen) records in cycles
 * (ActTestSetActivity, IdleTimer) with the stand-in mic streaming.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecordTestApp.class)
public class AutoTestCyclesTest {

    @Test
    public void anAutoTestOfTwoShortCyclesMakesTwoRecordings() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        StandInMediaProbe.install();
        StandInPhoneMic.install();
        ServiceController<SWRecordService> service = RecordTestApp.startRecordService();
        StandInMic mic = RecordTestApp.connectMicStreamingTone();
        // The record manager is a singleton whose database may already hold rows, so the later
        // checks count only rows added beyond this baseline.
        int before = FileRecordManager.getInstance().getAllFiles().size();
        try {
            // the auto-test settings, reached from the settings screen: on, 2 cycles of 5 s (the
            // record button counts 3-2-1 before it records)
            ActSetting setting = Robolectric.buildActivity(ActSetting.class).setup().get();
            setting.findViewById(R.id.setting_auto_test).performClick();
            Intent open = shadowOf(setting).getNextStartedActivity();
            ActTestSetActivity test = Robolectric.buildActivity(ActTestSetActivity.class, open).setup().get();
            // This click switches auto-test on; the two fields are filled only after that.
            test.findViewById(R.id.btn_auto_test).performClick();
            ((EditText) test.findViewById(R.id.test_frequency)).setText("2");
            ((EditText) test.findViewById(R.id.test_record_time)).setText("5");
            test.findViewById(R.id.btn_save).performClick();
            // The screen finishing after save shows the values were accepted.
            assertTrue(test.isFinishing());

            RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
            record.findViewById(R.id.ll_control_record).performClick();
            // Waiting for the timer to start first means the next wait cannot pass just because
            // the timer never ran.
            assertTrue(StandInMic.await(() -> IdleTimer.getInstance().isRunning(), 2000));
            // Two 5 s cycles plus the 3-2-1 countdown fit well inside this 60 s bound.
            assertTrue(StandInMic.await(() -> !IdleTimer.getInstance().isRunning(), 60000));
            // Once the cycles are over, the record button must be usable again.
            assertTrue(record.findViewById(R.id.ll_control_record).isEnabled());
            // the last recording is saved by the service's thread after the stop
            assertTrue(StandInMic.await(() -> FileRecordManager.getInstance().getAllFiles().size() >= before + 2, 20000));
            List<FileBean> rows = FileRecordManager.getInstance().getAllFiles();
            // The await above allows more than two new rows, so this exact count catches a third
            // recording.
            assertEquals(before + 2, rows.size());
            // Checks the first two rows of the list; each must have a non-empty file and last at
            // least 1000 ms, and a failure message shows the real duration.
            for (FileBean row : rows.subList(0, 2)) {
                assertTrue(new File(row.getFilePath()).length() > 0);
                assertTrue("" + row.getDuration(), row.getDuration() >= 1000);
            }
        } finally {
            // autoTestEnabled is static, so it is switched off here even on failure, or later
            // tests would record in cycles.
            ActTestSetActivity.autoTestEnabled = false;
            service.destroy();
            StandInMic.resetAll();
        }
    }

    @Test
    public void anEmptyFieldIsNotSavedAndTheScreenStaysOpen() {
        // Keeps the static value so the check after the click can prove nothing was stored.
        int frequency = ActTestSetActivity.testFrequency;
        ActTestSetActivity test = Robolectric.buildActivity(ActTestSetActivity.class).setup().get();
        ((EditText) test.findViewById(R.id.test_frequency)).setText("3");
        ((EditText) test.findViewById(R.id.test_record_time)).setText("");
        test.findViewById(R.id.btn_save).performClick();
        assertFalse(test.isFinishing());
        // Unchanged even though the other field held "3": the blank field stops the whole save.
        assertEquals(frequency, ActTestSetActivity.testFrequency);
    }
}

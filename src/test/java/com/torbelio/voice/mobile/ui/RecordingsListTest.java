/*
 * Tests the recordings list activity against the file database. setUp empties that database, then
 * writes three real audio files and saves a row for each, with fixed creation times. Each test
 * builds the activity and waits for the rows to appear. It then drives row taps, swipes, the
 * edit-mode selection and the delete confirmation, and checks three things: the names on screen,
 * the rows left in the database and which files still exist on disk. The list fills and empties
 * only after some delay, so every check polls through StandInMic.await with a timeout. The last
 * test also runs the video player on the intent the list started and hands the player's result
 * back to the list.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.alaya.storage.PathConstants;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.audiowow.R;
import com.solvifen.standin.StandInMediaProbe;
import com.solvifen.standin.StandInMediaStore;
import com.solvifen.standin.StandInMic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The recordings list (ActWorks) over the database, its deletes, and the video
 * player's result coming back to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecordTestApp.class)
public class RecordingsListTest {
    /**
     * Made fresh by setUp before every test; the tests read their file paths after a delete to see
     * which files were removed.
     */
    private FileBean aac, wav, call;

    @Before
    public void setUp() throws Exception {
        StandInMediaProbe.install();
        StandInMediaStore.install();
        // the database outlives a test (a static of the app), so earlier tests' rows go first
        for (FileBean old : FileRecordManager.getInstance().getAllFiles()) {
            FileRecordManager.getInstance().deleteFile(old.getId());
        }
        // an AAC and a WAV recorded normally, and an (older) AAC recorded during a call
        aac = recording("20240101_120000.aac", VideoConfig.AudioType.TYPE_AAC, 0, 3000);
        wav = recording("20240101_110000.wav", VideoConfig.AudioType.TYPE_WAV, 0, 2000);
        call = recording("20240101_100000.aac", VideoConfig.AudioType.TYPE_AAC, 2, 1000);
    }

    @Test
    public void showsTheRowsSplitBetweenAllAndCallsAndSwipeDeletesTheShownCall() throws Exception {
        ActWorks works = Robolectric.buildActivity(ActWorks.class).setup().get();
        // Rows show without their extension, and the list fills only after it loads, so the test
        // polls for up to 15 s before reading names.
        assertTrue(StandInMic.await(() -> names(works).size() == 3, 15000));
        assertEquals(List.of("20240101_120000", "20240101_110000", "20240101_100000"), names(works));

        // After this toggle only the row saved with call state 2 stays on screen, so child 0 below
        // is the call recording.
        works.findViewById(R.id.title_right_tv).performClick();
        assertTrue(StandInMic.await(() -> names(works).size() == 1, 15000));
        assertEquals(List.of("20240101_100000"), names(works));

        // swipe the row open, tap its delete, confirm
        View row = list(works).getChildAt(0);
        swipeLeft(row);
        row.findViewById(R.id.list_item_delete).performClick();
        // Tapping delete on the opened row must not also open the recording, so no activity may
        // have been started.
        assertNull(shadowOf(works).getNextStartedActivity());
        assertEquals(View.VISIBLE, works.findViewById(R.id.delete_confirm).getVisibility());
        // Each delete confirm in these tests is clicked only after a real 850 ms pause.
        Thread.sleep(850);
        works.findViewById(R.id.delete_confirm).performClick();
        // Both the filtered list and the database must change: the shown row goes and the database
        // keeps the other 2 rows.
        assertTrue(StandInMic.await(() -> names(works).isEmpty()
                && FileRecordManager.getInstance().getAllFiles().size() == 2, 15000));
        // Deleting a row removes its file as well and leaves the other recordings' files in place.
        assertFalse(new File(call.getFilePath()).exists());
        assertTrue(new File(aac.getFilePath()).exists() && new File(wav.getFilePath()).exists());
    }

    @Test
    public void editModeDeletesTheSelectedRowsAndTheirFiles() throws Exception {
        ActWorks works = Robolectric.buildActivity(ActWorks.class).setup().get();
        assertTrue(StandInMic.await(() -> names(works).size() == 3, 15000));
        // top_R1_btn enters edit mode. The await whose condition is never true is just a 100 ms
        // pause that lets the rows rebind with their select buttons.
        works.findViewById(R.id.top_R1_btn).performClick();
        StandInMic.await(() -> false, 100);
        // In the newest-first order, children 0 and 2 are aac and call, so wav is the row that
        // should survive.
        list(works).getChildAt(0).findViewById(R.id.select_btn).performClick();
        list(works).getChildAt(2).findViewById(R.id.select_btn).performClick();
        TextView count = works.findViewById(R.id.delete_number);
        assertEquals(works.getString(R.string.delete_item, 2), count.getText().toString());
        // The counter doubles as the delete button; clicking it brings up the confirm.
        count.performClick();
        Thread.sleep(850);
        works.findViewById(R.id.delete_confirm).performClick();

        assertTrue(StandInMic.await(() -> names(works).size() == 1, 15000));
        assertEquals(List.of("20240101_110000"), names(works));
        assertEquals(1, FileRecordManager.getInstance().getAllFiles().size());
        assertFalse(new File(aac.getFilePath()).exists() || new File(call.getFilePath()).exists());
        assertTrue(new File(wav.getFilePath()).exists());
        // Once the delete is done, edit mode ends and the bottom bar is hidden.
        assertEquals(View.GONE, works.findViewById(R.id.act_work_bottom).getVisibility());
    }

    @Test
    public void aRowSelectedBeforeSelectAllAndThenUnselectedIsKept() throws Exception {
        ActWorks works = Robolectric.buildActivity(ActWorks.class).setup().get();
        assertTrue(StandInMic.await(() -> names(works).size() == 3, 15000));
        works.findViewById(R.id.top_R1_btn).performClick();
        StandInMic.await(() -> false, 100);
        list(works).getChildAt(0).findViewById(R.id.select_btn).performClick();
        // top_L2_btn selects every row, and the tap below clears row 0 again. The count is 2
        // because the earlier selection of row 0 does not survive that later tap.
        works.findViewById(R.id.top_L2_btn).performClick();
        StandInMic.await(() -> false, 100);
        list(works).getChildAt(0).findViewById(R.id.select_btn).performClick();
        TextView count = works.findViewById(R.id.delete_number);
        assertEquals(works.getString(R.string.delete_item, 2), count.getText().toString());
        count.performClick();
        Thread.sleep(850);
        works.findViewById(R.id.delete_confirm).performClick();

        assertTrue(StandInMic.await(() -> names(works).size() == 1, 15000));
        // Only aac, the row cleared after select-all, is left.
        assertEquals(List.of("20240101_120000"), names(works));
        assertTrue(new File(aac.getFilePath()).exists());
    }

    @Test
    public void theVideoPlayersRenameComesBackToTheList() throws Exception {
        // A one-second 160x120 test video. Its creation time of 4000 is the newest, so it becomes
        // child 0, above the three recordings.
        File mp4 = new File(PathConstants.VIDEO_DIR + "20240101_130000.mp4");
        PlayersTest.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1", "-pix_fmt", "yuv420p",
                mp4.getPath());
        FileBean video = FileRecordManager.getInstance().createFileBean(mp4.getPath(),
                VideoConfig.FrameRatio.FRAME_4_3, VideoConfig.AudioType.TYPE_AAC, 0);
        video.setVideo(true);
        video.setCreateTimeLong(4000);
        FileRecordManager.getInstance().saveFile(video);

        ActWorks works = Robolectric.buildActivity(ActWorks.class).setup().get();
        assertTrue(StandInMic.await(() -> names(works).size() == 4, 15000));
        // The row is opened with a down/up touch pair rather than performClick.
        tap(list(works).getChildAt(0));
        // The player was started for a result, which is what lets its rename reach the list.
        ShadowActivity.IntentForResult started = shadowOf(works).getNextStartedActivityForResult();
        assertEquals(ActVideoPlayer.class.getName(), started.intent.getComponent().getClassName());

        // The player is built from the exact intent the list started, so it opens the same video
        // row.
        ActivityController<ActVideoPlayer> controller = Robolectric.buildActivity(ActVideoPlayer.class, started.intent).setup();
        ActVideoPlayer player = controller.get();
        // fl_edit opens the rename dialog. The name typed there is confirmed, and fl_back then
        // finishes the player.
        player.findViewById(R.id.fl_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.progress_input)).setText("holiday");
        dialog.findViewById(R.id.progress_confirm).performClick();
        player.findViewById(R.id.fl_back).performClick();
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();

        // Robolectric does not hand a finished activity's result back to its caller by itself, so
        // the player's code and data are delivered to the list here.
        shadowOf(works).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(StandInMic.await(() -> names(works).contains("holiday"), 15000));
        // The rename changes both the row's name and the file on disk.
        assertTrue(new File(PathConstants.VIDEO_DIR + "holiday.mp4").exists());
        assertNotNull(shadowOf(player).getResultIntent().getStringExtra("key_obj"));
    }

    /**
     * Writes a real file in the audio folder. WAV files come from the test's own writer, 48 kHz
     * stereo; any other type becomes a 0.2 s stereo AAC sine in an ADTS stream. The function then
     * saves a database row with the given call state and creation time.
     */
    private static FileBean recording(String name, VideoConfig.AudioType type, int callState, long created) throws Exception {
        File file = new File(PathConstants.AUDIO_DIR + name);
        if (type == VideoConfig.AudioType.TYPE_WAV) {
            PlayersTest.wavFile(file.getPath(), 48000, 2, PlayersTest.tone(48000, 2, 4800));
        } else {
            PlayersTest.ffmpeg("-f", "lavfi", "-i", "sine=sample_rate=48000:duration=0.2", "-ac", "2", "-c:a", "aac",
                    "-f", "adts", file.getPath());
        }
        FileBean bean = FileRecordManager.getInstance().createFileBean(file.getPath(),
                VideoConfig.FrameRatio.FRAME_16_9, type, callState);
        // The creation time is fixed by the test so the list order does not depend on when the
        // files were written.
        bean.setCreateTimeLong(created);
        FileRecordManager.getInstance().saveFile(bean);
        return bean;
    }

    private static RecyclerView list(Activity works) {
        return works.findViewById(R.id.file_list);
    }

    /** The names on the rows shown. */
    public static List<String> names(Activity works) {
        // Reads only the children the RecyclerView has laid out, in screen order.
        List<String> names = new ArrayList<>();
        RecyclerView list = list(works);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.mine_file_name);
            // Children without a name view are skipped rather than failing.
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private static void tap(View row) {
        // Down and up at the same point (100, 20), 50 ms apart and with no movement, so the row
        // sees a tap rather than a drag.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 20, 0));
    }

    private static void swipeLeft(View row) {
        // Moves from x 300 to 100 in two 100 px steps over 150 ms, always at y 20, so the row
        // reads a leftward horizontal drag.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 20, 0));
    }
}

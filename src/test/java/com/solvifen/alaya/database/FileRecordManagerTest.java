/*
 * Checks the file record manager from creating rows to deleting them, using empty audio files
 * whose lengths are registered with ShadowMediaPlayer. Two rows are built and saved, then listed
 * in create-time order. One row is renamed, and its subtitle and video side files are renamed with
 * it. That row is then deleted, together with its files. Every step uses the same instance from
 * getInstance and the shared PathConstants.AUDIO_DIR, so each assertion depends on the steps
 * before it.
 */
package com.solvifen.alaya.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.storage.PathConstants;
import com.solvifen.alaya.video.format.VideoConfig;
import com.torbelio.record.RecordConfig;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileRecordManagerTest {

    /**
     * Creates an empty file in the audio directory and registers a MediaInfo for its path, so a
     * MediaPlayer opened on it reports durationMs with no preparation delay; the file itself holds
     * no audio.
     */
    private static File recording(String name, long durationMs) throws Exception {
        File file = new File(PathConstants.AUDIO_DIR + name);
        assertTrue(FileUtils.createFile(file));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
        return file;
    }

    @Test
    public void savesListsNewestFirstRenamesWithSideFilesAndDeletes() throws Exception {
        // Initialises RecordConfig with the Robolectric application before the manager is fetched.
        RecordConfig.init(RuntimeEnvironment.getApplication(), "app-id", "app-key");
        FileRecordManager manager = FileRecordManager.getInstance();

        // The last argument ends up as the row's call-record value: this row gets 0, and the newer
        // one gets 2, which the listing later reports.
        FileBean older = manager.createFileBean(recording("20240101100000.aac", 3000).getPath(),
                VideoConfig.FrameRatio.FRAME_16_9, VideoConfig.AudioType.TYPE_AAC, 0);
        FileBean newer = manager.createFileBean(recording("20240101110000.wav", 5000).getPath(),
                VideoConfig.FrameRatio.FRAME_4_3, VideoConfig.AudioType.TYPE_WAV, 2);
        // The 3000 comes from the MediaInfo registered by recording(), not from reading the empty
        // file.
        assertEquals(3000, older.getDuration());
        // Create times are set by hand so the order does not depend on the clock: 2000 beats 1000,
        // so the WAV row must list first.
        older.setCreateTimeLong(1000);
        newer.setCreateTimeLong(2000);
        // The expected id is evaluated before saveFile runs, so createFileBean has already given
        // the bean its id, and saveFile returns that same id.
        assertEquals((long) older.getId(), manager.saveFile(older));
        manager.saveFile(newer);

        List<FileBean> all = manager.getAllFiles();
        assertEquals(2, all.size());
        assertEquals(newer.getId(), all.get(0).getId());
        assertEquals(2, all.get(0).getCallRecords());

        // Empty side files are created at the paths the bean derives, so the rename has real files
        // to carry along.
        File srt = new File(newer.getSrtPath());
        File srt2 = new File(newer.getNumberedSrtPath());
        File burnt = new File(newer.getVideoOutputPath());
        for (File side : new File[]{srt, srt2, burnt}) assertTrue(FileUtils.createFile(side));
        // Kept because renameFile moves the audio file away from this path.
        String oldPath = newer.getFilePath();

        // With the name "interview.wav", the audio becomes AUDIO_DIR/interview.wav, the subtitles
        // become interview.srt and interview_1.srt, and the video output follows the renamed bean;
        // the row in the database takes the new name too.
        FileBean renamed = manager.renameFile(newer, "interview.wav");
        assertEquals(PathConstants.AUDIO_DIR + "interview.wav", renamed.getFilePath());
        assertEquals("interview.wav", manager.getFileById(newer.getId()).getName());
        assertFalse(new File(oldPath).exists());
        assertTrue(new File(renamed.getFilePath()).exists());
        assertTrue(new File(PathConstants.AUDIO_DIR + "interview.srt").exists());
        assertTrue(new File(PathConstants.AUDIO_DIR + "interview_1.srt").exists());
        assertTrue(new File(renamed.getVideoOutputPath()).exists());
        assertFalse(srt.exists() || srt2.exists() || burnt.exists());

        // Deleting by id removes the row, the audio file and its .srt; only the older row is left.
        manager.deleteFile(renamed.getId());
        assertNull(manager.getFileById(renamed.getId()));
        assertFalse(new File(renamed.getFilePath()).exists());
        assertFalse(new File(renamed.getSrtPath()).exists());
        assertEquals(1, manager.getAllFiles().size());
    }
}

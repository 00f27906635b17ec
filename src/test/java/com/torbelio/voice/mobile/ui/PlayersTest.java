/*
 * Tests ActAudioPlayer on files it did not record. The WAV files are built in code with a 44-byte
 * PCM header, and the AAC file is made by an external ffmpeg process. Each file is registered
 * through FileRecordManager.createFileBean and opened through the "key_obj" extra. A
 * ShadowAudioTrack listener, added in setUp and removed in tearDown, gathers every byte written to
 * a track into played and keeps the last AudioFormat, so the output can be compared with the
 * generated PCM. The rename test takes the dialog through a blank name, a duplicate name and a
 * valid name, then checks the files and the database row.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.storage.PathConstants;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.audiowow.R;
import com.solvifen.standin.StandInMediaProbe;
import com.solvifen.standin.StandInMic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The audio player (ActAudioPlayer) on WAV and AAC recordings, and its rename.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecordTestApp.class)
public class PlayersTest {
    /**
     * Every chunk any AudioTrack writes is appended here under the object's own lock; it is
     * cleared between the two files of one test.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * volatile, so the test thread sees the format set inside the listener even if audio is
     * written on another thread.
     */
    private volatile AudioFormat format;
    /**
     * Appends each written chunk and keeps the format of the latest write.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener trackListener = (track, data, fmt) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
        format = fmt;
    };

    @Before
    public void setUp() {
        StandInMediaProbe.install();
        // The listener is registered statically, so it is removed after each test so that
        // listeners don't pile up across tests.
        ShadowAudioTrack.addAudioDataListener(trackListener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(trackListener);
    }

    @Test
    public void playsAWavAndAnAacToTheEndWithProgress() throws Exception {
        // One second of mono sound: 44100 frames × 1 channel × 2 bytes = 88200 bytes.
        byte[] pcm = tone(44100, 1, 44100);
        File wav = wavFile(PathConstants.AUDIO_DIR + "20240101_100000.wav", 44100, 1, pcm);
        int maxProgress = playToTheEnd(record(wav, VideoConfig.AudioType.TYPE_WAV));
        assertTrue("progress " + maxProgress, maxProgress >= 400);
        // the track takes the file's own format, and the sound starts after the 44-byte header
        assertEquals(44100, format.getSampleRate());
        assertEquals(1, format.getChannelCount());
        byte[] out = played.toByteArray();
        // The first 1000 bytes played match the PCM exactly, which proves the header was skipped
        // rather than played.
        assertArrayEquals(Arrays.copyOf(pcm, 1000), Arrays.copyOf(out, 1000));
        // Up to 4096 bytes may be missing at the end; here at least 88200 − 4096 = 84104 bytes
        // must have been played.
        assertTrue("played " + out.length, out.length >= pcm.length - 4096);

        // Clears the WAV's output so the AAC checks count only their own bytes.
        played.reset();
        File aac = new File(PathConstants.AUDIO_DIR + "20240101_110000.aac");
        // Needs an ffmpeg executable on the path; it writes a 1 s, 440 Hz, 48 kHz stereo sine as
        // AAC in an ADTS stream.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000:duration=1", "-ac", "2",
                "-c:a", "aac", "-f", "adts", aac.getPath());
        maxProgress = playToTheEnd(record(aac, VideoConfig.AudioType.TYPE_AAC));
        assertTrue("progress " + maxProgress, maxProgress >= 400);
        assertEquals(48000, format.getSampleRate());
        assertEquals(2, format.getChannelCount());
        // At least 40 × 4096 = 163840 bytes must have reached the track.
        assertTrue("played " + played.size(), played.size() >= 40 * 4096);
    }

    @Test
    public void renameRefusesAnEmptyAndADuplicateNameAndRenamesTheSideFiles() throws Exception {
        // Half a second of stereo sound: 24000 frames × 2 channels × 2 bytes = 96000 bytes of PCM.
        File wav = wavFile(PathConstants.AUDIO_DIR + "20240102_100000.wav", 48000, 2, tone(48000, 2, 24000));
        FileBean bean = record(wav, VideoConfig.AudioType.TYPE_WAV);
        File srt = new File(bean.getSrtPath());
        File srt1 = new File(bean.getNumberedSrtPath());
        // Two empty subtitle files sit beside the recording, so the rename must move them too.
        assertTrue(FileUtils.createFile(srt) && FileUtils.createFile(srt1));
        // An existing taken.wav makes "taken" a duplicate name.
        assertTrue(FileUtils.createFile(new File(PathConstants.AUDIO_DIR + "taken.wav")));
        ActivityController<ActAudioPlayer> controller = Robolectric.buildActivity(ActAudioPlayer.class,
                new Intent().putExtra("key_obj", bean)).setup();
        ActAudioPlayer player = controller.get();

        player.findViewById(R.id.fl_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.progress_input);
        // The dialog opens with the file's name without its extension.
        assertEquals("20240102_100000", input.getText().toString());
        // A name of only a space counts as empty: the dialog stays open and the file keeps its
        // name.
        input.setText(" ");
        dialog.findViewById(R.id.progress_confirm).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(wav.exists());

        input.setText("taken");
        dialog.findViewById(R.id.progress_confirm).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(wav.exists());
        // A duplicate is refused with the duplicate_naming toast.
        assertEquals(player.getString(R.string.duplicate_naming), ShadowToast.getTextOfLatestToast());

        input.setText("interview");
        dialog.findViewById(R.id.progress_confirm).performClick();
        assertFalse(dialog.isShowing());
        // A valid name closes the dialog and moves the recording and both subtitle files, so none
        // of the old names remain.
        assertFalse(wav.exists() || srt.exists() || srt1.exists());
        for (String name : new String[]{"interview.wav", "interview.srt", "interview_1.srt"}) {
            assertTrue(name, new File(PathConstants.AUDIO_DIR + name).exists());
        }
        // The database row and the title on screen both follow the new name.
        assertEquals(PathConstants.AUDIO_DIR + "interview.wav",
                FileRecordManager.getInstance().getFileById(bean.getId()).getFilePath());
        assertEquals("interview", ((TextView) player.findViewById(R.id.tv_file_name)).getText().toString());
        controller.pause().stop().destroy();
    }

    /** Opens the player on the recording as the list does; returns the highest progress shown. */
    private int playToTheEnd(FileBean bean) {
        ActivityController<ActAudioPlayer> controller = Robolectric.buildActivity(ActAudioPlayer.class,
                new Intent().putExtra("key_obj", bean)).setup();
        ActAudioPlayer player = controller.get();
        SeekBar bar = player.findViewById(R.id.sb_play);
        // One-element arrays let the polling lambda keep state between its calls.
        int[] max = {0};
        boolean[] playing = {false};
        assertTrue(StandInMic.await(() -> {
            max[0] = Math.max(max[0], bar.getProgress());
            int icon = shadowOf(player.findViewById(R.id.play_pause_b).getBackground()).getCreatedFromResId();
            // Latches once the pause icon has been seen, which means playback started.
            playing[0] |= icon == R.mipmap.play_icon_pause;
            // The end is reached only when playback has run, the icon is back to play, and the bar
            // has moved above 0 and returned to 0; a player that never started fails the first and
            // third of these.
            return playing[0] && icon == R.mipmap.play_icon_play && max[0] > 0 && bar.getProgress() == 0;
        }, 20000));
        // the end gives back what playing took, as a pause does: the screen may sleep again
        assertTrue(StandInMic.await(() -> (player.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0, 2000));
        // Takes the activity through its whole lifecycle so each run releases its player before
        // the next file opens.
        controller.pause().stop().destroy();
        return max[0];
    }

    /** A recording in the database, as the recorder leaves it. */
    private static FileBean record(File file, VideoConfig.AudioType type) {
        // Registers the file with a 16:9 frame ratio and the given audio type; the returned bean
        // carries the row's id and paths.
        return FileRecordManager.getInstance().createFileBean(file.getPath(), VideoConfig.FrameRatio.FRAME_16_9, type, 0);
    }

    /** 16-bit PCM of a 440 Hz tone. */
    static byte[] tone(int rate, int channels, int frames) {
        // Two bytes per sample per channel, little-endian, as 16-bit PCM WAV stores them.
        ByteBuffer b = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            // Amplitude 8000 out of a 16-bit range, and i / rate is the time in seconds, so at
            // 44100 Hz sample 0 is 0 and the wave repeats every 44100 / 440 ≈ 100 frames.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            // Each channel gets the same sample.
            for (int c = 0; c < channels; c++) b.putShort(s);
        }
        return b.array();
    }

    static File wavFile(String path, int rate, int channels, byte[] pcm) throws Exception {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte PCM header: RIFF size 36 + data length, a 16-byte fmt chunk, format 1,
        // byte rate rate × channels × 2 and block align channels × 2; for 44100 Hz mono that gives
        // 88200 and 2.
        h.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        File file = new File(path);
        FileUtils.createFile(file);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(h.array());
            out.write(pcm);
        }
        return file;
    }

    static void ffmpeg(String... args) throws Exception {
        // Four fixed arguments go first: -y overwrites an existing output, and the log level keeps
        // ffmpeg quiet except for errors.
        String[] cmd = new String[args.length + 4];
        cmd[0] = "ffmpeg";
        cmd[1] = "-y";
        cmd[2] = "-loglevel";
        cmd[3] = "error";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // The last argument is taken to be the output path, and its folders are made before ffmpeg
        // runs.
        new File(args[args.length - 1]).getParentFile().mkdirs();
        // ffmpeg's output goes to the test log, and any exit code other than 0 fails the test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }
}

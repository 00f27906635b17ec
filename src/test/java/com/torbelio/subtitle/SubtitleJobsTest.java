package com.torbelio.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.Config;
import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.alaya.storage.PathConstants;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.audiowow.R;
import com.solvifen.service.SWRecordService;
import com.solvifen.standin.SpeechServer;
import com.solvifen.standin.StandInMediaProbe;
import com.solvifen.standin.StandInMediaStore;
import com.torbelio.voice.mobile.ui.ActAudioPlayer;
import com.torbelio.voice.mobile.ui.ActVideoPlayer;
import com.torbelio.voice.mobile.ui.ActWorks;
import com.torbelio.voice.mobile.ui.RecordTestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The subtitle jobs as a user drives them: the players' subtitle button, the language picker, the lines
 * under playback and their editing; the video player's burn and the list's share. Against Debian's
 * ffmpeg (through the mobile-ffmpeg stand-in) and the loopback speech stand-in, whose transcript of a
 * segment is "<lang> <seconds> s".
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = RecordTestApp.class)
public class SubtitleJobsTest {
    /**
     * Real-time clock value of the last tap; static, so the spacing carries over between tests,
     * starting from 0.
     */
    private static long lastTap;
    private SpeechServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh local speech server for each test, expecting the key also handed to the app
        // below.
        server = new SpeechServer("test-key");
        System.setProperty("audiowow.speech.url", server.url());
        System.setProperty("audiowow.speech.key", "test-key");
        // Both probe addresses point at the loopback interface.
        System.setProperty("audiowow.probe.primary", "127.0.0.1");
        System.setProperty("audiowow.probe.secondary", "127.0.0.1");
        StandInMediaProbe.install();
        StandInMediaStore.install();
        // the database outlives a test (a static of the app)
        for (FileBean old : FileRecordManager.getInstance().getAllFiles()) {
            FileRecordManager.getInstance().deleteFile(old.getId());
        }
    }

    @After
    public void tearDown() {
        server.stop();
        // ffmpeg's callbacks are process-wide: a burn's progress callback must not outlive its test.
        Config.enableStatisticsCallback(null);
    }

    @Test
    public void theAudioPlayersSubtitlesAreShownUnderPlaybackAndAnEditRewritesThem() throws Exception {
        // Two bursts, 0.5–1.7 s and 2.5–3.3 s, on both channels since right is null; callState 0
        // makes a plain recording.
        FileBean bean = recording("20240301_100000.aac", "0.5,1.7,2.5,3.3", null, 0);
        ActivityController<ActAudioPlayer> controller = open(ActAudioPlayer.class, bean);
        ActAudioPlayer player = controller.get();
        TextView line = player.findViewById(R.id.subtitle_text);
        // Watching the line against itself records each text it is set to.
        List<String> shown = watch(line, line);

        makeSubtitles(player);
        List<SubtitleEntry> cues = SrtUtils.loadSrt(bean.getSrtPath());
        assertCues(cues, 0.5, 1.7, 2.5, 3.3);

        playFromTheStart(player);
        // Texts set before playback restarted are dropped, so the await sees only lines shown
        // during playback.
        shown.clear();
        await(() -> !shown.isEmpty() && line.getVisibility() == View.VISIBLE && !line.getText().toString().isBlank());

        // a quick second tap on the line edits it
        doubleTap(line);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.progress_input);
        // The dialog opens with the text of the line being shown, which must be one of the cues;
        // its index is the cue the edit replaces.
        int edited = indexOf(cues, input.getText().toString());
        assertTrue(shown.toString(), edited >= 0);
        input.setText("edited line");
        dialog.findViewById(R.id.progress_confirm).performClick();
        // Confirming closes the dialog and shows the new text at once.
        assertFalse(dialog.isShowing());
        assertEquals("edited line", line.getText().toString());

        String srt = new String(Files.readAllBytes(new File(bean.getSrtPath()).toPath()), StandardCharsets.UTF_8);
        // The rewritten file is in SRT form, numbered from 1, with a second cue.
        assertTrue(srt, srt.startsWith("1\n00:00:00,") && srt.contains("\n2\n"));
        List<SubtitleEntry> reread = SrtUtils.loadSrt(bean.getSrtPath());
        assertEquals(cues.size(), reread.size());
        // Only the edited cue's text changes; each start and end time survives the rewrite.
        for (int i = 0; i < cues.size(); i++) {
            assertEquals(i == edited ? "edited line" : cues.get(i).text, reread.get(i).text);
            assertEquals(cues.get(i).start, reread.get(i).start);
            assertEquals(cues.get(i).end, reread.get(i).end);
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void aCallRecordingGetsOneSrtPerChannelShownOnTwoLines() throws Exception {
        // callState 2 makes a call recording: left bursts 0.4–2.2 s, right bursts 1.0–3.0 s.
        FileBean bean = recording("20240301_110000.aac", "0.4,2.2", "1.0,3.0", 2);
        ActivityController<ActAudioPlayer> controller = open(ActAudioPlayer.class, bean);
        ActAudioPlayer player = controller.get();
        // Entries are "first|second" whenever the second line changes.
        List<String> shown = watch(player.findViewById(R.id.subtitle_text), player.findViewById(R.id.subtitle_text_1));

        makeSubtitles(player);
        List<SubtitleEntry> near = SrtUtils.loadSrt(bean.getSrtPath());
        // Each channel gets its own file: the left at getSrtPath(), the right at
        // getNumberedSrtPath().
        List<SubtitleEntry> far = SrtUtils.loadSrt(bean.getNumberedSrtPath());
        assertCues(near, 0.4, 2.2);
        assertCues(far, 1.0, 3.0);

        playFromTheStart(player);
        shown.clear();
        // Both first cues cover 1.0 to 2.2 s, so the two lines can show them together.
        await(() -> shown.contains(near.get(0).text + "|" + far.get(0).text));
        controller.pause().stop().destroy();
    }

    @Test
    public void aFailedConversionClosesTheJobOffersOneRetryAndAllowsRecording() throws Exception {
        // a plain recording (one conversion) and a call recording (the channel split)
        for (int callState : new int[]{0, 2}) {
            File broken = new File(PathConstants.AUDIO_DIR + "broken" + callState + ".aac");
            broken.getParentFile().mkdirs();
            // Text rather than audio, so the conversion fails.
            Files.write(broken.toPath(), "not audio".getBytes(StandardCharsets.UTF_8));
            FileBean bean = FileRecordManager.getInstance().createFileBean(broken.getPath(),
                    VideoConfig.FrameRatio.FRAME_16_9, VideoConfig.AudioType.TYPE_AAC, callState);
            ActivityController<ActAudioPlayer> controller = open(ActAudioPlayer.class, bean);
            ActAudioPlayer player = controller.get();
            tap(player.findViewById(R.id.fl_subtitle));
            pickEnglish();
            Dialog job = progressDialog();
            // The job's dialog must close by itself after the failure.
            await(() -> !job.isShowing());
            assertFalse(SWRecordService.isRecordingCall);
            List<Dialog> retries = new ArrayList<>();
            // Only dialogs still showing count, and the previous round cancels its offer at the
            // end of the loop, so each round should find exactly one.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView first = d.findViewById(R.id.item_first);
                if (d.isShowing() && first != null && first.getText().toString().equals(player.getString(R.string.speech_error_retry))) {
                    retries.add(d);
                }
            }
            assertEquals(1, retries.size());
            // The subtitle button is usable again and no SRT file was left behind.
            assertTrue(player.findViewById(R.id.fl_subtitle).isEnabled());
            assertFalse(new File(bean.getSrtPath()).exists());
            retries.get(0).findViewById(R.id.item_cancel).performClick();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theVideoPlayerBurnsItsSubtitlesAndTheListSharesTheSubtitledVideo() throws Exception {
        File mp4 = new File(PathConstants.VIDEO_DIR + "20240301_130000.mp4");
        // A 3 s, 320 × 240 test picture with the voice tone from 0.5 to 1.7 s, encoded H.264 and
        // AAC and cut to the shorter stream.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=30:duration=3", "-f", "lavfi",
                "-i", "aevalsrc=" + voice("0.5,1.7") + ":s=48000:d=3", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-shortest", mp4.getPath());
        FileBean video = videoRow(mp4);
        ActivityController<ActVideoPlayer> controller = open(ActVideoPlayer.class, video);
        ActVideoPlayer player = controller.get();
        makeSubtitles(player);
        assertCues(SrtUtils.loadSrt(video.getSrtPath()), 0.5, 1.7);

        // Send opens the share options; the second row asks for the burnt-in subtitles.
        player.findViewById(R.id.fl_send).performClick();
        chooseVideoWithSubtitles(player);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.progress2_message));
        // Peeks rather than takes, so sharedFile() below still finds the chooser intent.
        await(() -> shadowOf(player).peekNextStartedActivity() != null);
        assertFalse(progress.isShowing());
        // The burnt video goes to the bean's video output path, and that file is the one shared.
        File out = new File(video.getVideoOutputPath());
        assertEquals(out.getName(), sharedFile(player).getLastPathSegment());
        // ffprobe must read a positive duration and list a video stream first.
        assertTrue(probe(out, "format=duration"), Double.parseDouble(probe(out, "format=duration")) > 0);
        assertEquals("video", probe(out, "stream=codec_type").split("\n")[0]);
        controller.pause().stop().destroy();

        // the list offers the subtitled video of the same recording
        ActWorks works = Robolectric.buildActivity(ActWorks.class).setup().get();
        RecyclerView list = works.findViewById(R.id.file_list);
        // Waits for the single row to be bound with its share button.
        await(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.list_item_share) != null);
        // The burnt file's time is kept to show that sharing from the list reuses it without
        // burning again.
        long burnt = out.lastModified();
        // The share button is reached by swiping the row left first.
        swipeLeft(list.getChildAt(0));
        list.getChildAt(0).findViewById(R.id.list_item_share).performClick();
        chooseVideoWithSubtitles(works);
        assertEquals(out.getName(), sharedFile(works).getLastPathSegment());
        assertEquals(burnt, out.lastModified());
    }

    @Test
    public void aBrokenVideosBurnIsReportedAndNothingIsShared() throws Exception {
        File mp4 = new File(PathConstants.VIDEO_DIR + "20240301_140000.mp4");
        mp4.getParentFile().mkdirs();
        Files.write(mp4.toPath(), "not video".getBytes(StandardCharsets.UTF_8));
        FileBean video = videoRow(mp4);
        // A valid SRT sits beside the broken video, so only the burn itself can fail.
        Files.write(new File(video.getSrtPath()).toPath(),
                "1\n00:00:00,200 --> 00:00:01,500\nhello\n\n".getBytes(StandardCharsets.UTF_8));
        ActWorks works = Robolectric.buildActivity(ActWorks.class).setup().get();
        RecyclerView list = works.findViewById(R.id.file_list);
        await(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.list_item_share) != null);
        swipeLeft(list.getChildAt(0));
        list.getChildAt(0).findViewById(R.id.list_item_share).performClick();
        chooseVideoWithSubtitles(works);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.progress2_message));
        // The progress dialog closes on the failure and no share chooser is started.
        await(() -> !progress.isShowing());
        assertNull(shadowOf(works).getNextStartedActivity());
    }

    /** A recording as the recorder leaves it: a gliding tone (a voice's pitch) sounding in the given bursts. */
    private static FileBean recording(String name, String left, String right, int callState) throws Exception {
        File file = new File(PathConstants.AUDIO_DIR + name);
        // Two channels joined by '|' in aevalsrc, the right repeating the left bursts when null;
        // 48 kHz, 4 s, AAC in an ADTS stream.
        ffmpeg("-f", "lavfi", "-i", "aevalsrc=" + voice(left) + "|" + voice(right == null ? left : right) + ":s=48000:d=4",
                "-c:a", "aac", "-f", "adts", file.getPath());
        return FileRecordManager.getInstance().createFileBean(file.getPath(), VideoConfig.FrameRatio.FRAME_16_9,
                VideoConfig.AudioType.TYPE_AAC, callState);
    }

    private static FileBean videoRow(File mp4) {
        // A row with the same format values recording() uses, flagged as video and then saved.
        FileBean video = FileRecordManager.getInstance().createFileBean(mp4.getPath(), VideoConfig.FrameRatio.FRAME_16_9,
                VideoConfig.AudioType.TYPE_AAC, 0);
        video.setVideo(true);
        FileRecordManager.getInstance().saveFile(video);
        return video;
    }

    private static String voice(String bursts) {
        // Values are read in start/end pairs of seconds, so an even count is needed: "0.5,1.7"
        // gives between(t\,0.5\,1.7), and each further pair is added with '+'.
        String[] t = bursts.split(",");
        StringBuilder gate = new StringBuilder();
        for (int i = 0; i < t.length; i += 2) {
            // Commas are escaped because ffmpeg's filter syntax uses them to separate arguments.
            gate.append(i == 0 ? "" : "+").append("between(t\\,").append(t[i]).append("\\,").append(t[i + 1]).append(")");
        }
        // A half-scale sine whose frequency term swings between 140 and 220 three times a second,
        // multiplied by the gate so it sounds only inside the bursts.
        return "0.5*sin(2*PI*(180+40*sin(2*PI*3*t))*t)*(" + gate + ")";
    }

    /** Opens a player on the recording as the list does. */
    private static <T extends Activity> ActivityController<T> open(Class<T> player, FileBean bean) {
        // The bean travels under key_obj, the extra the players are opened with.
        return Robolectric.buildActivity(player, new Intent().putExtra("key_obj", bean)).setup();
    }

    /** The subtitle button, English from the picker, then the job's dialog until it closes. */
    private static void makeSubtitles(Activity player) {
        tap(player.findViewById(R.id.fl_subtitle));
        pickEnglish();
        Dialog job = progressDialog();
        // Success is detected by the dialog's success title turning visible.
        await(() -> job.findViewById(R.id.speech_success_title).getVisibility() == View.VISIBLE);
        // the job's dialog closes 1.5 s after success, and recording is allowed again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertFalse(job.isShowing());
        assertFalse(SWRecordService.isRecordingCall);
        assertTrue(player.findViewById(R.id.fl_subtitle).isEnabled());
    }

    /** Row 3 of the picker under the en-US locale: English (US), code en_us. */
    private static void pickEnglish() {
        // Waits for a dialog that holds the language list.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.language_list) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.language_list);
        // Clicks position 3 with id 3, passing no view.
        list.performItemClick(null, 3, 3);
    }

    private static Dialog progressDialog() {
        Dialog job = null;
        // The last match wins, so the most recently shown job dialog is returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.speech_position) != null) job = d;
        }
        assertNotNull(job);
        return job;
    }

    /** Drags the bar to the start and taps play (the player started playing when it opened). */
    private static void playFromTheStart(Activity player) {
        SeekBar bar = player.findViewById(R.id.sb_play);
        // The bar's listener is called around setProgress(0) to look like a user's drag, so the
        // player seeks as it would on touch.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(0);
        drag.onStopTrackingTouch(bar);
        player.findViewById(R.id.fl_play_pause).performClick();
    }

    /** What the two lines show each time the second is set, as "first|second" (a hidden line as ""). */
    private static List<String> watch(TextView first, TextView second) {
        List<String> shown = new ArrayList<>();
        // Only the second line is watched: each entry pairs its new text with the first line's
        // text at that moment, so the first must change before the second for an entry to show
        // both.
        second.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // first == second means one line, and only its text is recorded.
                shown.add(first == second ? s.toString() : first.getText() + "|" + second.getText());
            }
        });
        return shown;
    }

    private static int indexOf(List<SubtitleEntry> cues, String text) {
        for (int i = 0; i < cues.size(); i++) {
            if (cues.get(i).text.equals(text)) return i;
        }
        return -1;
    }

    /** A tap on a view whose taps the app throttles (DateTimeUtils.isThrottled): apart from the last one. */
    private static void tap(View view) {
        // Waits until 800 ms of real time have passed since the previous tap, so the app does not
        // throw this one away.
        await(() -> System.currentTimeMillis() > lastTap + 800);
        view.performClick();
        lastTap = System.currentTimeMillis();
    }

    private static void doubleTap(View view) {
        tap(view);
        // Spins until the clock moves past the first tap's time, so the second click comes later
        // but well within 800 ms: the quick second tap the line is edited on.
        while (System.currentTimeMillis() <= lastTap) {
            Thread.onSpinWait();
        }
        view.performClick();
        lastTap = System.currentTimeMillis();
    }

    /** The share sheet's second row: the video with burnt-in subtitles. */
    private static void chooseVideoWithSubtitles(Activity activity) {
        Dialog options = ShadowDialog.getLatestDialog();
        TextView row = options.findViewById(R.id.item_second);
        // The row's label is checked against the video_with_subtitles string before it is clicked.
        assertEquals(activity.getString(R.string.video_with_subtitles), row.getText().toString());
        row.performClick();
    }

    /** The file the share chooser was started with. */
    private static Uri sharedFile(Activity activity) {
        // getNextStartedActivity() removes the intent, so each share can be read once; the chooser
        // wraps the intent whose EXTRA_STREAM is the file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        // Down at x 300, moves to 200 and 100, up at 100, all at y 20: 200 px to the left over 150
        // ms.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 20, 0));
    }

    /** Cues at the bursts (within the 20 ms windows and AAC's delay), each with the stand-in's transcript. */
    private static void assertCues(List<SubtitleEntry> cues, double... bursts) {
        // Bursts come in start/end pairs, one cue for each pair.
        assertEquals(bursts.length / 2, cues.size());
        for (int i = 0; i < cues.size(); i++) {
            SubtitleEntry cue = cues.get(i);
            // Times in ms, within 80 ms: a burst starting at 0.5 s accepts a cue start from 420 to
            // 580.
            assertEquals(bursts[2 * i] * 1000, cue.start, 80);
            assertEquals(bursts[2 * i + 1] * 1000, cue.end, 80);
            assertEquals(SpeechServer.transcript("en_us", (cue.end - cue.start) / 1000.0), cue.text);
        }
    }

    private static void await(BooleanSupplier condition) {
        // 60 s of real time; each round runs due main-looper tasks without moving its clock, then
        // sleeps 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void ffmpeg(String... args) throws Exception {
        // Quiet, non-interactive and overwriting, placed before the caller's arguments.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-v", "error", "-y"));
        cmd.addAll(List.of(args));
        // The last argument is taken as the output path, and its directory is created first.
        new File(args[args.length - 1]).getParentFile().mkdirs();
        // A non-zero exit code fails the test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    private static String probe(File file, String entries) throws Exception {
        // csv=p=0 prints the values only, one line per entry; only standard output is read.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0",
                file.getPath()).start();
        // Output is read to the end before waitFor() and trimmed.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }
}

package com.torbelio.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.arthenica.mobileffmpeg.Config;
import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.audiowow.R;
import com.solvifen.service.SWRecordService;
import com.solvifen.standin.SpeechServer;
import com.torbelio.voice.mobile.base.api.ApiApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Subtitle jobs against Debian's ffmpeg (through the mobile-ffmpeg stand-in) and the loopback speech
 * stand-in, whose transcript of a segment is "<lang> <seconds> s".
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = ApiApplication.class)
public class SubtitleJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SpeechServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new SpeechServer("test-key");
        System.setProperty("audiowow.speech.url", server.url());
        System.setProperty("audiowow.speech.key", "test-key");
        System.setProperty("audiowow.probe.primary", "127.0.0.1");
        System.setProperty("audiowow.probe.secondary", "127.0.0.1");
        // The phone's shared storage, where the job checks for room.
        Environment.getExternalStorageDirectory().mkdirs();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // ffmpeg's callbacks are process-wide: a burn's progress callback must not outlive its test.
        Config.enableStatisticsCallback(null);
    }

    @Test
    public void subtitlesCarryTheTranscriptsAtTheSoundsTimesAndAnEditRewritesThem() throws Exception {
        FileBean bean = recording("talk.aac", "0.5,1.7,2.5,3.3", null);
        runJob(bean);
        List<SubtitleEntry> cues = SrtUtils.loadSrt(bean.getSrtPath());
        assertCues(cues, 0.5, 1.7, 2.5, 3.3);

        // An edit as the players make it: the cue's text, then the whole file rewritten.
        cues.get(1).text = "edited line";
        SrtUtils.writeSrt(false, bean.getSrtPath(), cues);
        String srt = new String(Files.readAllBytes(new File(bean.getSrtPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(srt, srt.startsWith("1\n00:00:00,"));
        assertTrue(srt, srt.contains("\n2\n"));
        List<SubtitleEntry> reread = SrtUtils.loadSrt(bean.getSrtPath());
        assertEquals(cues.get(0).text, reread.get(0).text);
        assertEquals("edited line", reread.get(1).text);
        assertEquals(cues.get(1).start, reread.get(1).start);
    }

    @Test
    public void aCallRecordingGetsOneSrtPerChannel() throws Exception {
        FileBean bean = recording("call.aac", "0.5,1.5", "2.0,3.2");
        bean.setCallRecords(1);
        runJob(bean);
        assertCues(SrtUtils.loadSrt(bean.getSrtPath()), 0.5, 1.5);
        assertCues(SrtUtils.loadSrt(bean.getNumberedSrtPath()), 2.0, 3.2);
    }

    @Test
    public void aFailedConversionClosesTheJobAndAllowsRecording() throws Exception {
        File broken = tmp.newFile("broken.aac");
        Files.write(broken.toPath(), "not audio".getBytes(StandardCharsets.UTF_8));
        FileBean bean = new FileBean();
        bean.setFilePath(broken.getPath());
        SubtitleController controller = new SubtitleController(activity, bean, false);
        controller.startGeneration();
        pickEnglish();
        await(() -> progressDialog() != null && !progressDialog().isShowing());
        assertFalse(SWRecordService.isRecordingCall);
        // A retry is offered.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(bean.getSrtPath()).exists());
    }

    @Test
    public void burningAnSrtGivesAPlayableVideoAndABrokenVideoIsReported() throws Exception {
        File video = new File(tmp.getRoot(), "clip.mp4");
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=30:duration=2", "-f", "lavfi", "-i", "sine=d=2",
                "-c:v", "libx264", "-c:a", "aac", "-shortest", video.getPath());
        File srt = tmp.newFile("clip.srt");
        Files.write(srt.toPath(), "1\n00:00:00,200 --> 00:00:01,500\nhello\n\n".getBytes(StandardCharsets.UTF_8));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "400000");
        File out = new File(tmp.getRoot(), "clip_sub.mp4");
        List<String> events = burn(video, srt, out);
        assertEquals("success", events.get(events.size() - 1));
        assertTrue(events.size() > 1); // progress before success
        String duration = ffprobeDuration(out);
        assertTrue(duration, Double.parseDouble(duration) > 0);

        File broken = tmp.newFile("broken.mp4");
        events = burn(broken, srt, new File(tmp.getRoot(), "broken_sub.mp4"));
        assertTrue(events.get(events.size() - 1), events.get(events.size() - 1).startsWith("error"));
    }

    private List<String> burn(File video, File srt, File out) {
        List<String> events = new ArrayList<>();
        SubtitleVideoComposer composer = new SubtitleVideoComposer(activity);
        composer.setCallback(new SubtitleVideoComposer.Callback() {
            public void onSuccess() { events.add("success"); }
            public void onError(String error) { events.add("error " + error); }
            public void onProgress(int process) { events.add("progress " + process); }
        });
        composer.burnSubtitles(video.getPath(), VideoConfig.FrameRatio.FRAME_16_9.getValue(), srt.getPath(), out.getPath());
        await(() -> !events.isEmpty() && !events.get(events.size() - 1).startsWith("progress"));
        return events;
    }

    /** A recording made by ffmpeg: a gliding tone (a voice's pitch) sounding in the given bursts. */
    private FileBean recording(String name, String left, String right) throws Exception {
        File file = new File(tmp.getRoot(), name);
        String l = voice(left);
        String layout = right == null ? l : l + "|" + voice(right);
        ffmpeg("-f", "lavfi", "-i", "aevalsrc=" + layout + ":s=44100:d=4", "-c:a", "aac", file.getPath());
        FileBean bean = new FileBean();
        bean.setFilePath(file.getPath());
        bean.setDuration(4000);
        return bean;
    }

    private static String voice(String bursts) {
        String[] t = bursts.split(",");
        StringBuilder gate = new StringBuilder();
        for (int i = 0; i < t.length; i += 2) {
            gate.append(i == 0 ? "" : "+").append("between(t\\,").append(t[i]).append("\\,").append(t[i + 1]).append(")");
        }
        return "0.5*sin(2*PI*(180+40*sin(2*PI*3*t))*t)*(" + gate + ")";
    }

    /** Cues at the bursts (within the 20 ms windows and AAC's delay), each with the stand-in's transcript. */
    private static void assertCues(List<SubtitleEntry> cues, double... bursts) {
        assertEquals(bursts.length / 2, cues.size());
        for (int i = 0; i < cues.size(); i++) {
            SubtitleEntry cue = cues.get(i);
            assertEquals(bursts[2 * i] * 1000, cue.start, 80);
            assertEquals(bursts[2 * i + 1] * 1000, cue.end, 80);
            assertEquals(SpeechServer.transcript("en_us", (cue.end - cue.start) / 1000.0), cue.text);
        }
    }

    private void runJob(FileBean bean) {
        boolean[] done = {false};
        SubtitleController controller = new SubtitleController(activity, bean, false);
        controller.setListener(new SubtitleController.Listener() {
            public void onPrepare() {
            }

            public void onSuccess() {
                done[0] = true;
            }
        });
        controller.startGeneration();
        pickEnglish();
        await(() -> done[0]);
        // The job's dialog closes 1.5 s after success, and recording is allowed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertFalse(progressDialog().isShowing());
        assertFalse(SWRecordService.isRecordingCall);
    }

    /** Row 3 of the picker under the en-US locale: English (US), code en_us. */
    private void pickEnglish() {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.language_list) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.language_list);
        list.performItemClick(null, 3, 3);
    }

    private static Dialog progressDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.speech_position) != null) return d;
        }
        return null;
    }

    private static void await(BooleanSupplier condition) {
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
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-v", "error", "-y"));
        cmd.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    private static String ffprobeDuration(File file) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                file.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }
}

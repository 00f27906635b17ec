package com.solvifen.standin;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Stand-in for the phone's media framework as MediaPlayer opens a local file (a path or a file://
 * Uri): Robolectric's ShadowMediaPlayer is told the file's real duration, read by Debian's ffprobe
 * program (0 when ffprobe can't read it). {@link #install()} in a test's setup.
 */
public class StandInMediaProbe {
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationMs(path(ds)), 0));
    }

    private static String path(DataSource ds) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String s = String.valueOf(f.get(ds));
            return s.startsWith("file://") ? s.substring("file://".length()) : s;
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /** Duration in ms as ffprobe reads it, 0 when it can't. */
    public static int durationMs(String path) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", path).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            p.waitFor();
            return (int) Math.round(Double.parseDouble(out.toString().trim()) * 1000);
        } catch (Exception e) {
            return 0;
        }
    }
}

package com.arthenica.mobileffmpeg;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for mobile-ffmpeg's Config (the library is not served): holds the log and statistics
 * callbacks FFmpeg's stand-in feeds from the ffmpeg program's output, and the font directory,
 * handed to the program as a fontconfig file.
 */
public class Config {

    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d)\\.(\\d\\d)");
    private static LogCallback logCallback;
    private static StatisticsCallback statisticsCallback;
    static String fontConfigFile;

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    /** The stand-in keeps no statistics between runs: each line is passed on as it comes. */
    public static void resetStatistics() {
    }

    public static void setFontDirectory(Context context, String fontDirectoryPath, Map<String, String> fontNameMapping) {
        StringBuilder conf = new StringBuilder("<?xml version=\"1.0\"?>\n<fontconfig>\n<dir>")
                .append(fontDirectoryPath).append("</dir>\n<cachedir>").append(fontDirectoryPath)
                .append("/fontconfig-cache</cachedir>\n");
        for (Map.Entry<String, String> e : fontNameMapping.entrySet()) {
            conf.append("<match target=\"pattern\"><test qual=\"any\" name=\"family\"><string>").append(e.getKey())
                    .append("</string></test><edit name=\"family\" mode=\"assign\" binding=\"same\"><string>")
                    .append(e.getValue()).append("</string></edit></match>\n");
        }
        conf.append("</fontconfig>\n");
        File file = new File(context.getCacheDir(), "fonts.conf");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(conf.toString());
            fontConfigFile = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void onOutputLine(String text) {
        LogCallback log = logCallback;
        if (log != null) log.apply(new LogMessage(text));
        Matcher m = TIME.matcher(text);
        StatisticsCallback statistics = statisticsCallback;
        if (m.find() && statistics != null) {
            int time = ((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60
                    + Integer.parseInt(m.group(3))) * 1000 + Integer.parseInt(m.group(4)) * 10;
            statistics.apply(new Statistics(time));
        }
    }
}

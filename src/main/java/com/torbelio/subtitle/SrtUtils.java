/*
 * Reads and writes SubRip subtitle files as lists of SubtitleEntry, with times held as int
 * milliseconds. loadSrt scans UTF-8 text for timestamp lines and builds one entry per cue, using
 * parseTimestamp to turn each "HH:MM:SS,mmm" into milliseconds. writeSrt does the reverse through
 * formatTimestamp and hands the finished text to FileUtils.writeText. Cue numbers in the file are
 * never read: entries are numbered by their list position, and written back as that position plus
 * one.
 */
package com.torbelio.subtitle;

import android.annotation.SuppressLint;

import com.solvifen.alaya.storage.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SrtUtils {
    /**
     * Must match the whole line, so a timestamp line with extra spaces or position text after the
     * end time is not taken as a cue start.
     */
    private static final String TIMESTAMP_LINE_PATTERN = "\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d --> \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d";

    private static final int MILLIS_PER_SECOND = 1000;
    private static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    private static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    private static final int CHARS_PER_LINE = 18;

    /**
     * Returns null, not an empty list, when the path is missing or not a plain file, cannot be
     * opened, or yields no cues. A read error stops the scan and returns the cues parsed so far.
     */
    public static ArrayList<SubtitleEntry> loadSrt(String srtPath) {
        ArrayList<SubtitleEntry> srts = new ArrayList<>();
        File srtFile = new File(srtPath);
        if (!srtFile.exists() || !srtFile.isFile()) {
            return null;
        }
        BufferedReader br = null;
        try {
            InputStream is = new FileInputStream(srtFile);
            br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        String lineStr;
        try {
            while ((lineStr = br.readLine()) != null) {
                SubtitleEntry rtn = new SubtitleEntry();
                // Lines that do not match, such as cue numbers and stray text, are skipped, so a
                // cue is found only through its timestamp line.
                if (Pattern.matches(TIMESTAMP_LINE_PATTERN, lineStr)) {
                    // Start is chars 0 to 11 and end is chars 17 to 28, since "00:01:02,345" is 12
                    // chars and " --> " adds 5 more.
                    rtn.start = parseTimestamp(lineStr.substring(0, 12));
                    rtn.end = parseTimestamp(lineStr.substring(17, 29));
                    lineStr = br.readLine();
                    // For a line such as <font face=A size=B color=C>Hi</font>, splitting on >
                    // gives the tag head and "Hi</font". Splitting the head on spaces gives
                    // attributes 1 to 3, and each value is kept as written after =, quotes
                    // included.
                    if (lineStr.contains("<font")) {
                        String[] parts = lineStr.split(">");
                        String fontStr = parts[0];
                        String[] font = fontStr.split(" ");
                        rtn.fontFace = font[1].split("=")[1];
                        rtn.fontSize = font[2].split("=")[1];
                        rtn.fontColor = font[3].split("=")[1];
                        rtn.text = parts[1].replace("</font", "");
                    } else {
                        rtn.text = lineStr;
                    }
                    // Further text lines up to a blank line or end of file are appended with no
                    // separator, so a two-line cue becomes one string.
                    while ((lineStr = br.readLine()) != null && !lineStr.equals("")) {
                        rtn.text += lineStr;
                    }
                    rtn.index = srts.size();
                    srts.add(rtn);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return srts.size() <= 0 ? null : srts;
    }

    /**
     * Numbers the cues from 1, the 0-based index plus one. With isNeedSplit, the text is cut into
     * lines of CHARS_PER_LINE chars. For example, 40 chars give 18, 18 and 4, and 36 chars give 18
     * and 18 with no empty line after.
     */
    public static void writeSrt(boolean isNeedSplit,String outputPath, List<SubtitleEntry> srts) {
        StringBuilder builder = new StringBuilder();
        for (SubtitleEntry srt : srts) {
            builder.append(srt.index + 1).append("\n");
            String start = formatTimestamp(srt.start);
            String end = formatTimestamp(srt.end);
            builder.append(String.format("%s --> %s", start, end)).append("\n");
            String source = srt.text;
            if (isNeedSplit) {
                int lineIndex = 1;
                // Only chunks that leave chars after them are written with a newline. The
                // remainder is written without one because the blank-line append below ends the
                // cue, and empty text writes an empty line.
                while (source.length() - (lineIndex * CHARS_PER_LINE) > 0) {
                    builder.append(source.substring((lineIndex - 1) * CHARS_PER_LINE, lineIndex * CHARS_PER_LINE)).append("\n");
                    lineIndex++;
                }
                builder.append(source.substring((lineIndex - 1) * CHARS_PER_LINE));
            }else{
                builder.append(source);
            }

            builder.append("\n\n");
        }
        // Two more newlines after the last cue's blank line end the file.
        builder.append("\n").append("\n");
        FileUtils.writeText(outputPath, builder.toString());
    }

    @SuppressLint("DefaultLocale")
    private static String formatTimestamp(int timeInMillis) {
        int millis = timeInMillis % MILLIS_PER_SECOND;
        timeInMillis /= MILLIS_PER_SECOND;
        int seconds = timeInMillis % 60;
        timeInMillis /= 60;
        int minutes = timeInMillis % 60;
        timeInMillis /= 60;
        int hours = timeInMillis % 60;
        return String.format("%02d:%02d:%02d,%03d", hours, minutes, seconds, millis);
    }

    /**
     * Reads "HH:MM:SS,mmm" by fixed offsets, so "01:02:03,456" gives 3600000 + 120000 + 3000 + 456
     * = 3723456. A non-numeric field returns -1.
     */
    private static int parseTimestamp(String timestampString) {
        try {
            int hours = Integer.parseInt(timestampString.substring(0, 2));
            int minutes = Integer.parseInt(timestampString.substring(3, 5));
            int seconds = Integer.parseInt(timestampString.substring(6, 8));
            int millis = Integer.parseInt(timestampString.substring(9));
            return (hours * MILLIS_PER_HOUR)
                    + (minutes * MILLIS_PER_MINUTE)
                    + (seconds * MILLIS_PER_SECOND)
                    + millis;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }
}

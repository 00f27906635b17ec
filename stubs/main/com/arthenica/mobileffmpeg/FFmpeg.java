package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for mobile-ffmpeg's FFmpeg (the library is not served): runs Debian's ffmpeg program with
 * the same arguments, passes its output lines to Config's callbacks and returns its exit code.
 */
public class FFmpeg {

    private static String lastCommandOutput = "";

    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-hide_banner"));
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (Config.fontConfigFile != null) {
            builder.environment().put("FONTCONFIG_FILE", Config.fontConfigFile);
        }
        StringBuilder output = new StringBuilder();
        int rc;
        try {
            Process process = builder.start();
            Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                output.append((char) c);
                // ffmpeg ends its progress lines with '\r'.
                if (c == '\n' || c == '\r') {
                    if (line.length() > 0) Config.onOutputLine(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            rc = process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e);
            rc = 1;
        }
        lastCommandOutput = output.toString();
        return rc;
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }
}

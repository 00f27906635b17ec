/*
 * Checks the file-naming and version-comparison helpers against fixed examples and against the
 * clock.
 */
package com.solvifen.alaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.swiss.sdk.util.HashUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;

/** The naming and version rules the recording, subtitle and update jobs rest on. */
public class SharedRulesTest {

    @Test
    public void recordingsAreNamedByTimeAndSideFilesFollowTheirPath() throws Exception {
        String name = FileUtils.getTimestampName();
        assertTrue(name, name.matches("\\d{14}"));
        // The name is parsed back in the default time zone and must fall within 5 s of now, so it
        // has to come from the current local time.
        long stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(name).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - stamp) < 5000);

        // Only the directory and the last extension are removed, so the inner dot of "take.1"
        // survives.
        assertEquals("take.1", FileUtils.getFileName("/rec/audio/take.1.aac"));
        FileBean bean = new FileBean();
        bean.setFilePath("/rec/audio/take.1.wav");
        assertEquals("/rec/audio/take.1.srt", bean.getSrtPath());
        assertEquals("/rec/audio/take.1_1.srt", bean.getNumberedSrtPath());
    }

    @Test
    public void firmwareVersionsCompareNumberByNumber() {
        // Parts are compared as numbers, not as text: 9 < 26 here, although "9" sorts after "26"
        // as a string.
        assertTrue(HashUtils.compareVersion("0.4.9", "0.4.26") < 0);
        assertTrue(HashUtils.compareVersion("0.4.31", "0.4.26") > 0);
        assertTrue(HashUtils.compareVersion("1.10", "1.9") > 0);
        assertEquals(0, HashUtils.compareVersion("0.4.26", "0.4.26"));
        // Missing trailing parts count as zero, so "1.2" equals "1.2.0".
        assertEquals(0, HashUtils.compareVersion("1.2", "1.2.0"));
    }
}

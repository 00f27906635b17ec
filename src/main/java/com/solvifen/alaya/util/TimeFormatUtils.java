/*
 * Formats the current time, dates and millisecond durations, parses HH:MM:SS.mmm strings into
 * milliseconds, and keeps two call throttles with separate static timestamps that are independent
 * of any other class's throttle.
 */
package com.solvifen.alaya.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatUtils {

    private static long lastThrottleTime = 0;
    private static long lastThrottleTimeSecond = 0;

    /**
     * 按自定义格式格式化当前时间
     *
     * @param pattern
     * @return
     */
    public static String formatNowWithPattern(String pattern) {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return dateFormat.format(date);
    }

    public static String getCurrentDateTime() {
        // Two spaces separate date and time.
        return formatNowWithPattern("yyyy-MM-dd  HH:mm:ss");
    }

    public static String formatDay(long time) {
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        return sf.format(d);
    }

    /**
     * 把毫秒转换成：1:20:30这样的形式
     *
     * @param time
     * @return
     */
    public static String formatClockTime(long time) {
        time = time / 1000;
        String clockTime = "";
        int hour = (int) (time / 3600);
        //时
        if (hour >= 0 && hour < 10) {
            clockTime += "0" + hour + ":";
        } else {
            clockTime += hour + ":";
        }
        //分
        int min = hour > 0 ? (int) ((time / 60) % 60) : (int) (time / 60);
        if (min >= 0 && min < 10) {
            clockTime += "0" + min + ":";
        } else {
            clockTime += min + ":";
        }
        //秒
        int second = (int) (time % 60);
        if (second >= 0 && second < 10) {
            clockTime += "0" + second;
        } else {
            clockTime += second;
        }
        return clockTime;
    }

    /**
     * 将“00:00:00.000”这样的字符串时间转为毫秒数
     *
     * @param timeString
     * @return
     */
    public static long parseDurationString(String timeString) {
        // Null, empty or malformed input, such as 00:01:30 without a fraction, gives 0;
        // 01:02:03.450 gives 3,723,450, and because the fraction is read as a number, .45 adds 45
        // ms.
        if (timeString == null || timeString.equals("")) {
            return 0L;
        }
        long hours = 0;
        long minutes = 0;
        long seconds = 0;
        long millis = 0;
        try {
            String[] clockParts = timeString.split(":");
            String[] secondParts = clockParts[2].split("\\.");
            hours = Long.valueOf(clockParts[0]);
            minutes = Long.valueOf(clockParts[1]);
            seconds = Long.valueOf(secondParts[0]);
            millis = Long.valueOf(secondParts[1]);
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
        return hours * 3600 * 1000 + minutes * 60 * 1000 + seconds * 1000 + millis;
    }


    public static boolean isThrottled(long mis) {
        long now = System.currentTimeMillis();
        long timeD = now - lastThrottleTime;
        // Inside mis milliseconds of the last accepted call this returns true and keeps the old
        // mark; otherwise it records now and returns false, so the first call, checked against
        // mark 0, passes unless mis exceeds the current epoch time.
        if (timeD > 0 && timeD < mis) {
            return true;
        }
        lastThrottleTime = now;
        return false;
    }

    public static boolean isThrottledSecond(long mis) {
        long now = System.currentTimeMillis();
        long timeD = now - lastThrottleTimeSecond;
        // Same rule on its own mark, so the two throttles never block each other.
        if (timeD > 0 && timeD < mis) {
            return true;
        }
        lastThrottleTimeSecond = now;
        return false;
    }
}

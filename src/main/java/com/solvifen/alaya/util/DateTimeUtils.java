/*
 * Formatting and parsing helpers for wall-clock dates and for durations given in milliseconds or
 * seconds, plus two independent call throttles. Each formatter builds its own SimpleDateFormat per
 * call and uses the default time zone except where GMT is set explicitly. Duration formatters
 * split the value with integer division and zero-pad each field to two digits, and several first
 * subtract 100 hours from inputs of 100 hours or more. The two throttles keep separate static
 * timestamps, so throttling one never affects the other.
 */
package com.solvifen.alaya.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {
    /**
     * Timestamp of the last call accepted by isThrottled; starting at 0 lets the first call pass
     * unless mis exceeds the current epoch time.
     */
    private static long lastThrottleTime = 0;
    /**
     * Separate timestamp used only by isThrottledSecond.
     */
    private static long lastThrottleTimeSecond = 0;
    /**
     * Formats milliseconds as MM:SS using integer arithmetic
     */
    public static String formatMinuteSecond(long milliseconds) {
        // Partial seconds are truncated and minutes are not capped at 60, e.g. 3,725,000 ms gives
        // 62:05.
        long totalSeconds = milliseconds / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
    public static String getCurrentDate() {
        // Pattern without an explicit locale, in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
    public static String formatCurrentWithPattern(String pattern) {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern , Locale.getDefault());
        return dateFormat.format(date);
    }
    public static String getCurrentDateTime() {
        // The pattern has two spaces between date and time.
        return  formatCurrentWithPattern("yyyy-MM-dd  HH:mm:ss");
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatTime(long dateTime, String format) {
        String str = "";
        // Zero or negative timestamps give an empty string instead of a formatted epoch.
        if (dateTime > 0) {
            SimpleDateFormat sf = new SimpleDateFormat(format);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(dateTime);
            try {
                java.util.Date date = c.getTime();
                str = sf.format(date);
            } catch (Exception e) {
                str = "";
            } finally {
                sf = null;
                c = null;
            }

        }
        return str;
    }
    public static String formatDate(long time) {
        Date d=new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        return sf.format(d);
    }


    public static  String formatYearMonth(long time){
        Date d=new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM");
        return sf.format(d);
    }



    public static Date parseDateTime(String s) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        ParsePosition pos = new ParsePosition(0);
        // Returns null when the text does not match yyyy-MM-dd HH:mm from its start, since the
        // ParsePosition variant reports errors by returning null instead of throwing.
        Date d = sf.parse(s, pos);
        sf = null;
        pos = null;
        return d;
    }




    ///保留两位小数点,四舍五入
    public static String formatTwoDecimals(double value){
        // Rounding works on the absolute value so negatives round the same way as positives, e.g.
        // 7.5 gives 50 hundredths and -1.5 prints -1.50.
        boolean neg = value < 0;
        value = Math.abs(value);
        int pre=(int)value;
        // Adding 0.5 before truncating rounds half up; the result is at most 100 because the
        // fraction is below 1.
        int aft=(int)((value-pre)*100+0.5);//四舍五入
        // Carry into the integer part: 2.996 gives 100 hundredths, so pre becomes 3 and aft 0,
        // printing 3.00.
        if(aft>=100){
            pre = pre+1;
            aft = aft-100;
            if(aft<10){
                aft=aft*10;
            }
        }
        // The minus sign is dropped when the rounded value is zero, so -0.001 prints 0.00 rather
        // than -0.00.
        String sign = neg && (pre != 0 || aft != 0) ? "-" : "";
        // Single-digit hundredths need a leading zero, e.g. 5 prints as .05.
        if(aft<10){
            return sign+pre+".0"+aft;
        }else{
            return sign+pre+"."+aft;
        }
    }


    /**
     * 把毫秒转换成：1:20:30这样的形式
     *
     * @param time
     * @return
     */
    public static String formatClockTime(long time) {
        // The sub-second remainder is discarded.
        time = time / 1000;
        String clockTime = "";
        int hour = (int) (time / 3600);
        //时
        if (hour > 0 && hour < 10) {
            clockTime += "0" + hour + ":";
        } else if (hour >= 10) {
            clockTime += hour + ":";
        }
        //分
        int min = hour >= 0 ? (int) ((time / 60) % 60) : (int) (time / 60);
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
     * 把毫秒转换成：00:01:30这样的形式（始终包含小时）
     *
     * @param time
     * @return
     */
    public static String formatClockTimeShort(long time) {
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
     * 把毫秒转换成：20:30.45这样的形式，小时大于0时在前面加上小时，毫秒部分保留两位
     */
    public static String formatClockWithMillis(long time) {
        String clockTime = "";
        // Taken before the division by 1000, which would discard it.
        int millis = (int) (time % 1000);
        time = time / 1000;
        int hour = (int) (time / 3600);
        //时
        if (hour > 0 && hour < 10) {
            clockTime += "0" + hour + ":";
        } else if (hour >= 10) {
            clockTime += hour + ":";
        }
        //分
        int min = hour >= 0 ? (int) ((time / 60) % 60) : (int) (time / 60);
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
        // Shows hundredths, not thousandths: millis/10 truncates, so 234 ms shows .23, 45 ms shows
        // .04 and 5 ms shows .00; e.g. 61,234 ms gives 01:01.23.
        clockTime += ".";
        if (millis >= 0 && millis < 10) {
            clockTime += "00";
        } else if (millis >= 10 && millis < 100) {
            clockTime += "0" + millis / 10;
        } else {
            clockTime += millis / 10;
        }
        return clockTime;
    }

    /**
     * 把毫秒转换成：01h00m01s这样的形式
     *
     * @param time
     * @return
     */
    public static String formatDurationHms(long time) {
        // 100 hours is 360,000,000 ms, which fits in an int; only one 100-hour block is removed,
        // so 250 hours still shows 150.
        if (time >= 1000 * 60 * 60 * 100) {//如果大于100小时就减去100小时
            time = time - 1000 * 60 * 60 * 100;
        }
        String clockTime = "";
        long hours;
        long minutes;
        long seconds;
        // Each field is taken from what remains after the larger ones, e.g. 3,601,000 ms gives
        // 01h00m01s.
        hours = (time) / 3600000;
        if (hours < 10) {
            clockTime += "0" + hours;
        } else {
            clockTime += "" + hours;
        }
        minutes = (time - hours * 3600000) / 60000;
        if (minutes < 10) {
            clockTime += "h" + "0" + minutes;
        } else {
            clockTime += "h" + minutes;
        }
        seconds = (time - hours * 3600000 - minutes * 60000) / 1000;
        if (seconds < 10) {
            clockTime += "m" + "0" + seconds;
        } else {
            clockTime += "m" + seconds;
        }
        clockTime += "s";
        return clockTime;
    }

    /**
     * 把毫秒转换成：01:00:01的形式
     *
     * @param time
     * @return
     */
    public static String formatDurationColon(long time) {
        // Same splitting as formatDurationHms with colon separators, e.g. 3,601,000 ms gives
        // 01:00:01.
        if (time >= 1000 * 60 * 60 * 100) {//如果大于100小时就减去100小时
            time = time - 1000 * 60 * 60 * 100;
        }
        String clockTime = "";
        long hours;
        long minutes;
        long seconds;
        hours = (time) / 3600000;
        if (hours < 10) {
            clockTime += "0" + hours;
        } else {
            clockTime += "" + hours;
        }
        minutes = (time - hours * 3600000) / 60000;
        if (minutes < 10) {
            clockTime += ":" + "0" + minutes;
        } else {
            clockTime += ":" + minutes;
        }
        seconds = (time - hours * 3600000 - minutes * 60000) / 1000;
        if (seconds < 10) {
            clockTime += ":" + "0" + seconds;
        } else {
            clockTime += ":" + seconds;
        }
        return clockTime;
    }

    /**
     * 把毫秒转换成：01:00:01的形式，小时为0时省略小时
     *
     * @param time
     * @return
     */
    public static String formatOptionalHours(long time) {
        if (time >= 1000 * 60 * 60 * 100) {//如果大于100小时就减去100小时
            time = time - 1000 * 60 * 60 * 100;
        }
        long hours;
        long minutes;
        long seconds;
        String mHours = null;
        String mMinutes = null;
        String mSeconds = null;
        hours = (time) / 3600000;
        // mHours stays null when hours are zero, which selects the two-field form at the return,
        // e.g. 61,000 ms gives 01:01 and 3,661,000 ms gives 01:01:01.
        if (hours != 0) {
            if (hours < 10) {
                mHours = "0" + hours;
            } else {
                mHours = hours + "";
            }
        }
        minutes = (time - hours * 3600000) / 60000;
        if (minutes < 10) {
            mMinutes = "0" + minutes;
        } else {
            mMinutes = minutes + "";
        }
        seconds = (time - hours * 3600000 - minutes * 60000) / 1000;
        if (seconds < 10) {
            mSeconds = "0" + seconds;
        } else {
            mSeconds = seconds + "";
        }
        return mHours == null ? mMinutes + ":" + mSeconds : mHours + ":" + mMinutes + ":" + mSeconds;
    }


    /**
     * 时间戳转换成分:秒
     *
     * @param msec
     * @return
     */
    public static String formatMsToMinSec(int msec) {
        int hours = msec / (1000 * 60 * 60);
        int minutes = ((msec)
                - (hours * 60 * 60 * 1000))
                / (1000 * 60);
        int seconds = ((msec)
                - (hours * 60 * 60 * 1000)
                - (minutes * 60 * 1000))
                / 1000;
        if (seconds >= 60) {
            seconds = seconds % 60;
            minutes += seconds / 60;
        }
        if (minutes >= 60) {
            minutes = minutes % 60;
            hours += minutes / 60;
        }
        String sh = "";
        if (hours < 10) {
            sh += "0" + String.valueOf(hours);
        } else {
            sh += String.valueOf(hours);
        }
        String sm = "";
        if (minutes < 10) {
            sm += "0" + String.valueOf(minutes);
        } else {
            sm += String.valueOf(minutes);
        }
        String ss = "";
        if (seconds < 10) {
            ss += "0" + String.valueOf(seconds);
        } else {
            ss += String.valueOf(seconds);
        }
        // Only minutes and seconds are returned, so whole hours fall out of the result, e.g.
        // 3,725,000 ms gives 02:05.
        return sm + ":" + ss;
    }

    /**
     * 秒数转换成 01h01m01s 格式
     */
    public static String formatDurationHmsPadded(long seconds) {
        // Input is in seconds, not milliseconds.
        long hours = seconds / 3600;
        long minutes = seconds - hours * 60 * 60;
        minutes /= 60;
        // From here seconds holds only the part below one minute, e.g. 3661 gives hours 1, minutes
        // 1 and seconds 1, printed 01h01m01s.
        if (seconds >= 60) {
            seconds = seconds % 60;
            minutes += seconds / 60;
        }
        if (minutes >= 60) {
            minutes = minutes % 60;
            hours += minutes / 60;
        }
        String sh = "";
        if (hours < 10) {
            sh += "0" + String.valueOf(hours);
        } else {
            sh += String.valueOf(hours);
        }
        sh += "h";
        String sm = "";
        if (minutes < 10) {
            sm += "0" + String.valueOf(minutes);
        } else {
            sm += String.valueOf(minutes);
        }
        sm += "m";
        String ss = "";
        if (seconds < 10) {
            ss += "0" + String.valueOf(seconds);
        } else {
            ss += String.valueOf(seconds);
        }
        ss += "s";
        return sh + sm
                + ss;
    }

    /**
     * 获取UTC时间
     *
     * @return
     */
    public static String getUtcTimestamp() {
        // Formats the current instant in GMT without a zone suffix or milliseconds.
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(currentTime);
    }

    /**
     * 将ISO8601格式转换成本地时间
     *
     * @param string
     * @return
     */
    public static String convertIsoToLocal(String string) {
        if (string == null) {
            return null;
        }
        String date = null;
        SimpleDateFormat sdf;
        // Parses the text as a GMT time and reprints it in the device's default zone; a parse
        // failure is logged and leaves the result null.
        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date dd = sdf.parse(string);
            DateFormat formart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = formart.format(dd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sdf = null;
        return date;
    }

    /**
     * 将字符串以 " " 分割，并存入数组进行返回
     *
     * @param pointStr
     * @return
     */
    public static String[] splitBySpace(String pointStr) {
        if (pointStr != null) {
            // Splits on each single space, so consecutive spaces yield empty elements between
            // them; a null input gives null.
            return pointStr.split(" ");
        }
        return null;
    }

    /**
     * 获取 文件名 不包含后缀名
     *
     * @param fileName
     * @return
     */
    public static String stripFileExtension(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            try {
                // Cuts at the last dot, so a.b.mp3 gives a.b, a name without a dot comes back
                // unchanged and .hidden gives an empty string.
                int dotPos = fileName.lastIndexOf('.');
                if (dotPos > -1 && dotPos < fileName.length()) {
                    return fileName.substring(0, dotPos);
                }
            } catch (Exception e) {
                e.printStackTrace();
                fileName = "";
            }
        }
        return fileName;
    }

    /**
     * 将“00:00:00.000”这样的字符串时间转为毫秒数
     *
     * @param timeString
     * @return
     */
    public static long parseDurationString(String timeString) {
        // Expects HH:MM:SS.mmm; null, empty or malformed input, such as one missing the fraction,
        // gives 0.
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
            // The fraction is read as a plain number, so .45 adds 45 ms, not 450.
            millis = Long.valueOf(secondParts[1]);
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
        // 01:02:03.450 gives 3,600,000 + 120,000 + 3,000 + 450 = 3,723,450.
        return hours * 3600 * 1000 + minutes * 60 * 1000 + seconds * 1000 + millis;
    }
    


    public static   boolean isThrottled(long mis) {
        long now = System.currentTimeMillis();
        long timeD = now - lastThrottleTime;
        // Inside the window this returns true without moving the mark; otherwise it records now,
        // e.g. with mis 500: false, then true 200 ms later, then false 600 ms after the first.
        // Zero or negative elapsed time, such as two calls in the same millisecond, counts as
        // outside the window.
        if (timeD > 0 && timeD < mis) {
            return true;
        }
        lastThrottleTime = now;
        return false;
    }

    public static  boolean isThrottledSecond(long mis) {
        long now = System.currentTimeMillis();
        long timeD = now - lastThrottleTimeSecond;
        // Same rule with its own mark, so it runs independently of isThrottled.
        if (timeD > 0 && timeD < mis) {
            return true;
        }
        lastThrottleTimeSecond = now;
        return false;
    }
    public static String formatTimeOfDay(java.util.Date date) {
        String str = "";
        // Null gives an empty string; otherwise 24-hour time of day in the default zone.
        if (date != null) {
            try {
                SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss");
                str = sf.format(date);
            } catch (Exception e) {
            }
        }
        return str;
    }
}

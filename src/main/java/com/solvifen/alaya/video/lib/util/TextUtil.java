/*
 * Text helpers: copying to the clipboard, rewriting a URL segment, regex checks for email and
 * phone formats, splitting text into lines by pixel width, and file helpers. readAuthText drives
 * the file helpers. It makes sure a file exists under the app's external "auth" folder, fills it
 * from a same-named external cache file or else from assets, and then reads it whole as UTF-8.
 * copyFromExternalCache and copyFromAssets both feed copyStreamToFile, which closes the input
 * stream it is given.
 */
package com.solvifen.alaya.video.lib.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;

import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TextUtil {

    /**
     * Branches on SDK level. Above 11 it sets an unlabeled plain-text clip through the content
     * ClipboardManager; otherwise it uses the older text ClipboardManager. A null context does
     * nothing.
     */
    public static void copyToClipboard(Context context, String str){
        if(context==null) {
            return ;
        }
        int verSdk = Build.VERSION.SDK_INT;
        if(verSdk > 11) { //api 11以上
            ClipboardManager ClipboardManager = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(null, str);
            ClipboardManager.setPrimaryClip(clipData);
        } else { //11以下
            android.text.ClipboardManager clip = (android.text.ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            clip.setText(str);
        }
    }

    /**
     * Null or empty input gives an empty result. Otherwise every ".bj." becomes ".cdn.", so
     * "a.bj.x.com" becomes "a.cdn.x.com".
     */
    public static String toCdnUrl(String oldUrl) {
        if(oldUrl == null || oldUrl.equals(""))
            return "";
        String url = oldUrl.toString();
        url = url.replace(".bj.", ".cdn.");
        return url;
    }


    //验证邮箱
    public static boolean isEmail(String strEmail) {
        // Any exception during matching, such as the NullPointerException from a null argument, is
        // swallowed and leaves the result false.
        boolean isMatched=false;
        try {
            String strPattern = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            Pattern p = Pattern.compile(strPattern);
            Matcher m = p.matcher(strEmail);
            isMatched=m.matches();
        }catch(Exception e) {
        }
        return isMatched;
    }

    //判断电话号码
    public static boolean isPhoneNumber(String phoneNumber) throws PatternSyntaxException {
        // True when either the mobile pattern or the 8-digit landline pattern matches the whole
        // string. A null argument throws from the matcher.
        return (TextUtil.isMobileNumber(phoneNumber) || TextUtil.isLandlineNumber(phoneNumber));
    }

    // 验证手机号格式
    public static boolean isMobileNumber(String mobileNumber)throws PatternSyntaxException {
        // Matches exactly 11 digits: a three-digit prefix from the listed ranges followed by eight
        // digits.
        String telRegex = "^((13[0-9])|(15[0-35-9])|(18[0235-9])|(17[0-8])|(147))\\d{8}$";
        return Pattern.compile(telRegex).matcher(mobileNumber).matches();
    }

    /**
     * 验证以5、6、8、9开头的8位电话号码
     */
    public static boolean isLandlineNumber(String phoneNumber) throws PatternSyntaxException {
        Pattern pattern = Pattern.compile("^(5|6|8|9)\\d{7}$");
        return pattern.matcher(phoneNumber).matches();
    }

    /**
     * Grows endIndex one character at a time and measures the span from lastLimitIndex. When that
     * span exceeds maxWidth, it becomes a line, including the character that crossed the limit,
     * and the next line starts at endIndex. The array holds total width divided by maxWidth,
     * rounded up: a width of 250 with maxWidth 100 gives 3 slots. Text that fits returns a
     * one-element array.
     */
    public static String[] splitTextByWidth(String str , Paint paint , float maxWidth) {
        int textLength = str.length();
        float strWidth = paint.measureText(str);
        int lastLimitIndex = 0;
        int endIndex = 1;
        if (strWidth <= maxWidth) {
            return new String[] { str };
        }

        // 计算显示的宽度需要占的行数
        String[] lineStrings = new String[(int) Math.ceil(strWidth / maxWidth)];
        int lineIndex = 0;
        while (lastLimitIndex < textLength) {
            // 当前行文本宽度大于需要显示的宽度，则截至当前字符的文本单独成行
            if (paint.measureText(str, lastLimitIndex, endIndex) > maxWidth) {
                lineStrings[lineIndex] = (String) str.subSequence(lastLimitIndex, endIndex);
                lastLimitIndex = endIndex;
                lineIndex++;
            }

            // Once the end of the string is reached, the remainder becomes the final line and the
            // loop stops.
            if (endIndex == textLength) {
                lineStrings[lineIndex] = (String) str.subSequence(lastLimitIndex, endIndex);
                break;
            }
            endIndex++;
        }
        return lineStrings;
    }

    /**
     * Creates the file if it is missing, then overwrites it with content in the default charset.
     * Failures are logged, not thrown.
     */
    public static void writeTextFile(String content, String path) {
        if (!new File(path).exists()) {
            FileUtils.createFile(new File(path));
        }
        try {
            File fileOut = new File(path);
            FileOutputStream fos;
            fos = new FileOutputStream(fileOut);
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception ex) {
            LogUtils.error("TestFile", "Error on write File:" + ex.toString());
        }
    }

    /**
     * Copying happens only when the file is missing; an existing file is read as it is. The cache
     * copy wins over assets, and a read failure returns an empty string.
     */
    public static String readAuthText(Context context, String name) {
        //get path
        String path = context.getExternalFilesDir("auth") + File.separator + name;

        //copy from cache or assets
        if (!new File(path).exists()) {
            FileUtils.createFile(new File(path));
            //cache first, then assets
            if (!copyFromExternalCache(context, name, path)) {
                copyFromAssets(context, name, path);
            }
        }

        //read
        try {
            // The buffer is sized from available(), and the file is read with a single call.
            FileInputStream fis = new FileInputStream(path);
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);
            fis.close();
            return new String(buffer, StandardCharsets.UTF_8);

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return "";
    }


    /**
     * copy from cache
     */
    public static boolean copyFromExternalCache(Context context, String name, String path) {
        // Looks for a file of the same name in the external cache directory. Returns true whenever
        // that file exists and opens, because copyStreamToFile reports no errors. Returns false
        // when it is absent or cannot be opened.
        String cachePath = context.getExternalCacheDir().getAbsolutePath() + File.separator + name;
        if (new File(cachePath).exists()) {
            try {
                copyStreamToFile(new FileInputStream(new File(cachePath)), path);
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * copy from assets
     */
    public static void copyFromAssets(Context context, String name, String path) {
        //create
        if (!new File(path).exists()) {
            FileUtils.createFile(new File(path));
        }
        //copy data
        try {
            // Opens name from the app's assets. A missing asset is logged, and the destination
            // keeps whatever it already held.
            InputStream stream = context.getAssets().open(name);
            copyStreamToFile(stream, path);
        } catch (IOException e) {
            Log.d("TextUtil", "copyFileFromAssets IOException-" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then flushes and closes both streams.
     * Exceptions are printed, not thrown.
     */
    private static void copyStreamToFile(InputStream stream, String path) {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(new File(path));
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = stream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            stream.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

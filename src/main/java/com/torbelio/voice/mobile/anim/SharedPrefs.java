/*
 * Reads and writes key-value settings in named SharedPreferences files, fetching each file by name
 * through the Context from ViewUtil.getContext() on every call. The methods that take a file name
 * do the work, and the set, setBoolean, setLong, get and single-key overloads send their calls to
 * a default file called "sp_umic_default". Each write opens a fresh Editor, changes one key or
 * clears the file, and passes the Editor to EditorApply, so each call is saved by itself. String
 * arrays are stored as one comma-joined string and split back on read.
 */
package com.torbelio.voice.mobile.anim;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbelio.voice.mobile.base.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class SharedPrefs {

    public static void set(String key, String value) {
        putString("sp_umic_default", key, value);
    }

    public static void setBoolean(String key, boolean value) {
        putBoolean("sp_umic_default", key, value);
    }

    /**
     * This int overload is named set, not setInt, so Java picks it for int arguments and the other
     * set for String ones.
     */
    public static void set(String key, int value) {
        putInt("sp_umic_default", key, value);
    }

    public static void setLong(String key, long value) {
        putLong("sp_umic_default", key, value);
    }

    // Saves through Editor.apply() when it exists, otherwise falls back to commit().
    private static class EditorApply {
        /**
         * Looked up once, when EditorApply is first used, and shared by all later saves; a null
         * here makes every save go through commit().
         */
        private static final Method applyMethod = findApplyMethod();
        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {

            }
            return null;
        }

        /**
         * If the reflective call throws, the error is printed and the edit is committed instead,
         * so the change is still saved.
         */
        public static void apply(SharedPreferences.Editor editor){
            try {
                if(applyMethod!=null){
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
            // commit() writes synchronously, and its boolean result is ignored here.
            editor.commit();
        }
    }

    public static void putString(String name, String key, String value) {
        SharedPreferences.Editor editor = ViewUtil.getContext()
                .getSharedPreferences(name, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(key, value);
        EditorApply.apply(editor);
    }

    /**
     * Adds a comma after each element, so {"a","b"} is stored as "a,b,".
     */
    public static void putStringArray(String key, String[] value) {
        String s = "";
        SharedPreferences.Editor editor = ViewUtil.getContext()
                .getSharedPreferences("sp_umic_default", Context.MODE_MULTI_PROCESS).edit();
        // With a null or empty array nothing is written, so an earlier value under key stays.
        if(value!=null && value.length>0){
            for(String str:value){
                s+=str;
                s+=",";
            }
            editor.putString(key, s);
            EditorApply.apply(editor);
        }
    }

    /**
     * String.split drops trailing empty pieces, so "a,b," comes back as {"a","b"}; an element that
     * itself held a comma returns as two elements.
     */
    public static String [] getStringArray(String key) {
        SharedPreferences sharedPreferences = ViewUtil.getContext()
                .getSharedPreferences("sp_umic_default", Context.MODE_MULTI_PROCESS);
        String s = sharedPreferences.getString(key, "");
        // A missing key reads as "", and a value made only of commas (from an array of empty
        // strings) also counts as empty, so both give null rather than an empty array.
        if(TextUtils.isEmpty(s.replaceAll(",", ""))){
            return null;
        }
        return s.split(",");
    }

    public static void putInt(String name, String key, int value) {
        SharedPreferences.Editor editor = ViewUtil.getContext()
                .getSharedPreferences(name, Context.MODE_MULTI_PROCESS).edit();
        editor.putInt(key, value);
        EditorApply.apply(editor);
    }

    public static void putLong(String name, String key, long value) {
        SharedPreferences.Editor editor = ViewUtil.getContext()
                .getSharedPreferences(name, Context.MODE_MULTI_PROCESS).edit();
        editor.putLong(key, value);
        EditorApply.apply(editor);
    }

    public static String getString(String name, String key, String defaultValue) {
        // A null or empty default becomes "", so a missing key gives "" and not null.
        defaultValue = TextUtils.isEmpty(defaultValue) ? "" : defaultValue;
        SharedPreferences sharedPreferences = ViewUtil.getContext()
                .getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(key, defaultValue);
    }

    public static void putBoolean(String name, String key, boolean value) {
        SharedPreferences.Editor editor = ViewUtil.getContext().
                getSharedPreferences(name, Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean(key, value);
        EditorApply.apply(editor);
    }
    public static boolean getBoolean(String name, String key, boolean defValue) {
        SharedPreferences sharedPreferences = ViewUtil.getContext().
                getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static int getInt(String name, String key, int defaultValue) {
        SharedPreferences sharedPreferences = ViewUtil.getContext()
                .getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static long getLong(String name, String key, long defaultValue) {
        SharedPreferences sharedPreferences = ViewUtil.getContext()
                .getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getLong(key, defaultValue);
    }

    public static String get(String key) {
        return getString("sp_umic_default", key, "");
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getBoolean("sp_umic_default", key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return getInt("sp_umic_default", key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return getLong("sp_umic_default", key, defaultValue);
    }

    public static void remove(String name, String key) {
        SharedPreferences.Editor sp = ViewUtil.getContext()
                .getSharedPreferences(name, Context.MODE_MULTI_PROCESS).edit();
        sp.remove(key);
        EditorApply.apply(sp);
    }

    /**
     * Removes every key in the named file, whichever file is passed.
     */
    public static void clear(String name) {
        SharedPreferences.Editor sp = ViewUtil.getContext()
                .getSharedPreferences(name, Context.MODE_MULTI_PROCESS).edit();
        sp.clear();
        EditorApply.apply(sp);
    }

    public static boolean contains(String name, String key) {
        return ViewUtil.getContext().getSharedPreferences(name, Context.MODE_MULTI_PROCESS)
                .contains(key);
    }

    /**
     * Maps each key in the file to its stored value, whatever the value's type.
     */
    public static Map<String, ?> getAll(String name) {
        return ViewUtil.getContext().getSharedPreferences(name, Context.MODE_MULTI_PROCESS)
                .getAll();
    }
}

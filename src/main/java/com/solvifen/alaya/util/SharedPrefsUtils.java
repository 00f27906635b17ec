/*
 * Stores and reads strings, booleans, ints and int arrays in SharedPreferences, either in a named
 * file or in a default one. Every access opens the file with MODE_MULTI_PROCESS through
 * RecordConfig's context. Every write goes through EditorCompat, which applies the edit
 * asynchronously when apply exists and commits synchronously otherwise. Int arrays are stored as
 * JSON text under a single string key.
 */
package com.solvifen.alaya.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import com.torbelio.record.RecordConfig;

public class SharedPrefsUtils {

    /**
     * 默认的保存SP的文件名
     */
    private static final String DEFAULT_SHARED_PREFERENCE_NAME = "sp_umic_default";

    /**
     * Overloads without a file name all target the default file.
     */
    public static void set(String key, String value) {
        saveString(DEFAULT_SHARED_PREFERENCE_NAME, key, value);
    }

    public static void setBoolean(String key, boolean value) {
        saveBoolean(DEFAULT_SHARED_PREFERENCE_NAME, key, value);
    }

    public static void set(String key, int value) {
        saveInt(DEFAULT_SHARED_PREFERENCE_NAME, key, value);
    }

    public static void saveString(String sharedPreferenceName, String key, String value) {
        SharedPreferences sp = RecordConfig.getContext().getSharedPreferences(
                sharedPreferenceName, Context.MODE_MULTI_PROCESS);
        Editor editor = sp.edit();
        editor.putString(key, value);
        EditorCompat.applyEditor(editor);
    }

    public static void saveInt(String sharedPreferenceName, String key, int value) {
        SharedPreferences sp = RecordConfig.getContext().getSharedPreferences(
                sharedPreferenceName, Context.MODE_MULTI_PROCESS);
        Editor editor = sp.edit();
        editor.putInt(key, value);
        EditorCompat.applyEditor(editor);
    }

    public static String getStringValue(String sharedPreferenceName, String key,
                                        String defValue) {
        // A null or empty default becomes the empty string, so a missing key yields the empty
        // string rather than null.
        if (TextUtils.isEmpty(defValue))
            defValue = "";
        SharedPreferences sp = RecordConfig.getContext().getSharedPreferences(
                sharedPreferenceName, Context.MODE_MULTI_PROCESS);
        return sp.getString(key, defValue);
    }

    public static void saveBoolean(String sharedPreferenceName, String key,
                                   boolean value) {
        SharedPreferences sp = RecordConfig.getContext().getSharedPreferences(
                sharedPreferenceName, Context.MODE_MULTI_PROCESS);
        Editor editor = sp.edit();
        editor.putBoolean(key, value);
        EditorCompat.applyEditor(editor);
    }

    public static boolean getBooleanValue(String sharedPreferenceName,
                                          String key, boolean defValue) {

        SharedPreferences sp = RecordConfig.getContext().getSharedPreferences(
                sharedPreferenceName, Context.MODE_MULTI_PROCESS);
        return sp.getBoolean(key, defValue);
    }

    public static int getIntValue(String sharedPreferenceName, String key, int defValue) {
        SharedPreferences sp = RecordConfig.getContext().getSharedPreferences(
                sharedPreferenceName, Context.MODE_MULTI_PROCESS);
        // Reading a key that holds another type throws ClassCastException instead of returning
        // defValue.
        return sp.getInt(key, defValue);
    }

    public static String get(String key) {
        return getStringValue(DEFAULT_SHARED_PREFERENCE_NAME, key, "");
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getBooleanValue(DEFAULT_SHARED_PREFERENCE_NAME, key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return getIntValue(DEFAULT_SHARED_PREFERENCE_NAME, key, defValue);
    }

    public static void saveIntArray(String key, int[] intArray) {
        SharedPreferences sp = RecordConfig.getContext().getSharedPreferences(DEFAULT_SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        // Each value becomes one JSON number, e.g. {3, 7} is stored as the text [3,7], which
        // get(key) would also return.
        JSONArray jArray = new JSONArray();
        for (int value : intArray) {
            jArray.put(value);
        }
        editor.putString(key, jArray.toString());
        EditorCompat.applyEditor(editor);
    }


    public static int[] getIntArray(String key, int size) {
        SharedPreferences sp = RecordConfig.getContext().getSharedPreferences(DEFAULT_SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
        // The result always has length size: a missing key reads as [] and leaves all zeros, and a
        // shorter stored list fills only the front, e.g. [3,7] with size 4 gives {3,7,0,0}.
        int[] intArray = new int[size];
        try {
            JSONArray jArray = new JSONArray(sp.getString(key, "[]"));
            // size must be at least the stored count because only JSONException is caught here; a
            // non-integer element stops the loop and returns what was filled so far.
            for (int i = 0; i < jArray.length(); i++) {
                intArray[i] = jArray.getInt(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return intArray;
    }

    public static void removeKey( String sharedPreferenceName,String key){
        SharedPreferences sp = RecordConfig.getContext().getSharedPreferences(sharedPreferenceName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        EditorCompat.applyEditor(editor);
    }



    public static void clear( String sharedPreferenceName){
        SharedPreferences sp = RecordConfig.getContext().getSharedPreferences(sharedPreferenceName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        // Removes every key in the named file, including keys this class did not write.
        editor.clear();
        EditorCompat.applyEditor(editor);
    }


    public static boolean containsKey( String sharedPreferenceName,String key){
        SharedPreferences sp = RecordConfig.getContext().getSharedPreferences(sharedPreferenceName, Context.MODE_MULTI_PROCESS);
        return sp.contains(key);
    }


    public static Map<String, ?> getAll( String sharedPreferenceName) {
        SharedPreferences sp = RecordConfig.getContext().getSharedPreferences(sharedPreferenceName, Context.MODE_MULTI_PROCESS);
        // Map of every entry in the file, with values typed as they were stored.
        return sp.getAll();
    }



    /**
     * 使用apply或者commit 提交修改
     * Wrapper for Android's SharedPreferences.Editor#apply method that falls
     * back to commit when apply is not available.
     */
    private static class EditorCompat {
        /**
         * Looked up once by reflection when EditorCompat is first used; null when Editor has no
         * apply method.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class<Editor> cls = Editor.class;
                return cls.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                // fall through
            }
            return null;
        }

        /**
         * apply writes to disk in the background and returns at once; commit, used when apply is
         * missing or its reflective call fails, blocks until the write finishes.
         */
        public static void applyEditor(Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    // Returning here keeps a successful apply from being followed by a second,
                    // synchronous commit.
                    return;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            editor.commit();
        }
    }
}

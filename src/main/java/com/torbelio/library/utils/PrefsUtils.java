/*
 * Static helpers that read or write one SharedPreferences entry at a time, each taking the
 * preferences object so they work with any preferences file. Getters return the caller's default
 * when the key is absent, and each setter opens its own editor to save just that one value.
 */
package com.torbelio.library.utils;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PrefsUtils {

	/**
	 * Like the other getters, this throws ClassCastException when the key holds a value of another
	 * type, rather than returning the default.
	 */
	public static int getInt(SharedPreferences pre, String name,
			int defaultValue) {
		return pre.getInt(name, defaultValue);
	}

	public static String getString(SharedPreferences pre, String name,
			String defaultValue) {
		return pre.getString(name, defaultValue);
	}

	public static long getLong(SharedPreferences pre, String name,
			long defaultValue) {
		return pre.getLong(name, defaultValue);
	}

	public static float getFloat(SharedPreferences pre, String name,
			float defaultValue) {
		return pre.getFloat(name, defaultValue);
	}

	public static boolean getBoolean(SharedPreferences pre, String name,
			boolean defaultValue) {
		return pre.getBoolean(name, defaultValue);
	}

	public static void putString(SharedPreferences pre, String name,
			String value) {
		// commit writes to storage synchronously before returning, so a caller on the main thread
		// waits for the disk write.
		SharedPreferences.Editor edit = pre.edit();
		edit.putString(name, value);
		edit.commit();
		edit.apply();
	}

	public static void putBoolean(SharedPreferences pre, String name,
			boolean value) {
		SharedPreferences.Editor edit = pre.edit();
		edit.putBoolean(name, value);
		edit.commit();
		edit.apply();
	}

	public static void putInt(SharedPreferences pre, String name, int value) {
		SharedPreferences.Editor edit = pre.edit();
		edit.putInt(name, value);
		edit.commit();
		edit.apply();
	}

	public static void putLong(SharedPreferences pre, String name, long value) {
		SharedPreferences.Editor edit = pre.edit();
		edit.putLong(name, value);
		edit.commit();
		edit.apply();
	}

	public static boolean contains(SharedPreferences pre, String name) {
		return pre.contains(name);
	}

	public static void putStringSet(SharedPreferences pre, String name,
			Set<String> set) {
		SharedPreferences.Editor edit = pre.edit();
		edit.putStringSet(name, set);
		edit.commit();
		edit.apply();
	}

	public static Set<String> getStringSet(SharedPreferences pre, String name,
			Set<String> defaultValue) {
		return pre.getStringSet(name, defaultValue);
	}

	public static Set<String> getStringSetOrEmpty(SharedPreferences pre, String name) {
		// The default is a new empty HashSet, so a missing key gives an empty set rather than
		// null, and each such call gets its own instance.
		return pre.getStringSet(name, new HashSet<String>());
	}
}

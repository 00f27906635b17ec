/*
 * Builds the app's directory paths on external storage and holds storage settings as static
 * fields.
 */
package com.torbelio.library.utils;

import android.os.Environment;

import com.torbelio.voice.KsongApplication;

public final class StoragePaths {
	public static String APP_DIR_NAME = "/.ws/";
	/**
	 * Computed once when the class loads, so changing APP_DIR_NAME later leaves it unchanged; an
	 * external root of /storage/emulated/0 gives /storage/emulated/0/.ws/.
	 */
	public static String BASE_DIR = Environment.getExternalStorageDirectory()
			+ APP_DIR_NAME;

	public static class StorageConfig {
		public static final String ROOT_DIR = BASE_DIR + "root/";
		public static final String TEMP_DIR = ROOT_DIR + "temp/";

		public static final boolean DEBUG = KsongApplication.IS_QA;
		public static int PORT = 8888;
		public static String SEPARATOR = "/";
		public static String[] CUSTOM_PATHS = null;
		public static final String ENCODING = "UTF-8";

		public static final String CACHE_DIR = BASE_DIR + "cache/";
		public static boolean ENABLE_LOGGING = true;
		public static boolean ENABLE_CACHE = true;
		public static boolean ENABLE_UPDATE = true;
		public static boolean ENABLE_SYNC = true;
		public static boolean ENABLE_UPLOAD = true;

		public static final String GZIP_SUFFIX = ".gz";
		public static final int IO_BUFFER_SIZE = 4096;
		/**
		 * 1024 * 1024 is 1,048,576.
		 */
		public static final int MAX_FILE_SIZE = 1024 * 1024;
	}
}

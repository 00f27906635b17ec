package com.solvifen.audiowow;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvifen.audiowow";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Market";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.3.1";
}

package com.calriro.fidohome;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calriro.fidohome";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.59";
  public static final int VERSION_CODE = 59;
}

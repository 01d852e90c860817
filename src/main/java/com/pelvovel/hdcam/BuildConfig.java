package com.pelvovel.hdcam;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelvovel.hdcam";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm";
  public static final int VERSION_CODE = 100127;
  public static final String VERSION_NAME = "3.2.0";
}

package com.obbetia.connect.healthcoach;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obbetia.connect.healthcoach";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2024110501;
  public static final String VERSION_NAME = "1.3.10";
}

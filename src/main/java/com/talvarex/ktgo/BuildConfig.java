package com.talvarex.ktgo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvarex.ktgo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.12.14";
  public static final int VERSION_CODE = 59113486;
}

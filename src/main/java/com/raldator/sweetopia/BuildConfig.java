package com.raldator.sweetopia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raldator.sweetopia";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.3.2.3021";
  public static final int VERSION_CODE = 13023021;
}

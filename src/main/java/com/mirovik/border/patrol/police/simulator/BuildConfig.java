package com.mirovik.border.patrol.police.simulator;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mirovik.border.patrol.police.simulator";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.11";
  public static final int VERSION_CODE = 200015;
}

package net.zalnevel.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.zalnevel.android";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 111;
  public static final String VERSION_NAME = "1.1.1";
}

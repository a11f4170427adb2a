package net.jp.sorairo.util;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "net.jp.sorairo.util";
  public static final String BUILD_TYPE = "debug";
}

package com.eltenix.analytics;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.eltenix.analytics";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "android";
  public static final String ENGINE = "Native";
  public static final String VERSION_NAME = "2.5.0";
}

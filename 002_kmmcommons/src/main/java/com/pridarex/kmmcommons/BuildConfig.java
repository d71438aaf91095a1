package com.pridarex.kmmcommons;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.pridarex.kmmcommons";
  public static final String BUILD_TYPE = "release";
}

package com.zenrirex.siddurlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zenrirex.siddurlib";
  public static final String BUILD_TYPE = "release";
  public static final String LOGTAG = "siddurlib";
  public static final String DB_SQL_PREFIX = "siddurlib";
  public static final String DB_SQL_SHULS_PREFIX = "siddur_shuls";
  public static final int DB_SQL_SHULS_VERSION = 1;
  public static final int DB_VERSION = 3;
  public static final String VERSION_NAME = "";
  public static final int VERSION_CODE = -1;
}

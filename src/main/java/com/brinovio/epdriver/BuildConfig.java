package com.brinovio.epdriver;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zhiyang.camera";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zhiyang";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "V1.0.8";
}

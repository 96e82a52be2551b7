package com.ralnodor.hdketang;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnodor.hdketang";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20170405;
  public static final String VERSION_NAME = "V1.0.0";
}

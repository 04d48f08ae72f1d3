package com.dalrovan.kss;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalrovan.kss";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String GIT_SHA = "";
  public static final String BUILD_TIME = "2014-12-08T04:31Z";
  // This field is deprecated.
  @Deprecated
  public static final String PACKAGE_NAME = "com.dalrovan.kss";
}

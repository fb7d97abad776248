package com.cocos.arenginelib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cocos.arenginelib";
  public static final String BUILD_TYPE = "release";
}

package com.jalnetro.jalnetro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jalnetro.freshkbho";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 589;
  public static final String VERSION_NAME = "6.25.0";
  public static final String ServerStartPoint = "https://api.ordering-backend.example/api/";
  public static final String MobilePay = "YOUR_MOBILEPAY_MERCHANT_ID";
}

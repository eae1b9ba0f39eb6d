package com.torleno.druginteractionsnative.customer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torleno.druginteractionsnative.customer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nightlyRegression";
  public static final int VERSION_CODE = 592;
  public static final String VERSION_NAME = "5.2.5";
  // Fields from product flavor: nightlyRegression
  public static final String FLAVOR_regression = "regression";
  public static final String FLAVOR_nightly = "nightly";
}

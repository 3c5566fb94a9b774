package sch.smkwaskita.cbt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "sch.smkwaskita.cbt";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "1.20.1";
  public static final boolean NATIVE_EXAM_ENABLED = true;
  public static final boolean MOBILE_AUTH_ENABLED = true;
}

package app.buildinfo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.launcher.file";
  @Deprecated
  public static final String LEGACY_APPLICATION_ID = "com.example.launcher.file";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String CLOUD_APPLICATION_ID = "com.examplelauncher.cloud.file";
}

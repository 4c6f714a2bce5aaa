package net.taldano.altitude;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.taldano.altitude";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.5";
  public static final int VERSION_CODE = 27;
}

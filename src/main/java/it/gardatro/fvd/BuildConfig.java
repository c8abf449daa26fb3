package it.gardatro.fvd;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
  public final static String APPLICATION_ID = "it.gardatro.fvd";
  public final static String BUILD_TYPE = "release";
  public final static int VERSION_CODE = 145;
  public final static String VERSION_NAME = "4.5.7";
}

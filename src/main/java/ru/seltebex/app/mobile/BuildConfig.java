package ru.seltebex.app.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.seltebex.app.mobile";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "0.6.12";
  public static final String VRRH_DESK_URL = "https://app.example/desk/?v=0.6.11";
}

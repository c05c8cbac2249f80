package com.zenvolio.games.g2048;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "game2048.main.innaps.nopay";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "noPay";
  public static final int VERSION_CODE = 1117;
  public static final String VERSION_NAME = "2.4";
  // Fields from product flavor: noPay
  public static final String GAME_NAME_METRICS = "Game 2048";
  public static final boolean EXTRENAL_STORAGE = false;
  public static final String GAME_MAIN_CLASS = "com.zenvolio.games.g2048.MainActivity";
  public static final int DAYS_LOCK = Integer.parseInt("-1");
  public static final String GAME_ACTIVITY_CLASS = "com.zenvolio.games.g2048.MainActivity";
}

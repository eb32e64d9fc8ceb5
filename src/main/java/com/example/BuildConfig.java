package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.aistudio.lcplayer.vxtvbx";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 3;

  public static final String VERSION_NAME = "1.0.2";

  public static final String SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
}

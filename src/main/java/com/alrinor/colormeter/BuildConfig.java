package com.alrinor.colormeter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

package com.norrerio.bo2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

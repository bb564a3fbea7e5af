package com.symbol.software.filexpa;

/** Automatic generated BuildConfig.java */
public final class BuildConfig {
  public final static boolean DEBUG = false;
}

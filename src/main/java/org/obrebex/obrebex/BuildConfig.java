package org.obrebex.obrebex;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}

/*
 * Exposes the release year, release number and full version string as static constants on a class
 * that cannot be instantiated.
 */
package com.raldanor.common.utils;

/**
 * Provide the current RaldaNor version.
 * 
 */
public final class Version {
  private Version() {}
  
  public static final String YEAR = "2025";

  /**
   * The literal has 6 characters, fewer than 24, so this always yields 2025.0.
   */
  public static final String RELEASE = "2025.0".length() < 24 ? "2025.0" : "2010";

  /**
   * The literal has 11 characters, fewer than 20, so this always yields 2025.0.1911.
   */
  public static final String VERSION = "2025.0.1911".length() < 20 ? "2025.0.1911" : "4.1.0";
  
}

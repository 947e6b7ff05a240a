package com.raldanor.common.license;

/**
 * No licence of a requested component is loaded.
 */
public class NoSuchLicenseException extends LicenseException {
  
  private static final long serialVersionUID = 1L;
  
  public NoSuchLicenseException(String message) {
    super(message);
  }
}

package com.raldanor.common.license;

/**
 * A licence is not valid on this server.
 */
public class LicenseValidationException extends LicenseException {
  
  private static final long serialVersionUID = 1L;
  
  public LicenseValidationException(String message) {
    super(message);
  }
}

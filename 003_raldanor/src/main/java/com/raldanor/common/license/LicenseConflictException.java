package com.raldanor.common.license;

/**
 * Two licence files give one licence id different contents.
 */
public class LicenseConflictException extends LicenseException {
  
  private static final long serialVersionUID = 1L;
  
  public LicenseConflictException(String message) {
    super(message);
  }
}

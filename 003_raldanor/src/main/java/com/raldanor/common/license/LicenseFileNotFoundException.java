package com.raldanor.common.license;

/**
 * A licence file is missing or cannot be read.
 */
public class LicenseFileNotFoundException extends StandardLicenseException {
  
  private static final long serialVersionUID = 1L;
  
  public LicenseFileNotFoundException() {
    super();
  }
  
  public LicenseFileNotFoundException(String message) {
    super(message);
  }
}

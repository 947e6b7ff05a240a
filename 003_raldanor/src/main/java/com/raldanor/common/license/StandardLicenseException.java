package com.raldanor.common.license;

/**
 * A licence file cannot be used; the other files are still read.
 */
public class StandardLicenseException extends LicenseException {
  
  private static final long serialVersionUID = 1L;
  
  public StandardLicenseException() {
    super();
  }
  
  public StandardLicenseException(String message) {
    super(message);
  }
  
  public StandardLicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}

package com.raldanor.common.license;

/**
 * Root of the licence exceptions: a licence or a request is refused by the licence rules.
 */
public class LicenseException extends Exception {
  
  private static final long serialVersionUID = 1L;
  
  public LicenseException() {
    super();
  }
  
  public LicenseException(String message) {
    super(message);
  }
  
  public LicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
